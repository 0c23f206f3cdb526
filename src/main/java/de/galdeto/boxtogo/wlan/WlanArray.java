/*
 * Named list type for WlanEntry rows; adds nothing to ArrayList.
 */
package de.galdeto.boxtogo.wlan;

import java.util.ArrayList;

public class WlanArray extends ArrayList<WlanEntry> {
	
	private static final long serialVersionUID = 292324290501322410L;

}
