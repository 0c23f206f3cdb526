/*
 * Binds each row of a calls-list cursor to a list item, filling the photo, title, summary, voice
 * transcript, right-hand column and a toolbar of action buttons. Which buttons show depends on the
 * entry type and on whether the full edition is active. refresh() loads per-box country code, area
 * code and right-column settings into maps that bindView reads, so it must run before rows are
 * bound. When a contact is not cached, lookup resolves it on a background thread, caches it and
 * redraws from the main thread. updateIndex builds day sections for the section-index callbacks at
 * the end of the class.
 */
package de.galdeto.boxtogo.callslist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.integration.IntegrationHelper;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class maps the data to the views
 */
public class CallsListAdapter extends ToolbarCursorAdapter
{
	private final BoxToGo application;
	private final Context context;

	private final LayoutInflater inflater;
	/**
	 * Keyed by box id and rebuilt on every refresh; bindView calls get on the first two without a
	 * null check, so they must be filled before binding.
	 */
	private Map<Integer, String> countryCodeMap;
	private Map<Integer, String> areaCodeMap;
	/**
	 * Holds each box's right-column mode: 0, 1 or any other value, as interpreted at the end of
	 * bindView.
	 */
	private Map<Integer, Integer> rightColumnMap;

	/**
	 * Once set to true, listeners are no longer asked. Because the loop overwrites it, only the
	 * last listener's return value is kept.
	 */
	private boolean onLookupHandled = false;
	private final List<OnContactLookupListener> onContactLookupListeners;
	/**
	 * When this is -1, bindView adds the box name as an extra line in every row's right column.
	 */
	private int boxId;
	/**
	 * Maps box id to box name. Its keys drive the settings loop in refresh.
	 */
	private Map<Integer, String> boxMap;

	/**
	 * Receives an entry whose contact is not cached yet. Returning true stops listeners from being
	 * asked on later lookups.
	 */
	public static interface OnContactLookupListener
	{
		public boolean onLookup(CallsListEntry entry);
	}


	public CallsListAdapter(Context context, Cursor c)
	{
		super(context, c, false);
		this.context = context;
		// The application object holds the contact cache that bindView and lookup share.
		this.application = (BoxToGo) context.getApplicationContext();
		this.onContactLookupListeners = new ArrayList<OnContactLookupListener>();
		this.inflater = LayoutInflater.from(context);
	}


	public void addOnContactLookupListener(OnContactLookupListener onContactLookupListener)
	{
		onContactLookupListeners.add(onContactLookupListener);
	}


	public int getBoxId()
	{
		return boxId;
	}


	public void setBoxId(int boxId)
	{
		this.boxId = boxId;
	}


	@Override
	public void refresh()
	{
		// Re-reads the chosen box and the box list, then builds new maps so settings of boxes that
		// no longer exist are dropped.
		boxId = BoxChoose.getBoxId(context);
		boxMap = BoxChoose.getBoxMap(context);
		Log.d("CallsListAdapter.refresh: boxId = " + boxId);

		this.countryCodeMap = new HashMap<Integer, String>();
		this.areaCodeMap = new HashMap<Integer, String>();
		this.rightColumnMap = new HashMap<Integer, Integer>();
		// This loop variable shadows the boxId field, so the field set above is left untouched.
		for (int boxId : boxMap.keySet())
		{
			String box = Settings.getPreference(context, boxId, "countrycode", "");
			countryCodeMap.put(boxId, box);

			box = Settings.getPreference(context, boxId, "areacode", "");
			areaCodeMap.put(boxId, box);

			// The setting is stored as a string and parsed here, defaulting to "0". A non-numeric
			// value would throw NumberFormatException.
			int rightColumn = Integer.parseInt(Settings.getPreference(context, boxId, "rightcolumn", String.valueOf(0)));
			rightColumnMap.put(boxId, rightColumn);
		}
	}


