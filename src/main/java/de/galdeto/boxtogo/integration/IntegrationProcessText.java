package de.galdeto.boxtogo.integration;

import android.content.Intent;
import android.os.Bundle;

import de.galdeto.boxtogo.utils.Tools;

/**
 * Behaves like IntegrationHelper under its own class name; a number selected as text in another
 * app (PROCESS_TEXT) is handed on as its "phonenumber".
 */
public class IntegrationProcessText extends IntegrationHelper {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
		if (text != null) {
			getIntent().putExtra("phonenumber", Tools.cleanPhonenumber(text.toString()));
		}
		super.onCreate(savedInstanceState);
	}
}
