package de.galdeto.boxtogo.services;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListArray;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.ReverseLookupException;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.reverselookup.PhonebookWebsite;
import de.galdeto.boxtogo.reverselookup.ReverseLookup;
import de.galdeto.boxtogo.reverselookup.ReverseLookupListener;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.MultipartUtility;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.WebViewBrowser;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanArray;
import de.galdeto.boxtogo.widget.WidgetEntry;
import de.galdeto.boxtogo.widget.WidgetProgress;
import de.galdeto.boxtogo.widget.WidgetProvider;
import de.galdeto.boxtogo.widget.WidgetProviderNetMonitor;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class ConnectionTools {
	private static Context context = null;

	/**
	 * Transcribes each entry's voice message by uploading its WAV file to the speech-to-text
	 * service and storing the transcript on the entry's database row. Problems are raised as
	 * errors only when manual is true; otherwise the entry is skipped silently. The first error
	 * stops the loop, so later entries are not processed in that run.
	 */
	private void convertVoiceMessageToTextGoogle(int boxid, final CallsListArray entries, final boolean manual) {
		Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: entries.size = " + entries.size() + ", manual = " + manual);
		startRefreshAnimation("de.galdeto.boxtogo.CallsList.UPDATE");

		try {
			for (CallsListEntry entry : entries) {
				Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: entry = " + entry);
				if (Tools.isNotEmpty(entry.getPath())) {
					// The row is reloaded from the database so that updates go to the stored
					// entry, not to the passed-in copy.
					CallsListEntry thisEntry = CallsListDatabase.getInstance().loadEntry(context.getContentResolver(), entry.getBoxId(), entry.getLine());
					String localPath = entry.getLocalPath();
					// A stored path that no longer exists or points to a zero-length file counts
					// as missing, so the message is downloaded again.
					boolean localPathNotExistingOrEmpty = Tools.isNotEmpty(localPath) && (!new File(localPath).exists() || (new File(localPath).length() < 1));
					Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: localPathNotExistingOrEmpty = " + localPathNotExistingOrEmpty);
					if (Tools.isEmpty(localPath) || localPathNotExistingOrEmpty) {
						localPath = Connection.connectionHelper(context, entry.getBoxId(), "ConnectionTools.convertVoiceMessageToText.loadMessages").loadMessageOrFax(entry);
						Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: localPath = " + localPath);
						// The new path is saved only when the download returned one, so a failed
						// download leaves the stored path unchanged.
						if (Tools.isNotEmpty(localPath)) {
							thisEntry.setLocalPath(localPath);
							CallsListDatabase.getInstance().update(context.getContentResolver(), thisEntry);
						}
					}

					if (Tools.isNotEmpty(localPath)) {
						File file = new File(localPath);
						Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: file = " + file + ", exists = " + file.exists() + ", length = " + file.length());
						if (file.exists() && file.length() > 0) {
							Uri uri = Uri.fromFile(file);
							Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: uri = " + uri);

							MultipartUtility multipart = new MultipartUtility(context.getString(R.string.speechToTextUrl), "UTF-8");
							multipart.addFormField("country", Locale.getDefault().getCountry());
							multipart.addFormField("language", Locale.getDefault().getLanguage());
							multipart.addFormFields(Tools.deviceInfo(context, true));
							multipart.addFilePart(context, "wavFile", "audio/wav", uri);
							String response = multipart.finish();
							Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: response = " + response);
							String errorMessage = Tools.match(response, "(?s)<errorMessage>(.*?)</errorMessage>");
							String voiceTranscript = Tools.match(response, "(?s)<transcript>(.*?)</transcript>");
							Log.d("ConnectionTools.convertVoiceMessageToTextGoogle: voiceTranscript = " + voiceTranscript + ", errorMessage = " + errorMessage);
							// In automatic mode, a service error does not stop the run; the
							// transcript check below still runs and finds no transcript.
							if (Tools.isNotEmpty(errorMessage) && manual) {
								throw new Exception(context.getString(R.string.voiceMessagesToTextError, errorMessage));
							}
							if (Tools.isNotEmpty(voiceTranscript)) {
								thisEntry.setVoiceTranscript(voiceTranscript);
								CallsListDatabase.getInstance().update(context.getContentResolver(), thisEntry);
								// A transcript of "*empty*" is still stored, but the viewer is
								// opened only for real text on a manual request.
								if (manual && !"*empty*".equals(voiceTranscript)) {
									context.sendBroadcast(new Intent("de.galdeto.boxtogo.CallsList.UPDATE").putExtra("action", "openVoiceTranscript")
											.putExtra("boxid", thisEntry.getBoxId()).putExtra("id", thisEntry.getId()));
									context.sendBroadcast(new Intent("de.galdeto.boxtogo.VoiceMessagesActivity.UPDATE").putExtra("action", "openVoiceTranscript"));
								}
							}
						} else if (manual) {
							throw new Exception(context.getString(R.string.fileNotExistsOrEmptyOrDeleted, localPath));
						}
					} else if (manual) {
						throw new Exception(context.getString(R.string.voiceMessagesToTextError, "empty localPath"));
					}
				} else if (manual) {
					throw new Exception(context.getString(R.string.voiceMessagesToTextError, "empty path"));
				}
			}
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("boxid", boxid);
			// The count is always 1 here, whatever the number of entries or successes.
			bundle.putInt("count", 1);
			message.setData(bundle);
			refreshViewHandler.sendMessage(message);
		} catch (Exception e) {
			Log.w("ConnectionTools.convertVoiceMessageToTextGoogle", e);
			// An error is shown to the user only for a manual request on a single entry; batch
			// runs just log it.
			if (manual && entries.size() == 1) {
				sendErrorMessage("de.galdeto.boxtogo.CallsList.UPDATE", entries.get(0).getBoxId(), e, "ConnectionTools.convertVoiceMessageToTextGoogle");
			}
		}
		// Runs after both success and failure, so the refresh animation always stops.
		stopRefreshAnimation("de.galdeto.boxtogo.CallsList.UPDATE");
	}

	/**
	 * Resolves names for phonenumbers on a worker thread. The sources are tried in this order:
	 * this box's calls list, this box's phonebook, the calls lists of all boxes, the phonebooks of
	 * all boxes, device contacts, and finally reverse lookup. Each stage sees only the numbers
	 * that are still unresolved, because resolved numbers are removed from the caller's list.
	 * Every name found is written to this box's calls-list rows.
	 */
	private void lookup(final int boxid, final String tag, final List<String> phonenumbers, final int countFiltered, final int sources) {
		Log.d("ConnectionTools.lookup: boxId = " + boxid + ", tag = " + tag + ", phonenumbers = " + phonenumbers + ", countFiltered = " + countFiltered + ", sources = " + sources);

		Thread worker = new Thread() {
			public void run() {
				String countryCode = Settings.getPreference(context, boxid, "countrycode", "");
				String areaCode = Settings.getPreference(context, boxid, "areacode", "");
				boolean reverseLookupEnabled = Settings.getPreference(context, "reverselookup", false);

				if (((sources & Constants.LOOKUP_SOURCE_DATABASE) == Constants.LOOKUP_SOURCE_DATABASE) && !phonenumbers.isEmpty()) {
					// The loop runs backwards so that remove(i) does not shift the indices still
					// to be visited.
					for (int i = phonenumbers.size() - 1; i >= 0; --i) {
						String phonenumber = phonenumbers.get(i);
						String name = CallsListDatabase.getInstance().lookup(context.getContentResolver(), boxid, phonenumber, countryCode, areaCode);
						if (Tools.isNotEmpty(name)) {
							Log.d("ConnectionTools.lookup.callsListDatabase.thisBox: phonenumber = " + phonenumber + ", name = " + name);

							ContentValues values = new ContentValues();
							values.put("name", name);
							CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);
							phonenumbers.remove(i);
						}
					}
				}

				if (((sources & Constants.LOOKUP_SOURCE_PHONEBOOK) == Constants.LOOKUP_SOURCE_PHONEBOOK) && !phonenumbers.isEmpty()) {
					for (int i = phonenumbers.size() - 1; i >= 0; --i) {
						String phonenumber = phonenumbers.get(i);

						PhonebookEntry entry = PhonebookDatabase.getInstance().read(context.getContentResolver(), boxid, phonenumber, -1, countryCode, areaCode, false);
						if (entry != null) {
							String name = entry.getRealName();
							if (Tools.isNotEmpty(name)) {
								Log.d("ConnectionTools.lookup.phonebook.thisBox: phonenumber = " + phonenumber + ", name = " + name);

								ContentValues values = new ContentValues();
								values.put("name", name);
								CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);
								phonenumbers.remove(i);
							}
						}
					}
				}

				// This repeats the database source without the box id, so it searches across all
				// boxes after the phonebook of this box has had its chance.
				if (((sources & Constants.LOOKUP_SOURCE_DATABASE) == Constants.LOOKUP_SOURCE_DATABASE) && !phonenumbers.isEmpty()) {
					for (int i = phonenumbers.size() - 1; i >= 0; --i) {
						String phonenumber = phonenumbers.get(i);

						String name = CallsListDatabase.getInstance().lookup(context.getContentResolver(), phonenumber, countryCode, areaCode);
						if (Tools.isNotEmpty(name)) {
							Log.d("ConnectionTools.lookup.callListDatabase.allBoxes: phonenumber = " + phonenumber + ", name = " + name);

							ContentValues values = new ContentValues();
							values.put("name", name);
							CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);
							phonenumbers.remove(i);
						}
					}
				}

				if (((sources & Constants.LOOKUP_SOURCE_PHONEBOOK) == Constants.LOOKUP_SOURCE_PHONEBOOK) && !phonenumbers.isEmpty()) {
					for (int i = phonenumbers.size() - 1; i >= 0; --i) {
						String phonenumber = phonenumbers.get(i);

						PhonebookEntry entry = PhonebookDatabase.getInstance().read(context.getContentResolver(), phonenumber, countryCode, areaCode, false);
						if (entry != null) {
							String name = entry.getRealName();
							if (Tools.isNotEmpty(name)) {
								Log.d("ConnectionTools.lookup.phonebook.allBoxes: phonenumber = " + phonenumber + ", name = " + name);

								ContentValues values = new ContentValues();
								values.put("name", name);
								CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);
								phonenumbers.remove(i);
							}
						}
					}
				}

				if (((sources & Constants.LOOKUP_SOURCE_CONTACTS) == Constants.LOOKUP_SOURCE_CONTACTS) && !phonenumbers.isEmpty()) {
					for (int i = phonenumbers.size() - 1; i >= 0; --i) {
						String phonenumber = phonenumbers.get(i);
						if (contaktLookup(boxid, phonenumber, countryCode, areaCode)) {
							Log.d("ConnectionTools.lookup.contacts: phonenumber = " + phonenumber);
							phonenumbers.remove(i);
						}
					}
				}

				// Reverse lookup also requires the global "reverselookup" preference, even when
				// its source bit is set.
				if (((sources & Constants.LOOKUP_SOURCE_REVERSE) == Constants.LOOKUP_SOURCE_REVERSE) && !phonenumbers.isEmpty() && reverseLookupEnabled) {
					File control = Tools.appFilename(context, context.getString(R.string.reverseLookupControlFile));

					try {
						ReverseLookup lookup = new ReverseLookup(control, countryCode, areaCode);
						lookup.setListener(new ReverseLookupListener() {
							@Override
							public boolean onNothingFound(String phonenumber, String source) {
								ContentValues values = new ContentValues();
								// The row is marked as looked up even though no name was found.
								// Not-found and connection-error results leave the row unmarked.
								values.put("reverselookuped", true);
								CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);

								return false;
							}

							@Override
							public boolean onNotFound(String phonenumber, String source, PhonebookWebsite phonebookWebsite) {
								return false;
							}

							@Override
							public boolean onFound(String phonenumber, String source, String name, PhonebookWebsite phonebookWebsite) {
								Log.d("ConnectionTools.lookup.reverseLookup.onFound: website = " + phonebookWebsite.getName() + ", phonenumber = " + phonenumber + ", name = " + name);

								ContentValues values = new ContentValues();
								values.put("name", name);
								values.put("reverselookuped", true);
								CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);

								return true;
							}

							@Override
							public boolean onConnectionError(String phonenumber, String source, String reponseMessage) {

								return false;
							}
						});

						lookup.lookup(context, phonenumbers);
					} catch (ReverseLookupException e) {
						Log.w("ConnectionTools.lookup.reverselookup", e);
					}
				}

				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("boxid", boxid);
				// countFiltered is passed through unchanged; it is not the number of names
				// resolved.
				bundle.putInt("count", countFiltered);
				message.setData(bundle);
				refreshViewHandler.sendMessage(message);

				context.sendBroadcast(new Intent("de.galdeto.boxtogo.Assist.UPDATE").putExtra("action", "close"));
				context.sendBroadcast(new Intent("de.galdeto.boxtogo.Main.UPDATE").putExtra("action", "close"));

				finishJob(tag);
			}
		};

		worker.start();
	}

	/**
	 * Looks up the number in the device contacts, trying three forms: as given, extended with
	 * country and area code, and extended with only the area code. It returns true only when a
	 * non-empty name was found and written to the calls list.
	 */
	private boolean contaktLookup(int boxid, String phonenumber, String countryCode, String areaCode) {
		boolean refreshView = false;

		// get the entry
		String phonenumerWithCountryCode = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
		String phonenumberWithZeroPrefix = CallsListEntry.getExtendedPhonenumber(phonenumber, "", areaCode);
		Log.d("ConnectionTools.contactLookup: phonenumerWithCountryCode = " + phonenumerWithCountryCode);

		Cursor entry = CallsList.lookupPhonenumber(context, phonenumber, phonenumerWithCountryCode, phonenumberWithZeroPrefix);

		if (entry != null) {
			String name = entry.getString(entry.getColumnIndex("display_name"));
			Log.d("ConnectionTools.contactLookup: name = " + name);

			// refresh the list of calls
			if (Tools.isNotEmpty(name)) {
				ContentValues values = new ContentValues();
				values.put("name", name);
				CallsListDatabase.getInstance().update(context.getContentResolver(), boxid, phonenumber, values, countryCode, areaCode, false);
				refreshView = true;

				updateView("de.galdeto.boxtogo.CallsList.UPDATE", boxid);

				// refresh thumbnail
				long contactId = entry.getLong(entry.getColumnIndex("_id"));
				if (contactId > 0) {
					context.sendBroadcast(new Intent("de.galdeto.boxtogo.CallsList.UPDATE").putExtra("boxid", boxid).putExtra("action", "refreshThumbnail")
										  .putExtra("phonenumber", phonenumerWithCountryCode).putExtra("name", name).putExtra("bitmap", CallsList.readPhoto(context, contactId)));
				}
			}

			// The cursor is closed only on this non-null path; a null result needs no cleanup.
			entry.close();
		}

		return refreshView;
	}

	/**
	 * Fetches the box's user-interface URL on a worker thread and opens it on the main thread. The
	 * URL opens either in the external browser or in WebViewBrowser, depending on the per-box
	 * "openInInternetBrowser" setting.
	 */
	private void userInterface(final int boxid, final String title, final String deeplink, final int widgetId, final String tag) {
		Log.d("ConnectionTools.userInterface: boxId = " + boxid + ", title = " + title + ", deeplink = " + deeplink + ", widgetId = " + widgetId + ", tag = " + tag);

		Log.d("ConnectionTools.userInterface: VERSION.SDK_INT " + Build.VERSION.SDK_INT);
		// The widget progress indicator is started only for widget-started calls on API 34 or
		// later. The handler below stops it on every path.
		if (widgetId != 0 && Build.VERSION.SDK_INT >= 34) {
			WidgetProgress.start(context);
		}

		startRefreshAnimation("de.galdeto.boxtogo.Main.UPDATE");

		WidgetEntry entry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);
		if (entry != null) {
			// type 21 is the net monitor widget
			if (entry.getType() == 21) {
				WidgetProviderNetMonitor.startRefreshAnimation(context, widgetId);
			} else {
				WidgetProvider.startProgress(context, widgetId);
			}
		}

		// The handler is bound to the main looper because it starts activities and stops UI
		// animations. Both success and failure reach it, so finishJob always runs.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				Bundle bundle = message.getData();
				String url = bundle.getString("url");

				WidgetProgress.stop(context);
				stopRefreshAnimation("de.galdeto.boxtogo.Main.UPDATE");

				if (entry != null) {
					if (entry.getType() == 21) {
						WidgetProviderNetMonitor.stopRefreshAnimation(context, widgetId);
					} else {
						WidgetProvider.stopProgress(context, widgetId);
					}
				}

				Log.d("ConnectionTools.userInterface: url = " + url);
				if (Tools.isNotEmpty(url)) {
					if (Settings.getPreference(context, boxid, "openInInternetBrowser", false)) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// NEW_TASK is required because the context here is not necessarily an
						// activity.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					} else {
						Intent i = new Intent(context, WebViewBrowser.class);
						i.putExtra("boxid", boxid);
						i.putExtra("title", context.getString(R.string.userinterfaceTitle));
						i.putExtra("subTitle", title);
						i.putExtra("url", url);
						i.putExtra("enableSwipeRefersh", false);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
					}
				}
				finishJob(tag);
			}
		};

		Thread worker = new Thread() {
			public void run() {
				try {
					// The stored sid for this box is blanked before the URL is requested.
					SettingsDatabase.getInstance().put(context.getContentResolver(), boxid, "sid", "");

					String url = Connection.connectionHelper(context, boxid, R.string.userinterfaceTitle).userinterfaceUrl(deeplink);
					Tools.sendMessage(handler, "url", url);
				} catch (Exception e) {
					Log.w("ConnectionTools.userInterface", e);
					// A call started from a widget (widgetId != 0) reports its error as a toast.
					// Otherwise the error is broadcast to the Main screen.
					if (widgetId != 0) {
						toast(e);
					} else {
						sendErrorMessage("de.galdeto.boxtogo.Main.UPDATE", boxid, R.string.userinterfaceTitle, e, "ConnectionTools.userInterface");
					}
					// The empty message carries no url, so the handler only stops the progress
					// indicators and finishes the job.
					handler.sendEmptyMessage(0);
				}
			}
		};

		worker.start();
	}

	/**
	 * Sends wake-on-LAN to the stored computers of this box that match ids.
	 */
	private void wake(final int boxid, final long[] ids, final int widgetId, final String tag) {
		Log.d("ConnectionTools.wake: boxId = " + boxid + ", ids = " + Tools.arrayToString(ids) + ", widgetId = " + widgetId + ", tag = " + tag);

		final WakeOnLanArray entries = MiscDatabase.getInstance().queryWakeOnLan(context.getContentResolver(), boxid, Tools.longArrayToList(ids));
		Log.d("ConnectionTools.wake: entries = " + entries);
		// When nothing matches, the job is finished at once, and no animation is started.
		if (entries == null || entries.isEmpty()) {
			toast(R.string.computerNotFound);
			finishJob(tag);
			return;
		}

		startRefreshAnimation("de.galdeto.boxtogo.WakeOnLan.UPDATE");
		WidgetProvider.startProgress(context, widgetId);

		Thread worker = new Thread() {
			public void run() {
				try {
					Connection.connectionHelper(context, boxid, R.string.wake).wake(entries);
					if (entries.size() == 1) {
						toast(R.string.wakeOnLanOk);
					} else {
						toast(context.getString(R.string.wakeOnLanOkMultiple, entries.size()));
					}
				} catch (Exception e) {
					if (widgetId != 0) {
						toast(e);
					} else {
						sendErrorMessage("de.galdeto.boxtogo.WakeOnLan.UPDATE", boxid, R.string.wake, e, "ConnectionTools.wake");
					}
				}

				// This runs after both success and failure, so progress stops and the job finishes
				// either way.
				stopRefreshAnimation("de.galdeto.boxtogo.WakeOnLan.UPDATE");
				WidgetProvider.stopProgress(context, widgetId);

				finishJob(tag);
			}
		};

		worker.start();
	}

	private void sendErrorMessageWear(int boxid, Exception e) {
	}

	/**
	 * Receives the tag of a job once that job has passed finishJob.
	 */
	public interface OnJobFinishedListener {
		public void onJobFinished(String tag);
	}
}
