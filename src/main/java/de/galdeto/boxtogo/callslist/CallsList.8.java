package de.galdeto.boxtogo.callslist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.fax.SendFax;
import de.galdeto.boxtogo.integration.IntegrationHelper;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.InApp;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProviderCallslist;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * List fragment for the calls list. It reacts to taps on the controls inside each row, and it is
 * also the scroll and long-click listener for the list.
 */
public class CallsList extends BoxToGoListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
	private Activity context;
	private ActionMode actionMode;
	private View playbackView;
	private CallsListEntry selectedEntry;
	private boolean[] filterChoice = new boolean[12];

	@Override
	public void onActionClick(View convertView) {
		// Walk up from the clicked view to the list row that holds it
		View cell = convertView;
		// The search starts at the parent, so the tapped view itself is never matched. Every view
		// routed here must sit inside a row whose id is callsListEntry.
		do {
			cell = (View)cell.getParent();
		} while(cell.getId() != R.id.callsListEntry);
		CallsListAdapter.ViewHolder holder = (CallsListAdapter.ViewHolder) cell.getTag();
		final CallsListEntry entry = holder.entry;
		// Kept so that the purchase callback in dialogInAppVoiceMessageToText can convert the
		// entry that was tapped.
		selectedEntry = entry;
		Log.d("CallsList.onActionClick: view = " + cell + ", entry = " + entry);
		int boxId = entry.getBoxId();

		// The first ifs are independent, and from the dial helper check on they form one else-if
		// chain. The ids are distinct, so at most one branch runs.
		int id = convertView.getId();
		if(id == R.id.imagePhoto || id == R.id.imageOverlay) {
			cancelPlayback();
			// Tapping the photo toggles selection. The action mode ends when nothing stays
			// selected and is started otherwise.
			getCallsListAdapter().setSelected(entry, !getCallsListAdapter().isSelected(entry));
			if(getCallsListAdapter().getSelectedCount() == 0) {
				if(actionMode != null) {
					actionMode.finish();
				}
			} else {
				startActionMode(entry);
			}
		}
		if(id == R.id.textViewRight) {
			entry.setMarked(!entry.isMarked());
			CallsListDatabase.getInstance().update(context.getContentResolver(), entry);
			WidgetProviderCallslist.updateAll(context);
			if (actionMode != null) {
				actionMode.invalidate();
			}
			if(!filterChoice[11]) {
				cancelPlayback();
			}
		}
		if(id == R.id.textViewVoiceTranscript) {
			// The "*empty*" transcript marks a message with no text, so no dialog opens.
			if(!"*empty*".equals(entry.getVoiceTranscript())) {
				dialogVoiceTranscript(entry);
			}
		}
		if (id == R.id.actionButtonCall) {
			dialogDial(context, boxId, entry,
					IntegrationHelper.DIAL_MODE_PHONE, false);
		}
		if (id == R.id.actionButtonCallthrough) {
			if (Tools.isFull()) {
				dialogDial(context, boxId, entry,
						IntegrationHelper.DIAL_MODE_CALLTHROUGH, false);
			} else {
				Main.dialogOnlyPro(context, R.string.callthroughTitle);
			}
		}
		if (id == R.id.actionButtonDialhelper) {
			if (Tools.isFull()) {
				dialogDial(context, boxId, entry,
						IntegrationHelper.DIAL_MODE_DIAL_HELPER, false);
			} else {
				Main.dialogOnlyPro(context, R.string.dialHelper);
			}
		} else if (id == R.id.actionButtonMailbox) {
			// The row is remembered before playing or downloading.
			playbackView = cell;
			String filename = entry.getLocalPath();
			// A local file counts only if its path is non-empty, the file exists and it has a
			// non-zero length. A zero-byte file is fetched again. The second argument to
			// downloadMessage and openFax is 0 on the play and view paths and 1 on the share path.
			if (Tools.isNotEmpty(filename) && new File(filename).exists() && new File(filename).length() > 0) {
				playbackMessage(filename);
			} else {
				// Download and play message
				downloadMessage(entry, 0);
			}
		} else if (id == R.id.actionButtonVoiceMessageToText) {
			if (Tools.isFull()) {
				InApp.isSubcribed(context, "voice_messages_to_text");
				convertVoiceMessageToText(entry);
			} else {
				Main.dialogOnlyPro(context, R.string.voiceMessagesToTextTitle);
			}
		} else if (id == R.id.actionButtonFax) {
			String filename = entry.getLocalPath();
			if (Tools.isNotEmpty(filename) && new File(filename).exists() && new File(filename).length() > 0) {
				openFaxInViewer(filename);
			} else {
				openFax(entry, 0);
			}
		} else if (id == R.id.actionButtonDelete) {
			delete(entry);
		} else if (id == R.id.actionButtonRestore) {
			entry.setDeleted(false);
			CallsListDatabase.getInstance().update(context.getContentResolver(), entry);
			WidgetProviderCallslist.updateAll(context);
		} else if (id == R.id.actionButtonCallLock) {
			if (Tools.isFull()) {
				if(!isRefreshAnimationActive()) {
					// Only if we havn't refresh animation
					dialogCallLock(entry);
				}
			} else {
				Main.dialogOnlyPro(context, R.string.callLock);
			}
		} else if (id == R.id.actionButtonOverflow) {
			String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
			String areaCode = Settings.getPreference(context, boxId, "areacode", "");
			entry.getExtendedPhonenumber(countryCode , areaCode);

			String notificationBlacklist = Settings.getPreference(context, boxId, "notificationblacklist", "");
			final ContactList blacklist = new ContactList(notificationBlacklist);
			// Membership decides whether the add or the remove item is shown. The click handler
			// changes this same parsed list and writes it back as XML.
			boolean blackListed = blacklist.containsPhonenumber(entry.getPhonenumber(), countryCode, areaCode);

			PopupMenu optionsMenu = new PopupMenu(context, convertView);
			optionsMenu.getMenuInflater().inflate(R.menu.callslist_overflow, optionsMenu.getMenu());
			if (!Tools.isFull()) {
				// In the free build these items go through Tools.disableMenuItem. Taps on items
				// whose title ends with the pro suffix only open the pro dialog.
				for (int menuId: new int[] {
						R.id.menuSkype,
						R.id.menuAnonymous,
						R.id.menuSendFax, R.id.menuSendMessage,
						R.id.menuReverselookup, R.id.menuRefreshName, R.id.menuOnlineSearch, R.id.menuPhonebook,
						R.id.menuCalendar, R.id.menuHide, R.id.menuShare, R.id.menuShareContact, R.id.menuCopyName, R.id.menuCopyPhonenumber}) {
					Tools.disableMenuItem(context, optionsMenu.getMenu().findItem(menuId));
				}
			}

			// Types 6 and 7 are the entries offered Send fax below, so calling items are hidden
			// for them. In the demo or free build, Skype is shown even when the app is not
			// installed.
			optionsMenu.getMenu().findItem(R.id.menuSkype).setVisible(
					(Tools.isNotEmpty(entry.getPhonenumber()) && entry.getType() != 6 && entry.getType() != 7)
							&& (Tools.isDemo(context) || ! Tools.isFull() || Tools.applicationInstalled(context, "com.skype.raider")));
			optionsMenu.getMenu().findItem(R.id.menuAnonymous).setVisible(
					Tools.isNotEmpty(entry.getPhonenumber()) && entry.getType() != 6 && entry.getType() != 7);
			optionsMenu.getMenu().findItem(R.id.menuCallthroughAnonymous).setVisible(
					IntegrationHelper.callthroughEnabled(context, entry.getBoxId()));
			optionsMenu.getMenu().findItem(R.id.menuDialHelperAnonymous).setVisible(
					BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "05.50"));
			optionsMenu.getMenu().findItem(R.id.menuSendFax).setVisible(
					Tools.isNotEmpty(entry.getPhonenumber()) && (entry.getType() == 6 || entry.getType() == 7));
			optionsMenu.getMenu().findItem(R.id.menuSendMessage).setVisible(Tools.isNotEmpty(entry.getPhonenumber()));
			// In the free build this item is shown even when the setting is off. It is always
			// hidden without an internet connection.
			optionsMenu.getMenu().findItem(R.id.menuReverselookup).setVisible(Tools.isNotEmpty(entry.getPhonenumber())
					&& (Settings.getPreference(context, "reverselookup", false) || !Tools.isFull())
					&& NetworkUtils.isInternetConnected(context));
			// A box id of -1 hides the items that need a box.
			optionsMenu.getMenu().findItem(R.id.menuRefreshName).setVisible(Tools.isNotEmpty(entry.getPhonenumber()) && boxId != -1);
			optionsMenu.getMenu().findItem(R.id.menuOnlineSearch).setVisible(Tools.isNotEmpty(entry.getPhonenumber()) && boxId != -1);
			optionsMenu.getMenu().findItem(R.id.menuContact).setVisible(Tools.isNotEmpty(entry.getPhonenumber()));
			optionsMenu.getMenu().findItem(R.id.menuPhonebook).setVisible(Tools.isNotEmpty(entry.getPhonenumber()));
			optionsMenu.getMenu().findItem(R.id.menuAddBlacklist).setVisible(Tools.isNotEmpty(entry.getPhonenumber()) && !blackListed);
			optionsMenu.getMenu().findItem(R.id.menuRemoveBlacklist).setVisible(Tools.isNotEmpty(entry.getPhonenumber()) && blackListed);
			optionsMenu.getMenu().findItem(R.id.menuHide).setVisible(true);
			optionsMenu.getMenu().findItem(R.id.menuShare).setVisible(true);
			optionsMenu.getMenu().findItem(R.id.menuShareContact).setVisible(Tools.isNotEmpty(entry.getPhonenumber()));
			optionsMenu.getMenu().findItem(R.id.menuCopyName).setVisible(
					Tools.isNotEmpty(entry.getName()) && !entry.getName().equals(getString(R.string.unknownCaller)));
			optionsMenu.getMenu().findItem(R.id.menuCopyPhonenumber).setVisible(Tools.isNotEmpty(entry.getPhonenumber()));

			optionsMenu.setOnMenuItemClickListener(item -> {
				// Items marked as pro only show the pro dialog
				if (item.getTitle().toString().endsWith(getString(R.string.proSuffixSuperScripted))) {
					Main.dialogOnlyPro(context, item.getTitle());
					return true;
				}
				int itemId = item.getItemId();
				// As in onActionClick, the first checks are separate ifs and the rest is one
				// else-if chain over distinct ids.
				if (itemId == R.id.menuSkype) {
					dialogDial(context, boxId, entry, IntegrationHelper.DIAL_MODE_SKYPE, false);
				}
				if (itemId == R.id.menuCallAnonymous) {
					entry.setAnonymous(true);
					dialogDial(context, boxId, entry, IntegrationHelper.DIAL_MODE_PHONE, false);
				}
				if (itemId == R.id.menuCallthroughAnonymous) {
					entry.setAnonymous(true);
					dialogDial(context, boxId, entry, IntegrationHelper.DIAL_MODE_CALLTHROUGH, false);
				}
				if (itemId == R.id.menuDialHelperAnonymous) {
					entry.setAnonymous(true);
					dialogDial(context, boxId, entry, IntegrationHelper.DIAL_MODE_DIAL_HELPER, false);
				} else if (itemId == R.id.menuComment) {
					dialogComment(entry);
				} else if (itemId == R.id.menuSendFax) {
					Intent intent = new Intent(context, SendFax.class);
					intent.putExtra("boxid", entry.getBoxId());
					intent.putExtra("faxreceiver", entry.getName());
					intent.putExtra("faxnumber", entry.getPhonenumber());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else if (itemId == R.id.menuSendMessage) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + entry.getPhonenumber()));
						context.startActivity(intent);
					} catch (Exception e) {
						Tools.dialogError(context, "CallsList.onActionClick.sendMessage", R.string.sendMessage,
								e.getMessage(), Tools.stackTraceToString(e));
					}
				} else if (itemId == R.id.menuReverselookup) {
					reverseLookup(boxId, entry);
				} else if (itemId == R.id.menuRefreshName) {
					List<Long> idList = new ArrayList<>();
					idList.add(entry.getId());
					refreshName(boxId, idList);
				} else if (itemId == R.id.menuOnlineSearch) {
					onlineSearch(entry, convertView);
				} else if (itemId == R.id.menuContact) {
					addContact(entry);
				} else if (itemId == R.id.menuPhonebook) {
					addPhonebook(entry);
				} else if (itemId == R.id.menuCalendar) {
					addToCalendar(entry);
				} else if (itemId == R.id.menuAddBlacklist) {
					// The number is stored with the country and area code, the same ones passed to
					// containsPhonenumber and remove.
					String blacklistNumber = CallsListEntry.getExtendedPhonenumber(entry.getPhonenumber(),
							countryCode, areaCode);
					blacklist.add(new Contact(entry.getName(), blacklistNumber));
					Settings.setPreference(context, boxId, "notificationblacklist", blacklist.toXml());
					String caller = Tools.isNotEmpty(entry.getName()) ? entry.getName() : entry.getPhonenumber();
					Toast.makeText(context, getString(R.string.addedToBlacklist, caller), Toast.LENGTH_LONG).show();
				} else if (itemId == R.id.menuRemoveBlacklist) {
					blacklist.remove(entry.getPhonenumber(), countryCode, areaCode);
					Settings.setPreference(context, boxId, "notificationblacklist", blacklist.toXml());
					String caller = Tools.isNotEmpty(entry.getName()) ? entry.getName() : entry.getPhonenumber();
					Toast.makeText(context, getString(R.string.removedFromBlacklist, caller), Toast.LENGTH_LONG).show();
				} else if (itemId == R.id.menuHide) {
					// An entry without a number cannot be hidden on its own. Instead, all unknown
					// callers of that box are hidden, and the cursor is reloaded so the change
					// shows.
					if (Tools.isEmpty(entry.getPhonenumber())) {
						Settings.setPreference(context, entry.getBoxId(), "hideUnknownCallers", true);
						refreshCursor();
					} else {
						dialogHiddenContacts(entry.getBoxId(), entry);
					}
				} else if (itemId == R.id.menuShare) {
					String path = entry.getPath();
					String localPath = entry.getLocalPath();
					// For a type 5 entry, or a type 6 or 7 entry, with a remote path and no local
					// file, the file is fetched first with mode 1. All other cases share at once.
					if (entry.getType() == 5) {
						if (!Tools.isEmpty(path) && (!Tools.isNotEmpty(localPath) || !new File(localPath).exists())) {
							downloadMessage(entry, 1);
						} else {
							share(entry);
						}
					} else if (entry.getType() != 6 && entry.getType() != 7) {
						share(entry);
					} else if (!Tools.isEmpty(path) && (!Tools.isNotEmpty(localPath) || !new File(localPath).exists())) {
						openFax(entry, 1);
					} else {
						share(entry);
					}
				} else if (itemId == R.id.menuShareContact) {
					shareContact(entry);
				} else if (itemId == R.id.menuCopyName) {
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.name), entry.getName()));
					Toast.makeText(context, R.string.nameCopied, Toast.LENGTH_LONG).show();
				} else if (itemId == R.id.menuCopyPhonenumber) {
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.phonenumber),
							entry.getExtendedPhonenumber(countryCode, areaCode)));
					Toast.makeText(context, R.string.phonenumberCopied, Toast.LENGTH_LONG).show();
				}
				return true;
			});
			optionsMenu.show();
		}
	}

	private void dialogInAppVoiceMessageToText() {
		// The stored trial count is capped at 3 before it is passed on, and it defaults to 3. For
		// example, a stored 5 is sent as 3.
		int freeTrials = Settings.getPreference(context, "freeTrials_sku", 3);
		if(freeTrials > 3) {
			freeTrials = 3;
		}
		Log.d("CallsList.dialogInAppVoiceMessageToText: freeTrials = " + freeTrials);
		final Intent intent = new Intent(context, InApp.class)
				.putExtra("action", "buy")
				.putExtra("sku", "voice_messages_to_text")
				.putExtra("title", getString(R.string.voiceMessagesToTextTitle))
				.putExtra("message", getString(R.string.voiceMessagesToTextMessage))
				.putExtra("subMessage", getString(R.string.voiceMessagesToTextSubMessage))
				.putExtra("freeTrials", freeTrials);

		// The entry is converted only when the result is OK and carries data. The remaining trial
		// count returned by the purchase screen then replaces the stored one, and it becomes 0 if
		// that extra is absent.
		activityResultHelper.launch(intent, result -> {
			if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
				Log.d("CallsList.dialogInAppVoiceMessageToText.onActivityResult: selectedEntry = " + selectedEntry);
				if (selectedEntry != null) {
					convertVoiceMessageToText(selectedEntry);
				}

				if(intent.hasExtra("freeTrials")) {
					int newFreeTrials = result.getData().getIntExtra("freeTrials", 0);
					Log.d("CallsList.dialogInAppVoiceMessageToText.onActivityResult: newFreeTrials = " + newFreeTrials);
					Settings.setPreference(context, "freeTrials_sku", newFreeTrials);
				}
			}
		});
	}

	/**
	 * Static chooser for how to dial an entry. Call through appears only when it is enabled for
	 * the box. Dial helper appears only from box subversion 05.00 on, while the anonymous dial
	 * helper in the overflow menu needs 05.50.
	 */
	public static void dialogDial(final Context context, final CallsListEntry entry) {
		Log.d("CallsList.dialogDial: entry = " + entry);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(entry.getNameOrPhonenumber(context));
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
		alert.setAdapter(arrayAdapter, (dialog, which) -> {
			Log.d("CallsList.dialogDial.onClick: which = " + which);
			// Options are matched by their label text, not by position, because the list length
			// depends on which options were added. The labels must therefore stay distinct.
			if (arrayAdapter.getItem(which).equals(context.getString(R.string.normalCall))) {
				dialogDial(context, entry.getBoxId(), entry, IntegrationHelper.DIAL_MODE_PHONE, false);
			}
			if (arrayAdapter.getItem(which).equals(context.getString(R.string.callthrough))) {
				dialogDial(context, entry.getBoxId(), entry, IntegrationHelper.DIAL_MODE_CALLTHROUGH, false);
			}
			if (arrayAdapter.getItem(which).equals(context.getString(R.string.dialHelper))) {
				dialogDial(context, entry.getBoxId(), entry, IntegrationHelper.DIAL_MODE_DIAL_HELPER, false);
			}
			if (arrayAdapter.getItem(which)
					.equals(context.getString(R.string.copy))) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				// This copies the number as stored. The overflow menu copy adds the country and
				// area code instead.
				ClipData clip = ClipData.newPlainText(context.getString(R.string.phonenumber), entry.getPhonenumber());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(context, R.string.phonenumberCopied, Toast.LENGTH_LONG).show();
			}
		});
		arrayAdapter.add(context.getString(R.string.normalCall));
		if (IntegrationHelper.callthroughEnabled(context, entry.getBoxId())) {
			arrayAdapter.add(context.getString(R.string.callthrough));
		}
		if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "05.00")) {
			arrayAdapter.add(context.getString(R.string.dialHelper));
		}
		arrayAdapter.add(context.getString(R.string.copy));
		alert.show();
	}

}
