/*
 * Composes a fax from typed fields, shared text, images or PDFs, or a picked attachment. It
 * encodes the pages, uploads them to the box and then polls the send state until the transmission
 * leaves the active states. onCreate fills the form from the launching intent, saved state and the
 * per-box settings database. When the attachment chooser's extra entries relaunch this activity,
 * onCreate instead hands back a result code without showing the form. refresh() loads the box's
 * fax settings page on a worker thread and stores the sender id, source numbers and sender names;
 * send(boolean) later reads them and hands off to send(...), which renders PDFs remotely, encodes
 * with FaxEncoder and posts the result. Worker threads reach the UI only through Handlers on the
 * main looper, while uriAttachment and pdfPageNumber are shared between the chooser result, the
 * menu icon and the send thread.
 */
package de.galdeto.boxtogo.fax;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.exceptions.TwoFactorException;
import de.galdeto.boxtogo.integration.ContactDialog;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.twofactor.TwoFactor;
import de.galdeto.boxtogo.twofactor.TwoFactorDialog;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.MultipartUtility;
import de.galdeto.boxtogo.utils.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An instance is either the fax form or a short-lived helper started by a chooser entry; in the
 * helper case the EditText fields stay null and no form is inflated.
 */
public class SendFax extends BoxToGoActivity {
	private Context context;
	/**
	 * Selects whose stored settings and support flags apply; it is read from the "boxid" extra
	 * (default 0) only after the two helper-action branches have returned.
	 */
	private int boxId;

	private EditText editTextReceiver;
	private EditText editTextFaxNumber;
	private EditText editTextSubject;
	private EditText editTextFaxMessage;

	private final int REQUEST_CODE_PICK_IMAGE = 4;
	/**
	 * Result codes the helper instances return to the chooser launcher; handleImageResult tells
	 * them apart from RESULT_OK (-1) and RESULT_CANCELED (0), so they must not take those values.
	 */
	private final int RESULT_CODE_DELETE_ATTACHMENT = 1;
	private final int RESULT_CODE_CHANGE_PDF_PAGE = 2;
	/**
	 * Actions set on the labeled intents in openImageIntent; onCreate checks them before anything
	 * else is set up.
	 */
	private final String ACTION_DELETE_ATTACHMENT = "ACTION_DELETE_ATTACHMENT";
	private final String ACTION_CHOOSE_PDF_PAGE = "ACTION_CHOOSE_PDF_PAGE";
	/**
	 * Zero-based page index; dialogs show it plus one, so the default appears to the user as page
	 * 1.
	 */
	private final int DEFAULT_PDF_PAGE_NUMBER = 0;
	/**
	 * Page limit checked in the send thread against text pages plus attachment pages, skipped when
	 * the box supports unlimited PDF pages.
	 */
	final int maxPages = 3;

	/**
	 * Current image or PDF to send, or null for a text-only fax; set by a share intent or the
	 * chooser result, cleared by the remove entry, and read by the send thread.
	 */
	private Uri uriAttachment;
	/**
	 * FileProvider uri handed to camera apps as their output target; handleImageResult falls back
	 * to it when the chooser result carries no data uri.
	 */
	private Uri uriCamera;

	/**
	 * Zero-based page sent to the PDF renderer when the box does not support unlimited pages;
	 * reset to the default whenever the attachment is removed.
	 */
	private int pdfPageNumber = DEFAULT_PDF_PAGE_NUMBER;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and language must be applied before super.onCreate so that every view inflated
		// afterwards uses them.
		Settings.refreshThemeAndLanguage(this);
		super.onCreate(savedInstanceState);
		
		// Kept for the handlers, threads and lambdas below, which run outside the activity's own
		// methods.
		context = this;

		Intent intent = getIntent();
		String action = intent.getAction();
		
		// the intent came from the remove attachment entry of the image chooser
		if (action != null && action.equals(ACTION_DELETE_ATTACHMENT)) {
			// Hands the code back to the chooser's launcher, whose handleImageResult then clears
			// the attachment; this instance finishes without ever showing the form.
			setResult(RESULT_CODE_DELETE_ATTACHMENT);
			finish();
			return;
		}

		// the intent came from the PDF page entry of the image chooser
		// if fax unlimited pages is supported we don't need to pick a page
		if (action != null && action.equals(ACTION_CHOOSE_PDF_PAGE) & !BoxSupport.isFaxUnlimitedPdfPagesSupported(context, boxId)) {

			// The extra holds the zero-based page, so it is shown plus one. The handler receives
			// the new zero-based index as msg.what from dialogChoosePdfPage and returns it under
			// "page" with RESULT_CODE_CHANGE_PDF_PAGE.
			dialogChoosePdfPage(intent.getIntExtra("page", DEFAULT_PDF_PAGE_NUMBER) + 1, new Handler(getMainLooper()) {
				public void handleMessage(Message msg) {
					Intent data = new Intent();
					data.putExtra("page", msg.what);
					setResult(RESULT_CODE_CHANGE_PDF_PAGE, data);
					finish();
				}
			});
			return;
		}

		// From here on this instance is the fax form.
		setContentView(R.layout.send_fax);
		setSupportActionBar(findViewById(R.id.toolbar));
		setTitle(R.string.sendFaxTitle);

		boxId = intent.getIntExtra("boxid", 0);
		// The stored "boxinfo" value is logged only; nothing below reads it.
		Log.d("SendFax.onCreate: boxInfo = " + SettingsDatabase.getInstance().get(context.getContentResolver(), boxId, "boxinfo", ""));

