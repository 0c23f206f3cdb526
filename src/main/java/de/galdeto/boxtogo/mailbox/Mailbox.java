/*
 * Shows the mailbox entries stored for one box, or for all boxes when boxId is -1, and lets the
 * user toggle, configure, clear, play back or attach event notifications to them. Rows come from
 * the misc content provider through a CursorLoader. Changes go through set(): on a background
 * thread it sends the entry to the box via Connection, then reads back the current state either by
 * SOAP or by parsing the returned page with the static parse methods. It posts a Bundle to a
 * Handler, which stores the result in MiscDatabase and refreshes the list and widgets. A manual
 * refresh hands the work to ConnectionService, and context-menu items are built in
 * onCreateContextMenu and dispatched by item ID in onContextItemSelected.
 */
package de.galdeto.boxtogo.mailbox;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.MiscContentProvider;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventNotifierActivity;
import de.galdeto.boxtogo.integration.IntegrationHelper;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProvider;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mailbox extends BoxToGoListFragment
{
	/**
	 * Action string returned by getUpdateReceiverAction, so broadcasts carrying it are the ones
	 * this fragment's update receiver reacts to.
	 */
	public static final String	INTENT_UPDATE					= "de.galdeto.boxtogo.Mailbox.UPDATE";

	/**
	 * Item IDs are distinct offsets from Menu.NONE (0), so every case label in
	 * onContextItemSelected is unique; they are final with constant initializers, which is what
	 * lets the switch use them as case labels.
	 */
	private        final int	MENU_ACTIVATE					= Menu.NONE;
	private        final int	MENU_DEACTIVATE					= Menu.NONE + 1;
	private        final int	MENU_PLAYBACK					= Menu.NONE + 2;
	private        final int	MENU_MODE						= Menu.NONE + 4;
	private        final int	MENU_RING_COUNT					= Menu.NONE + 5;
	private        final int	MENU_RECORD_LENGTH				= Menu.NONE + 6;
	private        final int	MENU_CLEAR_ALL_MESSAGES			= Menu.NONE + 7;
	private        final int	MENU_NOTIFY_EVENTS				= Menu.NONE + 8;

	/**
	 * Every item added in onCreateContextMenu carries this group, and onContextItemSelected only
	 * handles items of this group; group and item IDs are separate, so sharing a value with
	 * MENU_PLAYBACK does no harm.
	 */
	private        final int	CONTEXT_GROUP_ID				= Menu.NONE + 2;

	/**
	 * Key for events
	 */
	public static final String KEY_EVENT_NEW         = "mailbox_event_new";
	/**
	 * These strings become the keys of the Event objects built in eventNotifier, so changing one
	 * changes the key handed to EventNotifierActivity.
	 */
	public static final String KEY_EVENT_REMOVED     = "mailbox_event_removed";
	public static final String KEY_EVENT_SWITCHED    = "mailbox_event_switched";
	public static final String KEY_EVENT_ACTIVATED   = "mailbox_event_activated";
	public static final String KEY_EVENT_DEACTIVATED = "mailbox_event_deactivated";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Mailbox.OnCreate: boxId = " + boxId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Outside the full version the button shows the pro-badged add icon, and
		// onFloatingActionButtonClicked then only shows the pro dialog.
		if (!Tools.isFull())
		{
			getFloatingActionButton().setImageResource(R.drawable.ic_fab_add_pro);
		}

		setFloatingActionButtonAvailable(true);

		getFloatingActionButton().setContentDescription(getString(R.string.add));

		return view;
	}

	@Override
	public ToolbarCursorAdapter createAdapter()
	{
		// Created with a null cursor; rows are supplied from the loader built in onCreateLoader.
		return new MailboxAdapter(context, null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// With boxId -1 the selection is just "type=?", covering all boxes; for boxId 3 it becomes
		// "boxid=3 AND type=?". The single argument binds type to 1, and rows are sorted by boxid.
		String where = boxId == - 1 ? "" : "boxid=" + boxId + " AND ";
		return new CursorLoader(
				context,
				MiscContentProvider.MiscColumns.CONTENT_URI,
				null,
				where + "type=?",
				new String[]{String.valueOf(1)},
				"boxid");
	}

	/**
	 * parse all mailboxes
	 *
	 * @param boxId      the id of the box
	 * @param pageString string to parse
	 */
	public static MailboxArray parse(int boxId, String pageString)
	{
		Log.d("Mailbox.parse (all)");

		// The result is never null; null or empty input, or no match in either format, yields an
		// empty array.
		MailboxArray mailboxArray = new MailboxArray();

		if (!(pageString == null || pageString.length() == 0))
		{
			// First page format: a hidden Active input followed by the next hidden Name input.
			// DOTALL lets .*? cross line breaks, and the lazy match pairs each Active with the
			// nearest following Name. Group 1 is the index, 2 the flag, 4 the name.
			String patternString = "<input type=\"hidden\" name=\"tam:settings/TAM([0-4]+)/Active\" value=\"([0|1])\".*?<input type=\"hidden\" name=\"tam:settings/TAM([0-4]+)/Name\" value=\"(.*?)\"";

			Log.d("Mailbox.parse patternString = " + patternString);

			Matcher m = Pattern.compile(patternString, Pattern.DOTALL).matcher(pageString);

			while (m.find() && m.groupCount() == 4)
			{
				// Matches with an empty name are skipped; this branch fills only id, active flag
				// and name.
				if (m.group(4) != null && m.group(4).length() > 0)
				{
					MailboxEntry mailboxEntry = new MailboxEntry();
					mailboxEntry.setId(Integer.parseInt(m.group(1)));
					mailboxEntry.setActive(m.group(2).equals("1"));
					mailboxEntry.setName(Tools.unescapeHtml(m.group(4)));

					mailboxArray.add(mailboxEntry);
					Log.d("Mailbox.parse: found " + mailboxEntry);
				}
			}

			// The second format is tried only when the first produced nothing, so a page matching
			// both is read by the first pattern alone.
			if (mailboxArray.isEmpty())
			{
				patternString = "\\[([0-9]+)\\] = \\{\\s+\\[\"Active\"\\] = \"([0|1])\".*?\\}";

				Log.d("Mailbox.parse: patternString = " + patternString);

				m = Pattern.compile(patternString, Pattern.DOTALL).matcher(pageString);

				while (m.find() && m.groupCount() == 2)
				{
					// Group 0 is the whole bracketed block, and each field is then looked up
					// inside that block only, so fields of neighbouring blocks cannot mix.
					String input = m.group(0);

					Log.d("Mailbox.parse: found: " + input);

					String display      = Tools.match(input, "\\[\"Display\"\\] = \"(.*?)\"");
					String mode         = Tools.match(input, "\\[\"Mode\"\\] = \"(.*?)\"");
					String name         = Tools.match(input, "\\[\"Name\"\\] = \"(.*?)\"");
					String pin          = Tools.match(input, "\\[\"PIN\"\\] = \"(.*?)\"");
					String recordLength = Tools.match(input, "\\[\"RecordLength\"\\] = \"(.*?)\"");
					String ringCount    = Tools.match(input, "\\[\"RingCount\"\\] = \"(.*?)\"");
					String _node        = Tools.match(input, "\\[\"_node\"\\] = \"TAM([0-9]+)\"");

					Log.d("Mailbox.parse: node = " + _node);

					// An entry is kept only when node, mode, record length and ring count are
					// numeric and Display is exactly "1"; name and PIN may be missing. For a block
					// with ["_node"] = "TAM2" and ["Display"] = "1", the id becomes 2, taken from
					// _node rather than from the bracket index.
					if (Tools.isNumeric(_node) && Tools.isNumeric(mode) && Tools.isNumeric(recordLength) && Tools.isNumeric(ringCount) && display != null &&
						display.equals("1"))
					{
						MailboxEntry mailboxEntry = new MailboxEntry();

						mailboxEntry.setBoxId(boxId);
						mailboxEntry.setId(Integer.parseInt(_node));
						mailboxEntry.setActive(m.group(2).equals("1"));
						mailboxEntry.setMode(Integer.parseInt(mode));
						mailboxEntry.setName(Tools.unescapeHtml(name));
						mailboxEntry.setPin(pin);
						mailboxEntry.setRecordLength(Integer.parseInt(recordLength));
						mailboxEntry.setRingCount(Integer.parseInt(ringCount));

						Log.d("Mailbox.parse: entry = " + mailboxEntry);

						mailboxArray.add(mailboxEntry);
					}
				}
			}
		}

		return mailboxArray;
	}

	/**
	 * Fills the given entry in place. It returns false only for a null or empty page and true
	 * otherwise, even when nothing matched and the entry is unchanged.
	 */
	public static boolean parse(String pageString, MailboxEntry mailboxEntry)
	{
		Log.d("Mailbox.parse: id = " + mailboxEntry.getId() + ", name = " + mailboxEntry.getName());

		MailboxArray mailboxArray = new MailboxArray();

		if (pageString == null || pageString.length() == 0)
			return false;

		// The six hidden inputs must appear in exactly this order. The PIN must be four digits and
		// the mode 0 or 1, otherwise the whole pattern fails to match. The later TAM[0-4] parts
		// are not tied to the index captured first.
		String patternString = "<input type=\"hidden\" name=\"tam:settings/TAM([0-4])/Active\" value=\"([0|1])\".*?" +
							   "<input type=\"hidden\" name=\"tam:settings/TAM[0-4]/Mode\" value=\"([0|1])\".*?" +
							   "<input type=\"hidden\" name=\"tam:settings/TAM[0-4]/RingCount\" value=\"([0-9]+)\".*?" +
							   "<input type=\"hidden\" name=\"tam:settings/TAM[0-4]/RecordLength\" value=\"([0-9]+)\".*?" +
							   "<input type=\"hidden\" name=\"tam:settings/TAM[0-4]/PIN\" value=\"([0-9]{4})\".*?" +
							   "<input type=\"hidden\" name=\"tam:settings/TAM[0-4]/Name\" value=\"(.*?)\"";

		Log.d("Mailbox.parse patternString = " + patternString);

		Matcher m = Pattern.compile(patternString, Pattern.DOTALL).matcher(pageString);

		// When several blocks match, each overwrites the same entry, so the last match with a
		// non-empty name wins.
		while (m.find() && m.groupCount() == 7)
		{
			if (m.group(7) != null && m.group(7).length() > 0)
			{
				mailboxEntry.setId(Integer.parseInt(m.group(1)));
				mailboxEntry.setActive(m.group(2).equals("1"));
				mailboxEntry.setMode(Integer.parseInt(m.group(3)));
				mailboxEntry.setRingCount(Integer.parseInt(m.group(4)));
				mailboxEntry.setRecordLength(Integer.parseInt(m.group(5)));
				mailboxEntry.setPin(m.group(6));
				mailboxEntry.setName(Tools.unescapeHtml(m.group(7)));

				mailboxArray.add(mailboxEntry);
				Log.d("Mailbox.parse: found " + mailboxEntry);
			}
		}

		return true;
	}

	/**
	 * switch mailbox to negative state
	 *
	 * @param mailboxEntry
	 */
	private void switchMailbox(MailboxEntry mailboxEntry)
	{
		// Only the local copy is flipped; the stored row changes once set()'s handler writes back
		// the state the box returned.
		mailboxEntry.setActive(!mailboxEntry.isActive());
		set(mailboxEntry);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long arg)
	{
		// The cursor must be positioned before the entry is built from it, because MailboxEntry
		// reads the current row.
		getCursor().moveToPosition(position);
		MailboxEntry mailboxEntry = new MailboxEntry(getCursor());

		Log.d("Mailbox.onListItemClick: entry = " + mailboxEntry);

		super.onListItemClick(l, v, position, arg);

		// While a refresh is running, the tap is ignored after the superclass has handled it.
		if (isRefreshAnimationActive())
			return;

		// In the full version, when the box supports a message list, a tap opens the messages;
		// otherwise a tap toggles the mailbox.
		if (Tools.isFull() && BoxSupport.isMailboxMessageListSupported(context, mailboxEntry.getBoxId()))
			voiceMessages(mailboxEntry);
		else
			switchMailbox(mailboxEntry);
	}

	/**
	 * show messages
	 *
	 * @param mailboxEntry
	 */
	private void voiceMessages(MailboxEntry mailboxEntry)
	{
		Log.d("Mailbox.voiceMessages: entry = " + mailboxEntry);

		Intent intent = new Intent(context, VoiceMessagesActivity.class);
		// The activity receives the box id, the mailbox id and the name under the keys "boxid",
		// "id" and "title".
		intent.putExtra("boxid", mailboxEntry.getBoxId());
		intent.putExtra("id", mailboxEntry.getId());
		intent.putExtra("title", mailboxEntry.getName());

		startActivity(intent);
	}

	@Override
	public void onActionClick(View view)
	{
		// Relies on the action view's tag holding the row's MailboxEntry.
		MailboxEntry mailboxEntry = (MailboxEntry)view.getTag();

		Log.d("Mailbox.onActionClick: view = " + view + ", entry = " + mailboxEntry);

		super.onActionClick(view);

		switchMailbox(mailboxEntry);
	}

	private void clearAllMessages(final MailboxEntry mailboxEntry)
	{
		Log.d("Mailbox.clearAllMessages: entry = " + mailboxEntry);

		// Bound to the main looper, so the toast and dialogs run on the UI thread. A non-empty
		// result means success; an empty result with no error message still shows the generic
		// error.
		final Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message message)
			{
				stopRefreshAnimation();

				Bundle data        = message.getData();
				String result      = data.getString("data");
				String errorString = data.getString("errormessage");
				String stackTrace  = data.getString("stacktrace");

				if (Tools.isNotEmpty(errorString))
				{
					Tools.dialogError(context, "Mailbox.clearAllMessages", R.string.clearallmessageserror, errorString, stackTrace);
				}
				else if (Tools.isNotEmpty(result))
				{
					Toast.makeText(context, R.string.clearallmessagesok, Toast.LENGTH_LONG).show();
				}
				else
				{
					Tools.dialogError(context, "Mailbox.clearAllMessages", R.string.clearallmessageserror, "");
				}
			}
		};

		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					Connection connection = Connection.connectionHelper(context, mailboxEntry.getBoxId(), R.string.mailbox);

					String result = connection.clearAllMessages(mailboxEntry);

					// The result is posted before the local cleanup, so the toast can show while
					// files are still being deleted. If the cleanup throws, the catch posts a
					// second message, this time with the error.
					Tools.sendMessage(handler, "data", result);

					CallsListDatabase callsListDatabase = CallsListDatabase.getInstance();

					// type 5: voice messages
					for (CallsListEntry callsListEntry : callsListDatabase.loadByType(
							context.getContentResolver(), mailboxEntry.getBoxId(), new int[]{5}))
					{
						// For each stored row, the downloaded file is deleted and path, local
						// path, media length and refreshed flag are reset. Only rows that had a
						// path are written back.
						String localPath = callsListEntry.getLocalPath();

						if (Tools.isNotEmpty(localPath))
							new File(localPath).delete();

						if (Tools.isNotEmpty(localPath) || Tools.isNotEmpty(callsListEntry.getPath()))
						{
							callsListEntry.setPath("");
							callsListEntry.setLocalPath("");
							callsListEntry.setMediaLength(0);
							callsListEntry.setPathRefreshed(false);

							callsListDatabase.update(context.getContentResolver(), callsListEntry);
						}
					}
				}
				catch (Exception e)
				{
					Log.w("CallsList.clearAllMessages", e);
					Tools.sendMessage(handler, e);
				}
			}
		};
		thread.start();
	}

	/**
	 * set mailbox
	 *
	 * @param mailboxEntry the new entry
	 */
	private void set(final MailboxEntry mailboxEntry)
	{
		// Captured as final so the worker thread can use it; the handler reads the same value back
		// from the Bundle.
		final int boxId = mailboxEntry.getBoxId();

		Log.d("Mailbox.set: entry = " + mailboxEntry);

		// Started here and stopped in the handler below, whatever the outcome.
		startRefreshAnimation();

		final Handler handler = new Handler()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message message)
			{
				// Results that arrive after the activity is gone or finishing are dropped, so no
				// dialog is shown on a dead activity.
				if (getActivity() != null && ! getActivity().isFinishing())
				{
					Bundle       data         = message.getData();
					MailboxArray mailboxArray = (MailboxArray)data.getSerializable("data");
					String       errorString  = data.getString("errormessage");
					String       stackTrace   = data.getString("stacktrace");
					int          boxId        = data.getInt("boxid");

					Log.d("Mailbox.set.Handler: boxId = " + boxId + ", errorMessage =" + errorString + ", mailboxArray = " + mailboxArray);

					stopRefreshAnimation();

					// A non-empty array counts as success even if an error text is present. It
					// replaces the stored mailboxes of this box, then the list and all widgets are
					// refreshed.
					if (mailboxArray != null && mailboxArray.size() > 0)
					{
						Log.d("Mailbox.set.Handler: mailboxArray = " + mailboxArray);

						MiscDatabase.getInstance().updateMailbox(context.getContentResolver(), boxId, mailboxArray);
						updateView();

						WidgetProvider.updateAll(context, 1);
					}
					else if (errorString != null && errorString.length() > 0)
					{
						errorString = getString(R.string.mailboxseterror) + "\n\n" + errorString;

						Tools.dialogError(context, "Mailbox.set", R.string.refresh, errorString, stackTrace);
					}
					else
					{
						Tools.dialogError(context, "Mailbox.set", R.string.refresh, R.string.mailboxseterror);
					}
				}
			}
		};

		Thread thread = new Thread()
		{
			public void run()
			{
				// "boxid" is put into the bundle before anything can fail, so the handler always
				// knows which box the reply belongs to.
				Message message = new Message();
				Bundle  bundle  = new Bundle();

				bundle.putInt("boxid", boxId);

				try
				{
					Connection connection = Connection.connectionHelper(context, boxId, R.string.mailbox);
					InputStream is = connection.setMailbox(mailboxEntry);

					// For boxes where has0635ButNot7360 holds, the response stream is closed
					// unread and the state is fetched again via SOAP.
					if (BoxInfo.has0635ButNot7360(context, boxId))
					{
						if (is != null)
							is.close();

						MailboxArray mailboxArray = connection.refreshMailboxSoap(boxId);
						bundle.putSerializable("data", mailboxArray);
					}
					else
					{
						String pageString = Tools.convertStreamToString(context, is, "UTF-8");

						// With the "logs" preference on, the raw page is written to the SD card
						// before it is parsed.
						if (Settings.getPreference(context, "logs", false))
							Tools.writeStringToSD(context, boxId, R.string.debugmailboxfilename, pageString);

						MailboxArray mailboxArray = parse(boxId, pageString);

						// An empty parse result leaves "data" unset, which makes the handler show
						// the generic error.
						if (mailboxArray.size() > 0)
						{
							// Below sub-version "05.27", each parsed entry is completed by one
							// more webcm request per entry. Its page is parsed into that same
							// entry object, so the array is already filled when it is serialized.
							// The boolean result of parse is not checked.
							if (! BoxInfo.hasMinSubVersion(context, boxId, "05.27"))
							{
								String getPage = "../html/de/menus/menu2.html";
								// This loop variable shadows the mailboxEntry parameter of set()
								// inside the thread.
								for (MailboxEntry mailboxEntry : mailboxArray)
								{
									Map<String, String> post = new HashMap<>();
									post.put("getpage", getPage);
									post.put("var:pagename", "fon1tam");
									post.put("var:menu", "fon");
									post.put("var:DeviceType", "Tam");
									post.put("var:TechType", "INTERN");
									post.put("var:TamNr", mailboxEntry.getId() + "");

									InputStream istream = connection.postWithSid("/cgi-bin/webcm", post);
									pageString = Tools.convertStreamToString(context, istream, "UTF-8");

									parse(pageString, mailboxEntry);
								}
							}

							bundle.putSerializable("data", mailboxArray);
						}
					}
				}
				catch (Exception e)
				{
					// Any failure is reported as message plus stack trace with no "data", so the
					// handler takes an error branch.
					Log.w("Mailbox.set", e);
					bundle.putString("errormessage", e.getMessage());
					bundle.putString("stacktrace", Tools.stackTraceToString(e));
				}

				message.setData(bundle);
				handler.sendMessage(message);
			}
		};
		thread.start();
	}

	@Override
	public void refresh(int boxId)
	{
		Log.d("Mailbox.refresh: boxId = " + boxId);

		startRefreshAnimation();

		// The service does the actual fetch; "manual" marks the request as user-triggered.
		Intent intent = new Intent(context, ConnectionService.class);
		intent.putExtra("action", "mailbox");
		intent.putExtra("boxid", boxId);
		intent.putExtra("manual", true);

		Main.startService(context, intent);
	}

	@Override
	public List<String> getPrintData(Cursor cursor)
	{
		// Name and an on/off label are appended after the columns supplied by the superclass.
		List<String> data = super.getPrintData(cursor);

		MailboxEntry mailboxEntry = new MailboxEntry(cursor);

		data.add(mailboxEntry.getName());
		data.add(getString(mailboxEntry.isActive() ? R.string.on : R.string.off));

		return data;
	}

	@Override
	public String getExportData(Cursor cursor, int position)
	{
		MailboxEntry mailboxEntry = new MailboxEntry(cursor);

		return mailboxEntry.toXml();
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.mailbox);
	}

	@Override
	protected String getUpdateReceiverAction()
	{
		return INTENT_UPDATE;
	}

	@Override
	public String getTab()
	{
		// The same tab key is put into the intent built in eventNotifier.
		return "mailbox";
	}

	@Override
	public boolean onFloatingActionButtonClicked(int boxId)
	{
		// The FAB is always reported as handled. In the full version the superclass decides
		// whether the add dialog opens; the box version picks the page: from "06.60" "tam", from
		// "05.27" the Lua device list, otherwise the "fon#fondevices" anchor.
		if (Tools.isFull())
		{
			if (super.onFloatingActionButtonClicked(boxId))
			{
				String urlPage;
				if (BoxInfo.hasMinSubVersion(context, boxId, "06.60"))
					urlPage = "tam";
				else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27"))
					urlPage = "/fon_devices/fondevices_list.lua";
				else
					urlPage = "fon#fondevices";

				Main.dialogUserinterface(context, boxId, getTitle(), getString(R.string.add), urlPage);
			}
		}
		else
		{
			Main.dialogOnlyPro(context, R.string.add);
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		Log.d("Mailbox.onCreateContextMenu");

		// No menu is built while a refresh is running, so no action can start a second request.
		if (isRefreshAnimationActive())
			return;

		try
		{
			// If menuInfo is not an adapter info, the cast throws and the catch below leaves the
			// menu empty.
			AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

			Cursor cursor = getCursor();
			cursor.moveToPosition(adapterContextMenuInfo.position);

			final MailboxEntry mailboxEntry = new MailboxEntry(cursor);

			Log.d("Mailbox.onCreateContextMenu: entry = " + mailboxEntry);

			String name = mailboxEntry.getName();

			if (name.length() > 0)
				menu.setHeaderTitle(name);

			int group = CONTEXT_GROUP_ID;
			int order = Menu.NONE;
			// order is incremented after each add, so items appear in the order they are added. An
			// active mailbox gets MENU_ACTIVATE with the "deactivate" label and an inactive one
			// gets MENU_DEACTIVATE; both IDs lead to the same toggle.
			if (mailboxEntry.isActive())
				menu.add(group, MENU_ACTIVATE, order++, R.string.deactivate);
			else
				menu.add(group, MENU_DEACTIVATE, order++, R.string.activate);

			// Playback is offered only in the full version, for active mailboxes, and not where
			// has0635ButNot7360 holds.
			if (Tools.isFull() && mailboxEntry.isActive() && ! BoxInfo.has0635ButNot7360(context, mailboxEntry.getBoxId()))
				menu.add(group, MENU_PLAYBACK, order++, R.string.playback);

			if (Tools.isFull())
			{
				// Clearing all messages requires at least sub-version "05.29" with build "23841".
				if (BoxInfo.hasMinSubVersion(context, mailboxEntry.getBoxId(), "05.29", "23841"))
					menu.add(group, MENU_CLEAR_ALL_MESSAGES, order++, R.string.clearAllMessages);

				// Mode, ring count and record length are offered only below "05.51" with build
				// "25074"; newer boxes do not get these items.
				if (! BoxInfo.hasMinSubVersion(context, mailboxEntry.getBoxId(), "05.51", "25074"))
				{
					menu.add(group, MENU_MODE, order++, R.string.mailboxMode);
					menu.add(group, MENU_RING_COUNT, order++, R.string.mailboxRingCount);
					menu.add(group, MENU_RECORD_LENGTH, order++, R.string.mailboxRecordLength);
				}

				menu.add(group, MENU_NOTIFY_EVENTS, order++, R.string.notifyEvents);
			}
		}
		catch (ClassCastException e)
		{
		}
	}

	private void playback(final MailboxEntry mailboxEntry)
	{
		CallsListEntry entry = new CallsListEntry();
		entry.setName(mailboxEntry.getName());

		Log.d("Mailbox.playback: id = " + mailboxEntry.getId() + ", entry = " + mailboxEntry);

		int    boxId = mailboxEntry.getBoxId();
		String pin   = mailboxEntry.getPin();

		// Requires an active mailbox, callthrough enabled for the box, and a four-character PIN
		// other than "0000"; otherwise an error dialog is shown.
		if (mailboxEntry.isActive() && IntegrationHelper.callthroughEnabled(context, boxId) && pin != null && pin.length() == 4 && ! pin.equals("0000"))
		{
			// Mailbox id 1 with PIN 4711 gives the number "**601*4711".
			entry.setPhonenumber("**60" + mailboxEntry.getId() + "*" + pin);

			CallsList.dialogDial(context, boxId, entry, IntegrationHelper.DIAL_MODE_CALLTHROUGH, false);
		}
		else
		{
			Tools.dialogError(context, "Mailbox.playback.pin", mailboxEntry.getName(), getString(R.string.mailboxPinError));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Log.d("Mailbox.onContextItemSelected");

		// Items of other groups pass straight to the superclass. For this group the entry is
		// rebuilt from the cursor at the chosen position, so it reflects the row as currently
		// stored.
		if (item.getGroupId() == CONTEXT_GROUP_ID)
		{
			AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

			Cursor cursor = getCursor();
			cursor.moveToPosition(adapterContextMenuInfo.position);

			final MailboxEntry mailboxEntry = new MailboxEntry(cursor);

			Log.d("Mailbox.onContextItemSelected: ertry = " + mailboxEntry);

			switch (item.getItemId())
			{
				case MENU_ACTIVATE:
				case MENU_DEACTIVATE:
					switchMailbox(mailboxEntry);
					break;

				case MENU_CLEAR_ALL_MESSAGES:
					clearAllMessages(mailboxEntry);
					break;

				case MENU_MODE:
					Handler handler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							// A negative what is ignored. Otherwise the chosen value arrives under
							// "valueint", replaces that one field, and set() sends the whole entry
							// to the box.
							if (msg.what >= 0)
							{
								Bundle data = msg.getData();
								mailboxEntry.setMode(data.getInt("valueint"));
								set(mailboxEntry);
							}
						}
					};
					Tools.listDialogSingleChoice(context, R.string.mailboxMode, R.array.mailboxmodeentries, R.array.mailboxmodeentryvalues, String.valueOf(mailboxEntry.getMode()), handler);
					break;

				case MENU_RING_COUNT:
					handler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							if (msg.what >= 0)
							{
								Bundle data = msg.getData();
								mailboxEntry.setRingCount(data.getInt("valueint"));
								set(mailboxEntry);
							}
						}
					};
					Tools.listDialogSingleChoice(context, R.string.mailboxRingCount, R.array.mailboxringcountentries, R.array.mailboxringcountentryvalues, String.valueOf(mailboxEntry.getRingCount()), handler);
					break;

				case MENU_RECORD_LENGTH:
					handler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							if (msg.what >= 0)
							{
								Bundle data = msg.getData();
								mailboxEntry.setRecordLength(data.getInt("valueint"));
								set(mailboxEntry);
							}
						}
					};
					Tools.listDialogSingleChoice(context, R.string.mailboxRecordLength, R.array.mailboxrecordlengthentries, R.array.mailboxrecordlengthentryvalues, String.valueOf(mailboxEntry.getRecordLength()), handler);
					break;

				case MENU_PLAYBACK:
					playback(mailboxEntry);
					break;

				case MENU_NOTIFY_EVENTS:
					eventNotifier(mailboxEntry.getBoxId(), mailboxEntry);
					break;
			}
		}

		// The superclass is called even for items handled above, and its result is returned.
		return super.onContextItemSelected(item);
	}

	@Override
	public void eventNotifier(int boxId, Object object)
	{
		// A null object means the generic list: new and removed events plus the three state events
		// without phone numbers. With an entry, only the three state events are offered,
		// restricted to that entry's phone numbers.
		MailboxEntry   mailboxEntry = (MailboxEntry)object;

		Log.d("Diversion.eventNotifier");

		Intent         intent       = new Intent(context, EventNotifierActivity.class);

		intent.putExtra("tab", "mailbox");
		intent.putExtra("boxid", boxId);

		ArrayList<Event> events       = new ArrayList<>();

		// The name-to-id map of the stored mailboxes for this box is handed to the state events;
		// as a LinkedHashMap it keeps insertion order.
		LinkedHashMap devices = MiscDatabase.getInstance().queryMailbox(context.getContentResolver(), boxId).getNameIdMap();

		Log.d("Diversion.eventNotifier: devices = " + devices);

		if (mailboxEntry == null)
		{
			intent.putExtra("subTitle", context.getString(R.string.mailbox));

			events.add(new Event(boxId, 0, KEY_EVENT_NEW, context.getString(R.string.mailboxEventNew)));
			events.add(new Event(boxId, 0, KEY_EVENT_REMOVED, context.getString(R.string.mailboxEventRemoved)));
			events.add(new Event(boxId, 0, KEY_EVENT_SWITCHED, context.getString(R.string.mailboxEventSwitched), devices));
			events.add(new Event(boxId, 0, KEY_EVENT_ACTIVATED, context.getString(R.string.mailboxEventActivated), devices));
			events.add(new Event(boxId, 0, KEY_EVENT_DEACTIVATED, context.getString(R.string.mailboxEventDeactivated), devices));
		}
		else
		{
			String phonenumbers = mailboxEntry.getPhonenumbers();
			intent.putExtra("subTitle", mailboxEntry.getName());

			events.add(new Event(boxId, 0, KEY_EVENT_SWITCHED, context.getString(R.string.mailboxEventSwitched), devices, phonenumbers));
			events.add(new Event(boxId, 0, KEY_EVENT_ACTIVATED, context.getString(R.string.mailboxEventActivated), devices, phonenumbers));
			events.add(new Event(boxId, 0, KEY_EVENT_DEACTIVATED, context.getString(R.string.mailboxEventDeactivated), devices, phonenumbers));
		}

		intent.putParcelableArrayListExtra("data", events);
		context.startActivity(intent);
	}
}