	/**
	 * Looks up every subview once and routes clicks and long clicks to this adapter. The overflow
	 * button gets only a click listener. Icons go through Settings.drawableResId so they follow
	 * the theme.
	 */
	private ViewHolder createViewHolder(final View view)
	{
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.imageViewPhoto = (ImageView) view.findViewById(R.id.imagePhoto);
		viewHolder.imageViewOverlay = (ImageView) view.findViewById(R.id.imageOverlay);
		viewHolder.textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
		viewHolder.textViewSummary = (TextView) view.findViewById(R.id.textViewSummary);
		viewHolder.textViewVoiceTranscript = (TextView) view.findViewById(R.id.textViewVoiceTranscript);
		viewHolder.textViewVoiceTranscript.setOnClickListener(this);
		viewHolder.textViewVoiceTranscript.setOnLongClickListener(this);
		viewHolder.textViewRight = (TextView) view.findViewById(R.id.textViewRight);
		viewHolder.imageViewMarked = (ImageView) view.findViewById(R.id.imageMarked);

		viewHolder.imageViewPhoto.setOnClickListener(this);
		viewHolder.imageViewOverlay.setOnClickListener(this);
		viewHolder.textViewRight.setOnClickListener(this);

		viewHolder.actionButtonMailbox = (ImageView) view.findViewById(R.id.actionButtonMailbox);
		viewHolder.actionButtonVoiceMessageToText = (ImageView) view.findViewById(R.id.actionButtonVoiceMessageToText);
		viewHolder.actionButtonCall = (ImageView) view.findViewById(R.id.actionButtonCall);
		viewHolder.actionButtonFax = (ImageView) view.findViewById(R.id.actionButtonFax);
		viewHolder.actionButtonCallthrough = (ImageView) view.findViewById(R.id.actionButtonCallthrough);
		viewHolder.actionButtonDialhelper = (ImageView) view.findViewById(R.id.actionButtonDialhelper);
		viewHolder.actionButtonDelete = (ImageView) view.findViewById(R.id.actionButtonDelete);
		viewHolder.actionButtonRestore = (ImageView) view.findViewById(R.id.actionButtonRestore);
		viewHolder.actionButtonCallLock = (ImageView) view.findViewById(R.id.actionButtonCallLock);
		viewHolder.actionButtonOverflow = (ImageView) view.findViewById(R.id.actionButtonOverflow);

		viewHolder.actionButtonMailbox.setOnClickListener(this);
		viewHolder.actionButtonVoiceMessageToText.setOnClickListener(this);
		viewHolder.actionButtonCall.setOnClickListener(this);
		viewHolder.actionButtonFax.setOnClickListener(this);
		viewHolder.actionButtonCallthrough.setOnClickListener(this);
		viewHolder.actionButtonDialhelper.setOnClickListener(this);
		viewHolder.actionButtonDelete.setOnClickListener(this);
		viewHolder.actionButtonRestore.setOnClickListener(this);
		viewHolder.actionButtonCallLock.setOnClickListener(this);
		viewHolder.actionButtonOverflow.setOnClickListener(this);

		viewHolder.actionButtonMailbox.setOnLongClickListener(this);
		viewHolder.actionButtonVoiceMessageToText.setOnLongClickListener(this);
		viewHolder.actionButtonCall.setOnLongClickListener(this);
		viewHolder.actionButtonFax.setOnLongClickListener(this);
		viewHolder.actionButtonCallthrough.setOnLongClickListener(this);
		viewHolder.actionButtonDialhelper.setOnLongClickListener(this);
		viewHolder.actionButtonDelete.setOnLongClickListener(this);
		viewHolder.actionButtonCallLock.setOnLongClickListener(this);
		viewHolder.actionButtonRestore.setOnLongClickListener(this);

		viewHolder.actionButtonMailbox.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_play));
		viewHolder.actionButtonVoiceMessageToText.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_speech_to_text));
		viewHolder.actionButtonCall.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_call));
		viewHolder.actionButtonFax.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_archive));
		viewHolder.actionButtonCallthrough.setImageResource(Settings.drawableResId(context, R.drawable.ic_menu_callthrough));
		viewHolder.actionButtonDialhelper.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_dialpad));
		viewHolder.actionButtonDelete.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_discard));
		viewHolder.actionButtonRestore.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_undelete));
		viewHolder.actionButtonCallLock.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_block));
		viewHolder.actionButtonOverflow.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_overflow));
		return viewHolder;
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view = inflater.inflate(R.layout.callslist_entry, parent, false);
		// The holder is stored as the tag so bindView and refreshToolbar can reach subviews
		// without searching the view tree again.
		view.setTag(createViewHolder(view));
		return view;
	}


	/**
	 * First offers the entry to the listeners, unless one has already returned true. Then a new
	 * thread is started for every call; bindView calls this only on a cache miss while the list is
	 * not scrolling.
	 */
	private void lookup(final CallsListEntry entry)
	{
		if (!onLookupHandled)
		{
			for (OnContactLookupListener onContactLookupListener : onContactLookupListeners)
			{
				onLookupHandled = onContactLookupListener.onLookup(entry);
			}
		}

		// notifyDataSetChanged must run on the UI thread, so the worker thread signals this
		// main-looper handler instead of calling it directly.
		final Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				notifyDataSetChanged();
			}
		};

		new Thread()
		{
			public void run()
			{
				String countryCode = countryCodeMap.get(entry.getBoxId());
				String areaCode = areaCodeMap.get(entry.getBoxId());
				String extendedPhonenumber = entry.getExtendedPhonenumber(countryCode, areaCode);
				Contact contact = CallsList.cachePhonebookAndContaktLookup(context, entry.getBoxId(), entry.getPhonenumber(), countryCode, areaCode);
				// Writes the contact name into the database only when the entry has no name and
				// the contact supplies one, so existing names are never overwritten.
				if (Tools.isEmpty(entry.getName()) && Tools.isNotEmpty(contact.getName()))
				{
					ContentValues cv = new ContentValues();
					cv.put("name", contact.getName());
					CallsListDatabase.getInstance().update(context.getContentResolver(), entry.getBoxId(), entry.getPhonenumber(), cv, countryCode, areaCode, true);
				}
				// The contact is cached even when it has no name, so the next bindView pass can
				// find a cached result.
				application.addToContactCache(entry.getBoxId(), extendedPhonenumber, contact);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}


	@Override
	public void refreshToolbar(View view, Cursor cursor)
	{
		super.refreshToolbar(view, cursor);
		// Wraps the current cursor row so both overloads apply the same visibility rules.
		CallsListEntry entry = new CallsListEntry(cursor);
		refreshToolbar(view, entry);
	}


	public void refreshToolbar(View view, CallsListEntry entry)
	{
		// types 6 and 7 are fax entries
		boolean fax = entry.getType() == 6 || entry.getType() == 7;

		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// The play button needs a mailbox entry with a stored file path.
		viewHolder.actionButtonMailbox.setVisibility(entry.isPortMailbox() && !entry.isPathEmpty() ? View.VISIBLE : View.GONE);
		// In the full edition, speech-to-text is offered only for recorded mailbox messages that
		// have no transcript yet.
		viewHolder.actionButtonVoiceMessageToText.setVisibility(Tools.isFull()
				&& entry.isPortMailbox()
				&& !entry.isPathEmpty()
				&& Tools.isEmpty(entry.getVoiceTranscript())
				? View.VISIBLE
				: View.GONE);
		// Outside the full edition the button appears anyway, with a pro icon at half opacity,
		// whether or not a transcript exists.
		if (!Tools.isFull() && entry.isPortMailbox() && !entry.isPathEmpty())
		{
			viewHolder.actionButtonVoiceMessageToText.setImageResource(R.drawable.ic_action_speech_to_text_pro);
			viewHolder.actionButtonVoiceMessageToText.setVisibility(View.VISIBLE);
			viewHolder.actionButtonVoiceMessageToText.setAlpha(0.5F);
		}

		// Calling back needs a number and is never offered for fax types 6 and 7.
		viewHolder.actionButtonCall.setVisibility(Tools.isNotEmpty(entry.getPhonenumber()) && !fax ? View.VISIBLE : View.GONE);
		viewHolder.actionButtonFax.setVisibility(entry.isPortFax() && !entry.isPathEmpty() ? View.VISIBLE : View.GONE);
		viewHolder.actionButtonCallthrough.setVisibility(Tools.isNotEmpty(entry.getPhonenumber())
				&& IntegrationHelper.callthroughEnabled(context, entry.getBoxId())
				&& !fax
				? View.VISIBLE
				: View.GONE);
		// Same rule as for speech-to-text: without the full edition, callthrough is shown dimmed
		// with a pro icon whenever a non-fax number exists, even if callthrough is disabled.
		if (!Tools.isFull() && Tools.isNotEmpty(entry.getPhonenumber())
				&& !fax)
		{
			viewHolder.actionButtonCallthrough.setImageResource(R.drawable.ic_menu_callthrough_pro);
			viewHolder.actionButtonCallthrough.setVisibility(View.VISIBLE);
			viewHolder.actionButtonCallthrough.setAlpha(0.5F);
		}

		// The dial helper also requires the box to report at least sub-version "05.50".
		viewHolder.actionButtonDialhelper.setVisibility(Tools.isNotEmpty(entry.getPhonenumber())
				&& !fax
				&& BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "05.50")
				? View.VISIBLE
				: View.GONE);
		if (!Tools.isFull() && Tools.isNotEmpty(entry.getPhonenumber())
				&& !fax)
		{
			viewHolder.actionButtonDialhelper.setImageResource(R.drawable.ic_action_dialpad_pro);
			viewHolder.actionButtonDialhelper.setVisibility(View.VISIBLE);
			viewHolder.actionButtonDialhelper.setAlpha(0.5F);
		}

		// Delete and restore are mutually exclusive and depend only on the deleted flag.
		viewHolder.actionButtonDelete.setVisibility(entry.isDeleted() ? View.GONE : View.VISIBLE);
		viewHolder.actionButtonRestore.setVisibility(entry.isDeleted() ? View.VISIBLE : View.GONE);
		viewHolder.actionButtonCallLock.setVisibility(Tools.isNotEmpty(entry.getPhonenumber()) ? View.VISIBLE : View.GONE);
		// Call blocking follows the same dimmed pro-icon rule as the other full-edition buttons.
		if (!Tools.isFull() && Tools.isNotEmpty(entry.getPhonenumber()))
		{
			viewHolder.actionButtonCallLock.setImageResource(R.drawable.ic_action_block_pro);
			viewHolder.actionButtonCallLock.setVisibility(View.VISIBLE);
			viewHolder.actionButtonCallLock.setAlpha(0.5F);
		}
	}


	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		super.bindView(view, context, cursor);

		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// Falls back to building a holder for a view that was not created by newView and so
		// carries no tag.
		if (viewHolder == null)
			viewHolder = createViewHolder(view);

		CallsListEntry entry = new CallsListEntry(cursor);

		// Picks one of ten demo photos. For example, id 23 gives 3, which later resolves the
		// drawable "contact3".
		int photoNumber = (int) entry.getId() % 10;
		// Demo mode rewrites the entry before anything is displayed. Widgets skip the toolbar
		// refresh.
		if (Tools.isDemo(context))
		{
			Demo.demoCallsListEntry(context, entry);
			if (!isWidget())
				refreshToolbar(view, entry);
		}

		viewHolder.entry = entry;

		String name = entry.getName();
		String phonenumber = entry.getPhonenumber();
		String name2 = entry.getDisplayName();
		String destination = entry.getOwnPhonenumber();
		String unknownCaller = context.getString(R.string.unknownCaller);
		int type = entry.getType();
		String countryCode = countryCodeMap.get(entry.getBoxId());
		String areaCode = areaCodeMap.get(entry.getBoxId());

		List<String> rightColumnList = new ArrayList<String>();
		List<String> summaryList = new ArrayList<String>();

		// Initialises the area code lookup lazily, because every row below may need it.
		if (!AreaCodeLookup.isInitialized())
		{
			Main.initAreaCodeLookup(context);
		}
		String country = null;
		// Starts as the raw number, which may be empty. It is replaced by the split form only when
		// a number exists.
		String location = phonenumber;
		if (Tools.isNotEmpty(phonenumber))
		{
			country = AreaCodeLookup.getInstance().getCountryAndCity(context, entry);
			location = AreaCodeLookup.getInstance().getDevidedPhonenumber(context, entry);
		}

		// Numeric display names and own numbers get the same split formatting as the caller's
		// number.
		if (Tools.isNumeric(name2))
			name2 = AreaCodeLookup.getInstance().getDevidedPhonenumber(context, entry.getBoxId(), name2);
		if (Tools.isNumeric(destination))
			destination = AreaCodeLookup.getInstance().getDevidedPhonenumber(context, entry.getBoxId(), destination);

		// In demo mode the contact cache is seeded so no background lookup runs. Nameless and
		// type-10 (locked) entries get an empty contact; the rest get their name and the demo
		// photo.
		if (Tools.isDemo(context))
		{
			Contact contact = application.lookupContactCachePref(entry.getBoxId(), entry.getExtendedPhonenumber(countryCode, areaCode));
			if (contact == null)
			{
				int id = context.getResources().getIdentifier("contact" + photoNumber, "drawable", context.getPackageName());
				if (Tools.isEmpty(name) || type == 10)
				{
					application.addToContactCache(entry.getBoxId(), entry.getExtendedPhonenumber(countryCode, areaCode), new Contact());
				}
				else
				{
					application.addToContactCache(entry.getBoxId(), entry.getExtendedPhonenumber(countryCode, areaCode), entry.getName(), BitmapFactory.decodeResource(context.getResources(), id));
				}
			}
		}
		int imageSize = context.getResources().getDimensionPixelSize(R.dimen.callslistPhotoSize);
		// The initial letter is 70% of the photo size, rounded down by integer division: a 48 px
		// photo gives 3360/100 = 33 px.
		int letterSize = imageSize * 70 / 100;
		int letterColor = ContextCompat.getColor(context, Settings.isThemeLight(context) ? R.color.ActionBarMenuIconLight : R.color.ActionBarMenuIcon);
		Contact contact = application.lookupContactCachePref(entry.getBoxId(), entry.getExtendedPhonenumber(countryCode, areaCode));
		// Lookups are deferred while scrolling. A later bind, after scrolling stops, tries again
		// if the cache is still empty.
		if (contact == null && !isScrolling())
		{
			lookup(entry);
		}
		// Photo precedence: cached thumbnail, then the first letter of a real name, then the
		// empty-contact placeholder.
		if (contact != null && contact.getThumbnail() != null)
		{
			Tools.drawBitmapRounded(viewHolder.imageViewPhoto, contact.getThumbnail());
		}
		else if (Tools.isNotEmpty(name) && !name.equals(unknownCaller))
		{
			Tools.drawLetterRounded(viewHolder.imageViewPhoto, name.substring(0, 1), imageSize, letterSize, letterColor);
		}
		else
		{
			viewHolder.imageViewPhoto.setImageResource(Settings.drawableResId(context, R.drawable.ic_empty_contact));
		}

		// checkbox or call type icon
		if (isSelected(entry))
			viewHolder.imageViewOverlay.setImageResource(Settings.drawableResId(context, R.drawable.item_checked));
		else
			viewHolder.imageViewOverlay.setImageResource(imageIdFromType(entry));

		// The title shows the name when there is one, otherwise the formatted number, and the
		// unknown-caller text only when both are missing. For example, name "Anna" with a number
		// shows "Anna" as the title and puts the formatted number into the summary.
		boolean unknownContact = Tools.isEmpty(name) || name.equals(unknownCaller);
		boolean unknownNumber = Tools.isEmpty(phonenumber);
		if (!unknownContact || !unknownNumber)
		{
			if (Tools.isEmpty(name))
			{
				viewHolder.textViewTitle.setText(location);
			}
			else
			{
				viewHolder.textViewTitle.setText(name);
				if (!phonenumber.equals(name))
					summaryList.add(location);
			}
		}
		else
		{
			viewHolder.textViewTitle.setText(unknownCaller);
		}
		// Summary lines come in a fixed order: number, country and city, then the trimmed comment.
		// If none apply, the summary view is hidden.
		if (Tools.isNotEmpty(country))
			summaryList.add(country);
		if (Tools.isNotEmpty(entry.getComment()))
			summaryList.add(entry.getComment().trim());
		markConstraint(viewHolder.textViewTitle);

		if (summaryList.isEmpty())
		{
			viewHolder.textViewSummary.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.textViewSummary.setVisibility(View.VISIBLE);
			String summary = Tools.implode(summaryList, "\n");
			viewHolder.textViewSummary.setText(summary);
			markConstraint(viewHolder.textViewSummary);
		}

		// fill voice transcript
		if (Tools.isNotEmpty(entry.getVoiceTranscript()))
		{
			viewHolder.textViewVoiceTranscript.setVisibility(View.VISIBLE);
			// The transcript value "*empty*" marks a message without speech and shows a localized
			// text instead of quotes.
			if ("*empty*".equals(entry.getVoiceTranscript()))
			{
				viewHolder.textViewVoiceTranscript.setText(R.string.emptyVoiceMessage);
			}
			else
			{
				SpannableString sastr = new SpannableString("\u201c" + entry.getVoiceTranscriptCleared() + "\u201d");
				viewHolder.textViewVoiceTranscript.setText(sastr);
			}
		}
		else
		{
			viewHolder.textViewVoiceTranscript.setVisibility(View.GONE);
		}

		// The right column is built line by line: date (with today and yesterday labels), time
		// with length, the chosen device or name, then optionally the box name.
		rightColumnList.add(Tools.dateToString(entry.getTime(), context.getResources().getString(R.string.today), context.getResources().getString(R.string.yesterday)));

		// "kk" formats the hour in 24-hour style from 01 to 24.
		String time = DateFormat.format("kk:mm", entry.getTime()).toString();
		int mediaLength = entry.getMediaLength();
		// mediaLength is a page count for fax types 6 and 7, and seconds for voice type 5. For
		// example, 125 seconds is passed as 2 minutes and 5 seconds.
		if (mediaLength > 0)
		{
			if (entry.getType() == 6 || entry.getType() == 7)
			{
				time += " " + context.getString(R.string.pdfPages, mediaLength);
			}
			else if (entry.getType() == 5)
			{
				time += " " + context.getString(R.string.voiceMessageLength, mediaLength / 60, mediaLength % 60);
			}
		}
		else
		{
			int duration = entry.getDuration();
			// Call duration is shown only when there is no media length, skipping voice messages
			// whose file is missing.
			if (duration > 0 && (type != 5 || !entry.isPathEmpty()))
			{
				time += " " + context.getString(R.string.durationMinutes, duration);
			}
		}
		rightColumnList.add(time);

		String right = "";
		// Without a setting for the box the destination is shown. Mode 0 prefers device, then
		// display name, then destination; mode 1 prefers display name, then destination; any other
		// mode shows the destination only.
		if (rightColumnMap == null || rightColumnMap.isEmpty() || rightColumnMap.get(entry.getBoxId()) == null)
		{
			right = destination;
		}
		else
		{
			if (rightColumnMap.get(entry.getBoxId()) == 0)
			{
				if (Tools.isNotEmpty(entry.getDevice()))
				{
					right = entry.getDevice();
				}
				else if (Tools.isNotEmpty(name2))
				{
					right = name2;
				}
				else if (Tools.isNotEmpty(destination))
				{
					right = destination;
				}
			}
			else if (rightColumnMap.get(entry.getBoxId()) == 1)
			{
				if (Tools.isNotEmpty(name2))
				{
					right = name2;
				}
				else if (Tools.isNotEmpty(destination))
				{
					right = destination;
				}
			}
			else
			{
				if (Tools.isNotEmpty(destination))
				{
					right = destination;
				}
			}
		}
		if (Tools.isNotEmpty(right))
			rightColumnList.add(right);

		// For the all-boxes view (boxId -1), each row names its box so rows from different boxes
		// can be told apart.
		if (boxId == -1 && Tools.isNotEmpty(boxMap.get(entry.getBoxId())))
			rightColumnList.add(boxMap.get(entry.getBoxId()));

		viewHolder.textViewRight.setText(Tools.implode(rightColumnList, "\n"));

		// This view is optional in the layout. Deleted takes precedence over marked, and resource
		// 0 leaves it without an image.
		if (viewHolder.imageViewMarked != null)
		{
			if (entry.isDeleted())
				viewHolder.imageViewMarked.setImageResource(R.drawable.list_item_deleted);
			else if (entry.isMarked())
				viewHolder.imageViewMarked.setImageResource(R.drawable.list_item_marked);
			else
				viewHolder.imageViewMarked.setImageResource(0);
		}
	}


	/**
	 * Maps the numeric entry type to its overlay icon. Types 5 and 6 show a failed icon when no
	 * file path is stored, and any unlisted type returns 0.
	 */
	public static int imageIdFromType(CallsListEntry entry)
	{
		switch (entry.getType())
		{
			case 1:
				return R.drawable.callin;
			case 9:
				return R.drawable.callin_ongoing;
			case 3:
				return R.drawable.callout;
			case 11:
				return R.drawable.callout_ongoing;
			case 5:
				return entry.isPathEmpty() ? R.drawable.messagefailed : R.drawable.message;
			case 6:
				return entry.isPathEmpty() ? R.drawable.faxfailed : R.drawable.faxin;
			case 7:
				return R.drawable.faxout;
			case 2:
				return R.drawable.callinfailed;
			case 10:
				return R.drawable.locked;
			case 8:
				return R.drawable.callmonitor;
		}
		return 0;
	}


	/**
	 * sectionIndex maps each day key (the first ten characters of the time column) to the first
	 * cursor position of that day. sections holds the sorted keys, and sectionsText holds their
	 * labels at the same indexes.
	 */
	private HashMap<String, Integer> sectionIndex;
	private String[] sections;
	private String[] sectionsText;


	public void clearIndex()
	{
		sectionIndex = null;
		sections = null;
		sectionsText = null;
	}


	/**
	 * Rebuilds the day sections from a time-only query that uses the box's selection, search
	 * constraint and filter. The recorded positions are row positions in this query's result.
	 */
	public void updateIndex()
	{
		Log.d("CallsListAdapter.updateIndex.start");
		// Reads the sorting setting: 4 sorts by time ascending and 8 by time descending, and any
		// other value clears the index.
		int sorting = Settings.getPreference(context, boxId, "sorting", 8);

		// sections are only built for the time sortings 4 (ascending) and 8 (descending)
		if (sorting != 4 && sorting != 8)
		{
			clearIndex();
			Log.d("CallsListAdapter.updateIndex.end");
			return;
		}

		ContentResolver cr = context.getContentResolver();
		final String SORTING = sorting == 4 ? "time" : "time DESC";
		final String WHERE = CallsListDatabase.getInstance().callsListSelection(context, getBoxId(), getSearchConstraint(), CallsList.getFilterChoice(context, getBoxId()));
		final String[] PROJECTION = new String[] {"time"};
		Cursor cursor = cr.query(CallsListEntry.CallsListColumns.CONTENT_URI, PROJECTION, WHERE, null, SORTING);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				sectionIndex = new HashMap<String, Integer>();
				do
				{
					// Only the first row of each day is stored, so each section points to the top
					// of its day in the chosen order.
					String section = cursor.getString(0).substring(0, 10);
					if (!sectionIndex.containsKey(section))
					{
						sectionIndex.put(section, cursor.getPosition());
					}
				}
				while (cursor.moveToNext());

				sections = null;
				sectionsText = null;

				List<String> sectionList = new ArrayList<String>(sectionIndex.keySet());
				// Day keys sort as text, which matches chronological order as long as they follow
				// the year-month-day layout that getSectionForPosition builds.
				if (sorting == 4)
				{
					Collections.sort(sectionList);
				}
				else
				{
					Collections.sort(sectionList, Collections.reverseOrder());
				}

				sections = sectionList.toArray(new String[0]);

				sectionsText = new String[sections.length];
				// Labels are day.month for the current year. Other years add the two-digit year,
				// which is parsed to an int, so a leading zero is not kept.
				int year = Calendar.getInstance().get(Calendar.YEAR);
				for (int i = 0; i < sections.length; i++)
				{
					String day = sections[i].substring(8, 10);
					String month = sections[i].substring(5, 7);
					String longYearStr = sections[i].substring(0, 4);
					int longYear = Tools.isNumeric(longYearStr) ? Integer.parseInt(longYearStr) : 0;
					String shortYearStr = sections[i].substring(2, 4);
					int shortYear = Tools.isNumeric(shortYearStr) ? Integer.parseInt(shortYearStr) : 0;
					sectionsText[i] = day + "." + month + (longYear != year ? "." + shortYear : "");
				}
			}
			cursor.close();
		}
		else
		{
			clearIndex();
		}
		Log.d("CallsListAdapter.updateIndex.end");
	}


	@Override
	public Object[] getSections()
	{
		return sectionsText;
	}


	/**
	 * Moves the adapter's shared cursor to the given position, rebuilds that row's day key in the
	 * same year-month-day layout and searches the sections linearly. A day not found maps to
	 * section 0.
	 */
	@Override
	public int getSectionForPosition(int position)
	{
		if (sections == null || sections.length <= 0)
			return 0;

		getCursor().moveToPosition(position);
		CallsListEntry entry = new CallsListEntry(getCursor());
		Calendar time = entry.getTime();
		String d = String.format(Locale.US, "%04d-%02d-%02d", time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH));

		int section = 0;
		for (int i = 0; i < sections.length; i++)
		{
			if (sections[i].equals(d))
			{
				section = i;
				break;
			}
		}
		return section;
	}


	@Override
	public int getPositionForSection(int section)
	{
		// Returns 0 while no index exists. Otherwise section must be a valid index into sections.
		return sectionIndex != null ? sectionIndex.get(sections[section]) : 0;
	}


	/**
	 * Holds one row's subviews together with the entry last bound to it, so handlers working from
	 * the view can reach both.
	 */
	public static class ViewHolder
	{
		CallsListEntry entry;
		ImageView imageViewPhoto;
		ImageView imageViewOverlay;
		TextView textViewTitle;
		TextView textViewSummary;
		TextView textViewVoiceTranscript;
		TextView textViewRight;
		ImageView imageViewMarked;

		ImageView actionButtonMailbox;
		ImageView actionButtonVoiceMessageToText;
		ImageView actionButtonCall;
		ImageView actionButtonFax;
		ImageView actionButtonCallthrough;
		ImageView actionButtonDialhelper;
		ImageView actionButtonDelete;
		ImageView actionButtonRestore;
		ImageView actionButtonCallLock;
		ImageView actionButtonOverflow;
	}
}