		// Models without fax support get a toast naming the model, and the activity closes before
		// any field is filled.
		if (! BoxSupport.isFaxSupported(context, boxId)) {
			Toast.makeText(context, getString(R.string.faxStateUnavailable, BoxInfo.getModel(context, boxId)), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		String type = intent.getType();
		Log.d("SendFax.onCreate: action = " + action + ", type = " + type);

		editTextReceiver = findViewById(R.id.editTextReceiver);
		editTextFaxNumber = findViewById(R.id.editTextFaxNumber);
		editTextSubject = findViewById(R.id.editTextSubject);
		editTextFaxMessage = findViewById(R.id.editTextFaxMessage);

		// Each field takes the first non-empty source: intent extra, then saved state, then the
		// value this box stored on the last successful send. On a fresh start with no extra, for
		// example, the receiver comes from "lastfaxreceiver".
		String faxReceiver = intent.getStringExtra("faxreceiver");
		if (Tools.isEmpty(faxReceiver) && savedInstanceState != null) faxReceiver = savedInstanceState.getString("faxreceiver");
		if (Tools.isEmpty(faxReceiver)) faxReceiver = SettingsDatabase.getInstance().get(getContentResolver(), boxId, "lastfaxreceiver", "");

		String faxNumber = intent.getStringExtra("faxnumber");
		if (Tools.isEmpty(faxNumber) && savedInstanceState != null) faxNumber = savedInstanceState.getString("faxnumber");
		if (Tools.isEmpty(faxNumber)) faxNumber = SettingsDatabase.getInstance().get(getContentResolver(), boxId, "lastfaxnumber", "");

		// Subject has no launching extra here; a shared subject can still override it further
		// down.
		String faxSubject = null;
		if (savedInstanceState != null) faxSubject = savedInstanceState.getString("faxsubject");
		if (Tools.isEmpty(faxSubject)) faxSubject = SettingsDatabase.getInstance().get(getContentResolver(), boxId, "lastfaxsubject", "");

		editTextReceiver.setText(faxReceiver);
		editTextFaxNumber.setText(faxNumber);
		editTextSubject.setText(faxSubject);

		// The message body is restored only from saved state; it is never written to the settings
		// database.
		if (savedInstanceState != null) editTextFaxMessage.setText(savedInstanceState.getString("faxmessage"));

		// Plain-text share: each extra overrides the prefilled value only when non-empty.
		// EXTRA_TEXT wins over a stream; otherwise the streamed file is read line by line, with
		// "\n" after every line.
		if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
			String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Log.d("SendFax.onCreate: phonenumber = " + phoneNumber);

			if (Tools.isNotEmpty(phoneNumber)) editTextFaxNumber.setText(phoneNumber);

			String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			Log.d("SendFax.onCreate: subject = " + subject);

			if (Tools.isNotEmpty(subject)) editTextSubject.setText(subject);

			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			Log.d("SendFax.onCreate: uri = " + uri);

			String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			Log.d("SendFax.onCreate: text = " + text);

			if (Tools.isNotEmpty(text)) {
				editTextFaxMessage.setText(text);
			} else {
				if (uri != null && uri.getPath() != null) {
					try {
						StringBuilder sb = new StringBuilder();
						File textFile = new File(uri.getPath());
						// A path that resolves into the app's own data directories is rejected as
						// a FileNotFoundException, so the catch below shows the read-error dialog
						// instead of loading it.
						if (isInsideAppDataDir(textFile)) throw new FileNotFoundException(uri.getPath());
						BufferedReader br = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)));
						String line;

						while ((line = br.readLine()) != null) {
							sb.append(line);
							sb.append("\n");
						}

						editTextFaxMessage.setText(sb);
					} catch (Exception e) {
						Log.w("SendFax.onCreate", e);
						Tools.dialogError(context, "SendFax.onCreate.readTextFile", R.string.sendFaxTitle, getString(R.string.errorReadTextFile, uri.getPath()) + "\n" + e.getMessage());
					}
				}
			}
		}

		// SENDTO numbers arrive as a data string; it is URL-decoded and its dashes and
		// "smsto:"/"sms:" prefixes are removed, e.g. "smsto:030-1234" becomes "0301234".
		if (Intent.ACTION_SENDTO.equals(action)) {
			String phoneNumber = intent.getDataString();
			Log.d("SendFax.onCreate: phonenumber = " + phoneNumber);

			if (Tools.isNotEmpty(phoneNumber)) {
				phoneNumber = URLDecoder.decode(phoneNumber).replace("-", "").replace("smsto:", "").replace("sms:", "");
				Log.d("SendFax.onCreate: phonenumber = " + phoneNumber);
				editTextFaxNumber.setText(phoneNumber);
			}
		}

		// Image share: fields are filled as for text, and the stream becomes the attachment only
		// if a 72-dpi thumbnail can be decoded from it; otherwise an error dialog shows.
		if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

			String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Log.d("SendFax.onCreate: phonenumber = " + phoneNumber);

			if (Tools.isNotEmpty(phoneNumber)) editTextFaxNumber.setText(phoneNumber);

			String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			Log.d("SendFax.onCreate: subject = " + subject);

			if (Tools.isNotEmpty(subject)) editTextSubject.setText(subject);

			String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			Log.d("SendFax.onCreate: text = " + text);

			if (Tools.isNotEmpty(text)) editTextFaxMessage.setText(text);

			Log.d("SendFax.onCreate: uri = " + uri);

			if (uri != null) {
				try {
					Bitmap thumbnail = Tools.uriToBitmap(context, uri, 72);

					if (thumbnail == null) {
						Tools.dialogError(context, "SendFax.onCreate.openImage", R.string.selectimage, getString(R.string.errorOpeningImage, uri.toString()));
					} else {
						uriAttachment = uri;
					}
				} catch (Exception e) {
					Tools.dialogError(context, "SendFax.onCreate", R.string.selectimage, getString(R.string.errorOpeningImage, uri.toString()) + "\n" + e.getMessage(), Tools.stackTraceToString(e));
				}
			} else {
				Tools.dialogError(context, "SendFax.onCreate", R.string.selectimage, getString(R.string.errorOpeningImage, "null"));
			}
		}

		// pdf support
		if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("application/pdf")) {
			// PDF shares are accepted without a decode probe; invalidating the menu swaps the
			// attach icon, and with a null handler the page dialog only updates pdfPageNumber.
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			Log.d("SendFax.onCreate: uri = " + uri);

			if (uri != null) {
				uriAttachment = uri;
				supportInvalidateOptionsMenu();
				if (!BoxSupport.isFaxUnlimitedPdfPagesSupported(context, boxId)) dialogChoosePdfPage(pdfPageNumber + 1, null);
			}
		}

		// check if we have fax settings
		List<String> faxMsnNumbers = SettingsDatabase.getInstance().getStringList(getContentResolver(), boxId, "faxmsnlist", null);
		// No cached source numbers for this box yet, so the fax settings are fetched right away
		// instead of failing later in send().
		if (faxMsnNumbers == null || faxMsnNumbers.isEmpty()) refresh();
	}

	/**
	 * Compares canonical paths so that ".." segments and symbolic links are resolved before the
	 * check. A path matches when it equals a base directory or starts with base plus separator, so
	 * "/data/data/app2" does not match base "/data/data/app". A null base directory is skipped.
	 */
	private boolean isInsideAppDataDir(File file) throws IOException {
		String path = file.getCanonicalPath();
		List<String> dirs = new ArrayList<String>();
		dirs.add(getApplicationInfo().dataDir);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) dirs.add(getApplicationInfo().deviceProtectedDataDir);

		for (String dir : dirs) {
			if (dir == null) continue;
			String base = new File(dir).getCanonicalPath();
			if (path.equals(base) || path.startsWith(base + File.separator)) return true;
		}

		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// Save the entered fax fields; the page choice started alone has none
		if (editTextReceiver == null) return;
		// The keys match those onCreate reads back; the null check above covers helper instances
		// that never inflated the form.
		savedInstanceState.putString("faxreceiver", editTextReceiver.getText().toString());
		savedInstanceState.putString("faxnumber", editTextFaxNumber.getText().toString());
		savedInstanceState.putString("faxsubject", editTextSubject.getText().toString());
		savedInstanceState.putString("faxmessage", editTextFaxMessage.getText().toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Runs again after every supportInvalidateOptionsMenu call, so the attach icon always
		// reflects the current uriAttachment.
		getMenuInflater().inflate(R.menu.send_fax, menu);

		// Set menu item icon if we have an attachment
		MenuItem menuAttach = menu.findItem(R.id.menuAttach);

		if (uriAttachment != null) {
			String mimeType = Tools.getMimeType(context, uriAttachment);
			Log.d("Sendfax.onCreateOptionsMenu: mimeType = " + mimeType);

			// The type string is compared upper-cased against "PDF"; other types get a thumbnail,
			// and a decode failure keeps the default icon.
			if (mimeType != null && mimeType.toUpperCase(Locale.ENGLISH).equals("PDF")) {
				menuAttach.setIcon(R.drawable.ic_action_attachment_pdf);
			} else {
				try {
					Bitmap thumbnail = Tools.uriToBitmap(context, uriAttachment, 72);
					menuAttach.setIcon(new BitmapDrawable(getResources(), thumbnail));
				} catch (Exception e) {
					Log.w("SendFax.onCreateOptionsMenu", e);
				}				
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d("SendFax.onPrepareOptionsMenu");
		MenuItem menuCover = menu.findItem(R.id.menuCover);
		// The cover preference defaults to true, matching the default read in send() and in the
		// menuCover toggle.
		boolean faxCover = Settings.getPreference(context, boxId, "faxcover", true);

		Log.d("SendFax.onPrepareOptionsMenu: faxCover = " + faxCover);
		menuCover.setTitle(faxCover ? R.string.faxCoverChecked : R.string.faxCoverUnchecked);

		List<String> faxMsnNumbers = SettingsDatabase.getInstance().getStringList(getContentResolver(), boxId, "faxmsnlist", null);
		// The source-number chooser is shown only when there is more than one number to choose
		// from.
		menu.findItem(R.id.menuChooseFaxMsn).setVisible(faxMsnNumbers != null && faxMsnNumbers.size() > 1);

		// show fax history only from subversion 07.24
		menu.findItem(R.id.menuFaxHistory).setVisible(BoxInfo.hasMinSubVersion(context, boxId, "07.24"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Log.d("SendFax.onOptionsItemSelected: item = " + item);

		// Every branch ends in the super call below, so items not handled here still reach the
		// base activity.
		if (item.getItemId() == R.id.menuRefresh) {
			refresh();
		} else if (item.getItemId() == R.id.menuHelp) {
			Settings.dialogHelp(context, getString(R.string.helpFor, getString(R.string.sendFaxTitle)), getString(R.string.sendfaxhelplink));
		} else if (item.getItemId() == R.id.menuContacts) {
			Intent intent = new Intent(this, ContactDialog.class);
			intent.putExtra("title", getString(R.string.sendFaxTitle));
			intent.putExtra("icon", R.drawable.ic_action_done);
			intent.putExtra("recentsKey", "faxRecents");
			// The contact picker is limited to fax phone types; on RESULT_OK its "name" and
			// "phonenumber" extras overwrite the receiver and number fields.
			intent.putExtra("contactFilter", new int[]{ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX});
			intent.putExtra("phonebookFilter", new String[]{"fax_work"});
			activityResultHelper.launch(intent, result -> {
				if (result.getResultCode() == RESULT_OK) {
					Intent data = result.getData();
					if (data != null) {
						String name = data.getStringExtra("name");
						String phoneNumber = data.getStringExtra("phonenumber");
						((EditText) findViewById(R.id.editTextReceiver)).setText(name);
						((EditText) findViewById(R.id.editTextFaxNumber)).setText(phoneNumber);
					}
				}
			});
		} else if (item.getItemId() == R.id.menuAttach) {
			// storage permission for pick attachment
			final String attachmentPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

			// Images need READ_MEDIA_IMAGES on API 33 and later, READ_EXTERNAL_STORAGE before;
			// when denied, the hint dialog asks first instead of opening the chooser.
			if (ContextCompat.checkSelfPermission(context, attachmentPermission) == PackageManager.PERMISSION_DENIED) {
				dialogStoragePermission();
			} else {
				openImageIntent();
			}

		} else if (item.getItemId() == R.id.menuCover) {
			// Flips the stored preference; invalidating the menu makes onPrepareOptionsMenu update
			// the cover item's title.
			Settings.setPreference(context, boxId, "faxcover", ! Settings.getPreference(context, boxId, "faxcover", true));
			supportInvalidateOptionsMenu();
		} else if (item.getItemId() == R.id.menuChooseFaxMsn) {
			dialogChooseFaxMsn();
		} else if (item.getItemId() == R.id.menuSend) {
			Tools.hideKeyboard(context, findViewById(R.id.editTextFaxMessage));
			// The flag selects anonymous sending, which also suppresses the cover page in
			// send(...).
			send(false);
		} else if (item.getItemId() == R.id.menuSendAnonymous) {
			Tools.hideKeyboard(context, findViewById(R.id.editTextFaxMessage));
			send(true);
		} else if (item.getItemId() == R.id.menuFaxHistory) {
			Intent intent = new Intent(this, FaxHistory.class);
			intent.putExtra("boxid", boxId);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Not cancelable, so the user must pick one of the two buttons. The permission request is made
	 * only after "agree", and the chooser opens only if it is granted; "deny" closes the dialog
	 * and nothing else happens.
	 */
	private void dialogStoragePermission() {
		Log.d("SendFax.dialogStoragePermission");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.storagePermissionTitle);
		builder.setView(LayoutInflater.from(context).inflate(R.layout.storage_permission_hint, null));
		builder.setCancelable(false);
		final String attachmentPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
		builder.setPositiveButton(R.string.iAgree, (dialog, whichButton) -> permissionResultHelper.launch(attachmentPermission, isGranted -> {
			if (isGranted) openImageIntent();
		}));
		builder.setNegativeButton(R.string.deny, null);
		builder.show();
	}

	/**
	 * Focuses the first missing input in order: receiver, number, then message, where the message
	 * may be empty only if there is an attachment. It then checks the cached settings, stores the
	 * last receiver, number and subject, and launches the actual send.
	 */
	private void send(boolean anonymous) {
		Log.d("SendFax.send");

		EditText editTextReceiver = findViewById(R.id.editTextReceiver);
		EditText editTextFaxNumber = findViewById(R.id.editTextFaxNumber);
		EditText editTextSubject = findViewById(R.id.editTextSubject);
		EditText editTextFaxMessage = findViewById(R.id.editTextFaxMessage);

		String receiver = editTextReceiver.getText().toString();
		String faxNumber = editTextFaxNumber.getText().toString();
		String subject = editTextSubject.getText().toString();
		String text = editTextFaxMessage.getText().toString();

		if (Tools.isEmpty(receiver)) {
			editTextReceiver.requestFocus();
		} else if (Tools.isEmpty(faxNumber)) {
			editTextFaxNumber.requestFocus();
		} else if (Tools.isEmpty(text) && uriAttachment == null) {
			editTextFaxMessage.requestFocus();
		} else {
			String faxKennung = SettingsDatabase.getInstance().get(getContentResolver(), boxId, "faxkennung", "");
			String faxMsn = SettingsDatabase.getInstance().get(getContentResolver(), boxId, "faxmsn", "");
			List<String> faxMsnNumbers = SettingsDatabase.getInstance().getStringList(getContentResolver(), boxId, "faxmsnlist", null);
			String faxSenderLong = SettingsDatabase.getInstance().get(getContentResolver(), boxId, "faxsenderlong", "");
			String faxSenderShort = SettingsDatabase.getInstance().get(getContentResolver(), boxId, "faxsendershort", "");

			// Neither a source-number list nor a chosen number is stored: an info dialog offers
			// the help link, and nothing is sent.
			if (faxMsnNumbers == null && Tools.isEmpty(faxMsn)) {
				String helpLink = getString(R.string.sendfaxhelplink);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(helpLink));
				
				Tools.dialogInfo(context, getString(R.string.sendFaxTitle), getString(R.string.completeFaxSettings), getString(R.string.help), intent, null);
			} else {
				if (Tools.isEmpty(faxMsn)) {
					// A list exists but no number is chosen: the chooser only stores the choice,
					// so the user must press send again.
					dialogChooseFaxMsn();
				} else {
					SettingsDatabase.getInstance().put(getContentResolver(), boxId, "lastfaxreceiver", receiver);
					SettingsDatabase.getInstance().put(getContentResolver(), boxId, "lastfaxnumber", faxNumber);
					SettingsDatabase.getInstance().put(getContentResolver(), boxId, "lastfaxsubject", subject);
					boolean addFaxCover = Settings.getPreference(context, boxId, "faxcover", true);

					// storage permission for pick attachment
					final String attachmentPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

					// With an attachment but no read permission, the hint dialog appears and this
					// send attempt ends without uploading.
					if (uriAttachment != null && ContextCompat.checkSelfPermission(context, attachmentPermission) == PackageManager.PERMISSION_DENIED) {
						dialogStoragePermission();
					} else {
						send(faxKennung, faxMsn, faxSenderLong, faxSenderShort, receiver, faxNumber, subject, text, addFaxCover, anonymous);
					}
				}
			}
		}
	}

	/**
	 * Preselects the stored number; indexOf returns -1 when it is not in the list, which leaves
	 * nothing checked. A tap stores the choice immediately and closes the dialog. With no list
	 * cached, refresh() fetches one instead.
	 */
	private void dialogChooseFaxMsn() {
		List<String> faxMsnNumbers = SettingsDatabase.getInstance().getStringList(getContentResolver(), boxId, "faxmsnlist", null);
		String faxMsn = SettingsDatabase.getInstance().get(getContentResolver(), boxId, "faxmsn", "");

		if (faxMsnNumbers != null && !faxMsnNumbers.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.sourceNumber);
			final String[] numbers = faxMsnNumbers.toArray(new String[0]);
			int selectedNumber = -1;
			
			if (Tools.isNotEmpty(faxMsn)) selectedNumber = faxMsnNumbers.indexOf(faxMsn);
			
			builder.setSingleChoiceItems(numbers, selectedNumber, (dialog, which) -> {
				SettingsDatabase.getInstance().put(getContentResolver(), boxId, "faxmsn", numbers[which]);
				dialog.dismiss();
			});
			builder.show();
		} else {
			refresh();
		}
	}

	/**
	 * Shows a cancelable spinner, then fetches the box's fax settings page on a worker thread.
	 * mRefreshHandler parses the page on the main thread, and mStateHandler appends connection
	 * state lines to the spinner text.
	 */
	private void refresh() {
		// prepare dialog
		String mRefreshMessage = getApplicationContext().getResources().getString(R.string.waitforfaxsettings);
		final ProgressDialog mRefreshProgressDialog = ProgressDialog.show(SendFax.this, getApplicationContext().getResources().getString(R.string.faxSettingsTitle), mRefreshMessage, true, true);

		// prepare handler for receiving the info
		final Handler mRefreshHandler = new Handler(getMainLooper()) {
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				String page = bundle.getString("page");
				String errorMessage = bundle.getString("errormessage");
				String stackTrace = bundle.getString("stacktrace");

				try {
					// Exceptions from dismissing are ignored so the page is still parsed and
					// stored.
					mRefreshProgressDialog.dismiss();
				} catch (Exception e) {
				}

				if (Tools.isNotEmpty(page)) {
					// Each value is searched first as a script assignment of the form
					// ["telcfg:settings/..."] = "...", then as an HTML form field. This covers
					// both page formats that refresh() can download.
					String faxKennung = Tools.match(page, "\\[\"telcfg:settings\\/FaxKennung\"\\] = \"(.*?)\"");
					
					if (Tools.isEmpty(faxKennung)) {
						faxKennung = Tools.match(page, "<input.*?name=\"headline\" value=\"(.*?)\"\\s*>");
					}
					
					List<String> faxMsn = new ArrayList<String>();

					// Checks the slots FaxMSN0 through FaxMSN8 and skips empty ones. If none are
					// found, the option values of the "src_num" select are used instead.
					for (int i = 0; i < 9; i++) {
						String number = Tools.match(page, "\\[\"telcfg:settings\\/FaxMSN" + i + "\"\\] = \"(.*?)\"");
						
						if (Tools.isNotEmpty(number)) faxMsn.add(number);
					}

					if (faxMsn.isEmpty()) {
						String faxMsnSelect = Tools.match(page, "(?s)<select name=\"src_num\".*?>(.*?)</select>");
						
						if (Tools.isNotEmpty(faxMsnSelect)) {
							Pattern pattern = Pattern.compile("<option value=\"(.*?)\">", Pattern.DOTALL);
							Matcher matcher = pattern.matcher(faxMsnSelect);

							while (matcher.find()) {
								String number = matcher.group(1);
								if (Tools.isNotEmpty(number)) faxMsn.add(number);
							}
						}
					}
					
					String faxSenderLong = Tools.match(page, "(?s)<textarea.*?id=\"uiViewFrom1\".*?>(.*?)<\\/textarea>");
					if (Tools.isEmpty(faxSenderLong)) faxSenderLong = Tools.match(page, "(?s)<textarea.*?id=\"uiView_from_name\".*?>(.*?)<\\/textarea>");
					
					String faxSenderShort = Tools.match(page, "\\[\"telcfg:settings\\/FaxSenderShort\"\\] = \"(.*?)\"");
					if (Tools.isEmpty(faxSenderShort)) faxSenderShort = Tools.match(page, "<input.*?name=\"from_headline\" value=\"(.*?)\"\\s*>");

					// Sender id and names are stored with umlauts replaced by Tools.replaceUmlaut,
					// and the encoder later gets them in that form.
					faxKennung = Tools.replaceUmlaut(faxKennung);
					faxSenderLong = Tools.replaceUmlaut(faxSenderLong);
					faxSenderShort = Tools.replaceUmlaut(faxSenderShort);

					Log.d("FaxSend.refresh: faxKennung = " + faxKennung + ", faxMsn = " + faxMsn + ", faxSenderLong = " + faxSenderLong + ", faxSenderShort = " + faxSenderShort);

					// Settings are stored only when at least one source number was found. A stored
					// choice is kept if it is still in the list; otherwise the first entry is
					// used, e.g. stored "123" with list ["456", "789"] becomes "456".
					if (! faxMsn.isEmpty()) {
						SettingsDatabase.getInstance().put(getContentResolver(), boxId, "faxkennung", faxKennung);
						SettingsDatabase.getInstance().put(getContentResolver(), boxId, "faxmsnlist", faxMsn);
						String faxMsnPref = SettingsDatabase.getInstance().get(getContentResolver(), boxId, "faxmsn", "");

						if (Tools.isEmpty(faxMsnPref) || ! faxMsn.contains(faxMsnPref)) SettingsDatabase.getInstance().put(getContentResolver(), boxId, "faxmsn", faxMsn.get(0));

						SettingsDatabase.getInstance().put(getContentResolver(), boxId, "faxsenderlong", faxSenderLong);
						SettingsDatabase.getInstance().put(getContentResolver(), boxId, "faxsendershort", faxSenderShort);
					} else {
						// Nothing is stored in this case, so the next onCreate triggers another
						// refresh.
						String helpLink = getString(R.string.sendfaxhelplink);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(helpLink));

						Tools.dialogInfo(context, getString(R.string.sendFaxTitle), getString(R.string.completeFaxSettings), getString(R.string.help), intent, null);
					}
				} else if (Tools.isNotEmpty(errorMessage)) {
					String message = getApplicationContext().getResources().getString(R.string.errorFaxSettings) + "\n\n" + errorMessage;
					Tools.dialogError(context, "FaxSend.refresh", R.string.faxSettingsTitle, message, stackTrace);
				} else {
					Tools.dialogError(context, "FaxSend.refresh", R.string.faxSettingsTitle, R.string.errorFaxSettings);
				}
			}
		};

		// prepare state handler for receiving info
		final Handler mStateHandler = new Handler(getMainLooper()) {
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				String state = bundle.getString("state");

				try {
					mRefreshProgressDialog.setMessage(mRefreshMessage + "\n\n" + state);
				} catch (Exception e) {
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				try {
					Connection connection = Connection.connectionHelper(context, boxId, R.string.faxSettingsTitle).setStateHandler(mStateHandler);
					String page = "";
					
					// When BoxInfo.has0635ButNot7360 holds, the "fax" and "faxSet" pages of
					// data.lua are posted one after the other and their texts concatenated, so the
					// patterns above search both. Otherwise a single GET of fax_option.lua is
					// made.
					if (BoxInfo.has0635ButNot7360(context, boxId)) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("page", "fax");
						InputStream stream = connection.postWithSid("/data.lua", params);
						page += Tools.convertStreamToString(context, stream, "UTF-8");
						params.put("page", "faxSet");
						stream = connection.postWithSid("/data.lua", params);
						page += Tools.convertStreamToString(context, stream, "UTF-8");
					} else {
						InputStream stream = connection.getWithSid("/fon_devices/fax_option.lua", "");
						page = Tools.convertStreamToString(context, stream, "UTF-8");
					}

					// log fax settings page
					if (Settings.getPreference(context, "logs", false)) {
						Tools.writeStringToSD(context, boxId, R.string.debugsendfaxsettings, page);
					}

					// Success and failure both end in a message to mRefreshHandler, so the spinner
					// is always dismissed.
					Tools.sendMessage(mRefreshHandler, "page", page);
				} catch (Exception e) {
					Log.w("FaxSend.refresh", e);
					Tools.sendMessage(mRefreshHandler, e);
				}
			}
		}.start();
	}

	/**
	 * Maps FaxState status codes to localized text. Status 1 with a reason other than 0 or 13312
	 * becomes an error showing the reason in upper-case hex, e.g. 255 gives "FF". Unlisted codes
	 * fall back to the unknown-state text.
	 */
	private String statusText(FaxState faxState, String faxNumber) {
		String status;

		switch (faxState.getStatus()) {
		case 0:
			status = getString(R.string.faxStateUnavailable, BoxInfo.getModel(context, boxId));
			break;

		case 1:
			if (faxState.getReason() != 0 && faxState.getReason() != 13312) {
				status = getString(R.string.errorFax, Integer.toHexString(faxState.getReason()).toUpperCase(Locale.ENGLISH));
			} else {
				status = getString(R.string.faxStateReady, faxNumber);
			}

			break;

		case 3:
			status = getString(R.string.faxStateConnecting, faxNumber);
			break;

		case 4:
			status = getString(R.string.faxStateConnected);
			break;

		case 5:
			status = getString(R.string.faxStateReport);
			break;

		case -1:
			status = getString(R.string.faxStateUnknown);
			break;

		case -2:
			status = getString(R.string.faxStateTimeout);
			break;

		default:
			status = getString(R.string.faxStateUnknown);
		}

		return status;
	}

	/**
	 * Builds a fresh Message on each call, under the "status" and "progress" keys that
	 * updateHandler reads.
	 */
	private void updateDialog(Handler handler, String state, int progress) {
		Message msg = new Message();

		Bundle bundle = new Bundle();
		msg.setData(bundle);
		bundle.putString("status", state);
		bundle.putInt("progress", progress);

		handler.sendMessage(msg);
	}

	/**
	 * Shows a 0–100 progress dialog and runs the whole send on a worker thread. updateHandler
	 * receives encoding, connection and polling updates, and uploadHandler receives exactly one
	 * final message with a status, an error or a two-factor request.
	 */
	private void send(final String faxKennung, final String faxMsn, final String faxSenderLong, final String faxSenderShort, final String receiver, final String faxNumber, final String subject, final String text, final boolean addFaxCover, final boolean anonymous) {
		Log.d("SendFax.send: boxId = " + boxId + ", faxKennung = " + faxKennung + ", faxMsn = " + faxMsn + ", faxSenderLong = " + faxSenderLong + ", faxSenderShort = " + faxSenderShort +  ", receiver = " + receiver + ", faxNumber = " + faxNumber + ", subject = " + subject + ", text= " + text + ", cover = " + addFaxCover + ", anonymous = " + anonymous);

		// initialize progress dialog
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(getString(R.string.sendFaxTitle));
		progressDialog.setMessage(getString(R.string.faxWait));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		try { progressDialog.show(); } catch (Exception e) {}

		// prepare response handler for file upload
		final Handler uploadHandler = new Handler(getMainLooper()) {
			public void handleMessage(Message msg) {
				Log.d("SendFax.send.handler");

				Bundle bundle = msg.getData();
				String status = bundle.getString("status");
				String errorMessage = bundle.getString("errormessage");
				String stackTrace = bundle.getString("stacktrace");
				TwoFactor twoFactor = bundle.getParcelable("twoFactor");

				try { progressDialog.dismiss(); } catch (Exception e) {}

				Log.d("SendFax.send.handler: status = " + status + ", errorMessage = " + errorMessage + " twoFactor = " + twoFactor);

				// open TwoFactorDialog
				if (twoFactor != null && twoFactor.isNeeded()) {
					Intent intent = new Intent(context, TwoFactorDialog.class);
					intent.putExtra("boxid", boxId);
					intent.putExtra("twoFactor", twoFactor);
					intent.putExtra("title", getString(R.string.sendFaxTitle));
					intent.putExtra("anonymous", anonymous);
					activityResultHelper.launch(intent, result -> {
						if (result.getResultCode() == RESULT_OK) {
							send(anonymous);
						}
					});
				} else if (Tools.isNotEmpty(status)) {
					Tools.dialogInfo(context, R.string.sendFaxTitle, status);
				} else if (Tools.isNotEmpty(errorMessage)) {
					Tools.dialogError(context, "SendFax.send", R.string.sendFaxTitle, errorMessage, stackTrace);
				}
			}
		};

		// prepare handler for updating progress status
		final Handler updateHandler = new Handler(getMainLooper()) {
			public void handleMessage(Message msg) {
				String state = msg.getData().getString("status");
				// Missing progress reads as -1, which changes only the message and leaves the bar
				// where it was.
				int progress = msg.getData().getInt("progress", -1);

				Log.d("SendFax.updateHandler: state = " + state + ", progress = " + progress);

				try {
					progressDialog.setMessage(state);
					if (progress >= 0) progressDialog.setProgress(progress);
				} catch (Exception e) {}
			}
		};


		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				Bundle bundle = new Bundle();

				FaxEncoder faxEncoder = new FaxEncoder(context);

				faxEncoder.setAdText(" ");
				// Encoder progress is forwarded as "page x of y" text with the percentage rounded
				// for the bar.
				faxEncoder.addProgressListener((currentPage, pages, percent) -> {
					Log.d("SendFax.sendFax: page = " + currentPage + ", totalPages = " + pages + ", percent = " + percent);
					updateDialog(updateHandler, getString(R.string.encodingfax, currentPage, pages), Math.round(percent));
				});

				faxEncoder.setFromName(faxSenderLong);
				faxEncoder.setFromNameShort(faxSenderShort);
				faxEncoder.setFromId(faxKennung);
				faxEncoder.setFromNumber(faxMsn);
				faxEncoder.setDestName(receiver);
				faxEncoder.setDestNumber(faxNumber);
				faxEncoder.setSubject(subject);
				// The cover page is added only when the preference is on and the fax is not
				// anonymous.
				faxEncoder.setCoverBox(addFaxCover && !anonymous);
				faxEncoder.setAnonymous(anonymous);

				try {
					Connection connection = Connection.connectionHelper(context, boxId, "sendfax");
					connection.setStateHandler(updateHandler);

					// The send state is checked before any rendering or encoding; any status other
					// than 1 aborts with the readable state text.
					String stateString = connection.getWithSidToString("/fon_devices/fax_send.lua", "useajax=1&query=refresh&myXhr=1");
					FaxState faxState = new FaxState(stateString);

					Log.d("SendFax.send: stateString = " + stateString);
					Log.d("SendFax.send: faxState = " + faxState);

					if (faxState.getStatus() != 1) {
						throw new Exception(getString(R.string.faxNotReady, statusText(faxState, "")));
					}

					List<File> pdfImages = new ArrayList<File>();
					int totalPages = 0;

					// request the fax page first when two-factor authentication is supported
					if (BoxSupport.hasTwoFactorSupport(context, boxId)) connection.postWithSidToString("/data.lua", "page", "fax");

					// Pages are counted before anything is encoded so every page can carry the
					// correct total. A PDF is rendered to a zip and unzipped into the app
					// directory, one image per page; an image counts as one page.
					if (uriAttachment != null) {
						if (Tools.hasExtension(context, uriAttachment, "pdf")) {
							updateDialog(updateHandler, getString(R.string.sendFaxRenderPdf), 0);
							File zipFile = renderPdf(uriAttachment);
							pdfImages = Tools.unzip(zipFile, Tools.appDirectory(context));
							Log.d("Sendfax.send: pdfImages = " + pdfImages);
							totalPages = pdfImages.size();
						} else {
							totalPages += 1; // image attachment
						}
					}

					if (Tools.isNotEmpty(text)) {
						// Two passes: the first, with total -1, only counts the text pages. The
						// counter is then reset and the text added again with the real total.
						// Example: 2 text pages and a 2-page PDF give totalPages 4, and the text
						// pages are encoded first, before the attachment pages.
						faxEncoder.addTextPage(text, -1); // get total number of text pages
						totalPages += faxEncoder.getCurrentPage(); // add text pages to total
						faxEncoder.setCurrentPage(0); // set current page number to zero
						faxEncoder.addTextPage(text, totalPages); // add text pages with correct total
					}

					Log.d("Sendfax.send: totalPages = " + totalPages);
					// With maxPages 3, the 4 pages from the example above fail here unless the box
					// supports unlimited PDF pages.
					if (totalPages > maxPages && !BoxSupport.isFaxUnlimitedPdfPagesSupported(context, boxId)) throw new BoxToGoException(getString(R.string.errorMaxPages, maxPages, totalPages));

					if (uriAttachment != null) {
						if (Tools.hasExtension(context, uriAttachment, "pdf")) {
							for (File file : pdfImages) {
								Uri uri = Uri.fromFile(file);
								faxEncoder.addPicture(context, uri, totalPages);
							}
						} else {
							faxEncoder.addPicture(context, uriAttachment, totalPages);
						}
					}

					// The whole encoded fax is uploaded as one Base64 string in the multipart
					// form.
					String rawFaxData = faxEncoder.toBase64Code();
					updateDialog(updateHandler, getString(R.string.faxWait), 0);

					Log.d("Sendfax.send: length = " + rawFaxData.length());

					if (Settings.getPreference(context, "logs", false)) {
						Tools.writeStringToSD(context, boxId, R.string.debugsendfaxrawfilename, rawFaxData);
					}

					Map<String, String> postVars = new LinkedHashMap<String, String>();
					// An anonymous send prefixes the destination with "*31#". The LinkedHashMap
					// keeps the form fields in insertion order.
					postVars.put("NumDest", (anonymous? "*31#" : "") + faxNumber);
					postVars.put("NumSrc", faxMsn);
					postVars.put("FaxUploadFile", rawFaxData);

					InputStream stream = connection.postMultipartWithSid("/cgi-bin/firmwarecfg", postVars);
					String page = Tools.convertStreamToString(stream, "UTF-8");
					
					if (Settings.getPreference(context, "logs", false)) {
						Tools.writeStringToSD(context, boxId, R.string.debugsendfaxfilename, page);
					}

					if (Tools.isEmpty(page)) throw new BoxToGoException("SendFax.send.emptyResponse", getString(R.string.errorFax, "empty response"));

					// check if a two-factor confirmation is needed
					TwoFactor twoFactor = new TwoFactor(page);

					if (twoFactor.isNeeded()) {
						throw new TwoFactorException(twoFactor, context.getString(R.string.twoFactorNeeded));
					} else if (Tools.isNotEmpty(page) && ! (page.contains("Der Faxversand wurde erfolgreich gestartet") || page.contains("Fax transmission started successfully"))) {
						String pageContent = Tools.match(page, "(?s)<div id=\"page_content\" class=\"page_content\">.*?<p>(.*?)<\\/p>");
						if (pageContent != null) page = pageContent;

						Log.d("SendFax.send: pageContent = " + page);
						throw new BoxToGoException(getString(R.string.errorFax, Html.fromHtml(page)));
					}
					
					// Polls every 3 seconds while the state is 3, 4 or 5 (connecting, connected,
					// report), updating text and bar; any other status, including -2, ends the
					// loop.
					do {
						stateString = connection.getWithSidToString("/fon_devices/fax_send.lua", "useajax=1&query=refresh&myXhr=1");
						faxState = new FaxState(stateString);

						Log.d("SendFax.send: stateString = " + stateString);
						Log.d("SendFax.send: faxState = " + faxState);

						updateDialog(updateHandler, statusText(faxState, faxNumber), faxState.getProgress());

						Thread.sleep(3000);
					} while (faxState.getStatus() == 3 || faxState.getStatus() == 4 || faxState.getStatus() == 5);
					
					// Ends in status 1 with the same reason test as statusText; a real error
					// reason is thrown so the user sees an error, not a status.
					if (faxState.getStatus() == 1 && (faxState.getReason() != 0 && faxState.getReason() != 13312)) {
						throw new BoxToGoException("SendFax.send.reason", getString(R.string.errorFax, Integer.toHexString(faxState.getReason()).toUpperCase(Locale.ENGLISH)));
					}

					// The bundle ends up holding either "status" or "errormessage", which decides
					// the branch in uploadHandler.
					bundle.putString("status", statusText(faxState, faxNumber));
				} catch (Exception e) {
					Log.w("SendFax.send", e);

					bundle.putString("errormessage", e.getMessage());
					bundle.putString("stacktrace", Tools.stackTraceToString(e));
					if (e instanceof TwoFactorException) bundle.putParcelable("twoFactor", ((TwoFactorException) e).getTwoFactor());
				}

				// Sent on both paths, so the progress dialog is always dismissed.
				msg.setData(bundle);
				uploadHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Uploads the PDF to the renderer URL from resources. It sends page -1 (all pages) for boxes
	 * with unlimited support, else the zero-based pdfPageNumber, plus the locale language and a
	 * zip flag. The rendered zip is downloaded from the returned "renderedImage" URL into the
	 * fixed app file renderedPdf.zip, which each render overwrites.
	 */
	private File renderPdf(final Uri uri) throws Exception {
		String pdfRenderer = getString(R.string.pdfRendererUrl);
		Log.d("SendFax.renderPdf: page = " + pdfRenderer + ", uri = " + uri);

		MultipartUtility httpUtility = new MultipartUtility(pdfRenderer, "UTF-8");

		// if we have fax unlimited pdf pages support we always set the pdf page number to -1 (all pages)
		httpUtility.addFormField("page", String.valueOf(BoxSupport.isFaxUnlimitedPdfPagesSupported(context, boxId) ? -1 : pdfPageNumber));
		httpUtility.addFormField("language", Locale.getDefault().getLanguage());
		httpUtility.addFormField("zipCompression", String.valueOf(true));

		httpUtility.addFilePart(context, "pdfFile", "application/pdf", uri);

		String response = httpUtility.finish();
		Log.d("SendFax.renderPdf: response = " + response);

		String renderedImage = Tools.parseString(response, "renderedImage");
		String errorMessage = Tools.parseString(response, "errorMessage");

		Log.d("SendFax.renderPdf: renderedImage = " + renderedImage);
		Log.d("SendFax.renderPdf: errorMessage = " + errorMessage);

		// A renderer error message wins even if an image URL came back too.
		if (Tools.isNotEmpty(errorMessage)) throw new BoxToGoException("SendFax.renderPdf", errorMessage);

		if (Tools.isNotEmpty(renderedImage)) {
			int count;

			File outputFile = Tools.appFilename(context, "renderedPdf.zip");
			java.net.URL url = new java.net.URL(renderedImage);
			InputStream input = new BufferedInputStream(url.openStream(), 8192);
			OutputStream output = new FileOutputStream(outputFile);

			final byte data[] = new byte[1024];

			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();

			return outputFile;
		} else {
			// Neither key in the response means the render result cannot be used, so the send
			// thread gets an exception.
			throw new BoxToGoException("Error receiving rendered image");
		}
	}

	/**
	 * Builds a chooser over ACTION_GET_CONTENT for any type, with extra entries in front:
	 * remove-attachment and change-page when there is an attachment, plus one explicit intent per
	 * camera app. The two extra entries relaunch this activity with their actions, and their
	 * result codes come back through the same callback as a picked file.
	 */
	private void openImageIntent() {
		// Determine Uri of camera image to save.
		File f = Tools.appFilename(context, "faxattachmentphoto.jpg");
		// Fixed filename, so each new camera capture overwrites the previous one.
		uriCamera = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, f);

		List<Parcelable> targetedShareIntents = new ArrayList<Parcelable>();

		if (uriAttachment != null) {
			Intent intentAttachment = new Intent(this, SendFax.class);
			intentAttachment.setAction(ACTION_DELETE_ATTACHMENT);

			LabeledIntent intentLabeledAttachment = new LabeledIntent(intentAttachment, getPackageName(), R.string.removeAttachment, R.drawable.ic_action_discard_light);
			targetedShareIntents.add(intentLabeledAttachment);

			// add intent for PDF page
			String mimeType = Tools.getMimeType(context, uriAttachment);

			// The page entry appears only for a PDF attachment on a box without unlimited-page
			// support, the same case in which renderPdf sends a single page.
			if (Tools.isNotEmpty(mimeType) && mimeType.toUpperCase(Locale.ENGLISH).equals("PDF") && !BoxSupport.isFaxUnlimitedPdfPagesSupported(context, boxId)) {
				Intent intentPages = new Intent(this, SendFax.class);
				intentPages.setAction(ACTION_CHOOSE_PDF_PAGE);
				// The current zero-based page travels along so the helper's dialog opens at it.
				intentPages.putExtra("page", pdfPageNumber);
				LabeledIntent intentLabeledPages = new LabeledIntent(intentPages, getPackageName(), R.string.changePdfPageNumber, R.drawable.ic_action_edit_light);
				targetedShareIntents.add(intentLabeledPages);
			}
		}

		// grab all intents resolving image capture
		Intent mainIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// create intent for each intent resolving image capture
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			Log.d("SendFax.openImageIntent: packageName = " + packageName);
			Intent intentPhoto = new Intent(mainIntent);
			intentPhoto.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intentPhoto.setPackage(packageName);
			intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, uriCamera);
			// Each camera intent gets write permission on uriCamera so the camera app can store
			// the photo there.
			intentPhoto.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			targetedShareIntents.add(intentPhoto);
		}

		Intent pickIntent = new Intent();
		pickIntent.setType("*/*");
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);

		// create chooser intent
		Intent chooserIntent = Intent.createChooser(pickIntent, getString(R.string.selectimage));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));

		activityResultHelper.launch(chooserIntent, result -> {
			handleImageResult(result);
		});

	}

	/**
	 * Handles all chooser outcomes. Remove clears the attachment and resets the page. Change-page
	 * stores the returned index. RESULT_OK checks and accepts the picked or captured file. Any
	 * other code, such as a cancel, leaves everything unchanged.
	 */
	private void handleImageResult(ActivityResult result) {
		if (result.getResultCode() == RESULT_CODE_DELETE_ATTACHMENT) {
			uriAttachment = null;
			pdfPageNumber = DEFAULT_PDF_PAGE_NUMBER;
			supportInvalidateOptionsMenu();
		}

		if (result.getResultCode() == RESULT_CODE_CHANGE_PDF_PAGE && result.getData() != null) {
			pdfPageNumber = result.getData().getIntExtra("page", DEFAULT_PDF_PAGE_NUMBER);
			Log.d("SendFax.handleImageResult: pdfPageNumber = " + pdfPageNumber);
		} else if (result.getResultCode() == RESULT_OK) {
			Uri uri = uriCamera;

			// A data uri from the result wins; without one, the camera output uri is assumed.
			if (result.getData() != null && result.getData().getData() != null) uri = result.getData().getData();

			Log.d("SendFax.handleImageResult: uri = " + uri);

			if (uri != null) {
				try {
					// The path lookup only feeds the log; the uri itself is used unchanged.
					if ("content".equals(uri.getScheme())) {
						String pathMediaUri = Tools.getPath(context, uri);
						Log.d("SendFax.handleImageResult: path = " + pathMediaUri);
						if (pathMediaUri != null) {
							Log.d("SendFax.handleImageResult: schemeAfter = " + (Uri.parse(pathMediaUri) != null? Uri.parse(pathMediaUri).getScheme() : null));
						}
					}

					Log.d("SendFax.handleImageResult: uri = " + uri);

					String mimeType = Tools.getMimeType(context, uri);
					Log.d("SendFax.handleImageResult: mimeType = " + mimeType);

					// The type must be in Constants.SEND_FAX_SUPPORTED_MIME_TYPES after
					// upper-casing; otherwise the hint shows and the previous attachment stays.
					if (Tools.isEmpty(mimeType) || ! Constants.SEND_FAX_SUPPORTED_MIME_TYPES.contains(mimeType.toUpperCase(Locale.ENGLISH))) {
						Tools.dialogInfo(context, R.string.sendFaxTitle, R.string.sendFaxSupportedMimeTypes);
						return;
					}

					if (mimeType.toUpperCase(Locale.ENGLISH).equals("PDF")) {
						// if fax unlimited pages is supported we don't need a page number
						if (!BoxSupport.isFaxUnlimitedPdfPagesSupported(context, boxId)) dialogChoosePdfPage(pdfPageNumber + 1, null);
					} else {
						// just for check if we are able to open the image
						Tools.uriToBitmap(context, uri, 72); // rescale to fax dpi
					}

					// The attachment is replaced only after the type and open checks pass; an
					// exception above keeps the old one.
					uriAttachment = uri;
					supportInvalidateOptionsMenu();
				} catch (Exception e) {
					Log.w("SendFax.handleImageResult", e);
					Tools.dialogError(context, "SendFax.handleImageResult.REQUEST_CODE_PICK_FILE", R.string.sendFaxTitle, getString(R.string.errorOpeningImage, uri.toString()) + "\n\n" + e.getMessage(), Tools.stackTraceToString(e));
				}
			} else {
				Tools.dialogError(context, "SendFax.handleImageResult.REQUEST_CODE_PICK_FILE.null", R.string.sendFaxTitle, getString(R.string.errorOpeningImage, "null"));
			}
		}
	}

	/**
	 * Takes a one-based page number. A numeric value above zero is stored minus one, e.g. "3"
	 * becomes pdfPageNumber 2; then the dialog closes and the handler, if any, gets the index as
	 * its message what. Invalid input resets the field to "1" and the index to 0 and keeps the
	 * dialog open.
	 */
	private void dialogChoosePdfPage(int initialPageNumber, final Handler handler) {
		Log.d("SendFax.dialogChoosePdfPage: page = " + initialPageNumber);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sendFaxTitle);
		// Not cancelable, so the dialog closes only through a valid page number.
		builder.setCancelable(false);

		final View dialogView = LayoutInflater.from(this).inflate(R.layout.send_fax_page_number, null);
		final EditText editTextPageNumber = dialogView.findViewById(R.id.editTextPageNumber);
		editTextPageNumber.setText(String.valueOf(initialPageNumber));
		// Cursor at the end of the prefilled number so typing continues after it.
		editTextPageNumber.setSelection(editTextPageNumber.getText().length());

		builder.setView(dialogView);
		// No listener here; the real one is attached after show() so an invalid entry does not
		// close the dialog automatically.
		builder.setPositiveButton(R.string.ok, null);

		final AlertDialog dialog = builder.show();

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			String pageNumber = editTextPageNumber.getText().toString();

			if (Tools.isNumeric(pageNumber) && Integer.parseInt(pageNumber) > 0) {
				pdfPageNumber = Integer.parseInt(pageNumber) - 1;
				Log.d("SendFax.dialogChoosePdfPage.onClick: pdfPageNumber = " + pdfPageNumber);
				dialog.dismiss();
				if (handler != null) handler.sendEmptyMessage(pdfPageNumber);
			} else {
				editTextPageNumber.setText(String.valueOf(1));
				pdfPageNumber = DEFAULT_PDF_PAGE_NUMBER;
				editTextPageNumber.requestFocus();
			}
		});
	}
}
