/*
 * Shows one box's voice messages in a RecyclerView. setData keeps new and old messages according
 * to two per-box preferences and sorts them in reverse natural order. Each row gets its contact
 * name and photo from the application's contact cache; a cache miss starts a background lookup
 * that refreshes the whole list once a contact is found. One row, currentPosition, can be expanded
 * to show playback controls. Its play state, seek bar range, progress and collapsed flag are
 * fields shared by the adapter, and each setter rebinds that row. Every clickable control reports
 * to the one OnClickListener with the view and the bound position, so the listener tells controls
 * apart by view.
 */
package de.galdeto.boxtogo.mailbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import de.galdeto.boxtogo.utils.BetterLinkMovementMethod;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

public class VoiceMessagesAdapter extends RecyclerView.Adapter<VoiceMessagesAdapter.ViewHolder> {

    /**
     * Receives clicks and long clicks from every control in a row, with the position captured when
     * the row was last bound.
     */
    static public interface OnClickListener {
        public void onClick(View view, int position);
        public void onLongClick(View view, int position);
    }

    private OnClickListener onClickListener;

    /**
     * While true, the call, delete and overflow buttons are INVISIBLE, so they keep their space,
     * and no row shows playback controls; setting it notifies nothing, so the caller has to
     * rebind.
     */
    private boolean actionModeActive = false;
    /**
     * While true, onBindViewHolder uses only cached contacts and starts no background lookups.
     */
    private boolean scrolling;

    private MediaPlayer mediaPlayer;
    /**
     * Index into data of the row that owns the playback controls; -1 means no row, and getCurrent
     * is only meaningful after a real position is set.
     */
    private int currentPosition = -1;
    /**
     * Range and progress of the seek bar; they are applied to every bound row but are visible only
     * in the expanded current row.
     */
    private int seekBarMax = 0;
    private int seekBarProgress = 0;
    private boolean playing = false;
    private boolean collapsed = true;

    private final Context      context;
    private final BoxToGo      application;
    private final int          boxId;
    private final String       countryCode;
    private final String       areaCode;
    private final int          colorPrimary;
    private final int          colorSecondary;
    private VoiceMessageList   data;

    public VoiceMessagesAdapter(Context context, int boxId, VoiceMessageList voiceMessageList) {
        this.context     = context;
        this.application = (BoxToGo) context.getApplicationContext();
        this.boxId       = boxId;

        // Read once with empty defaults and used to build contact cache keys for every row and
        // lookup.
        countryCode = Settings.getPreference(context, boxId, "countrycode", "");
        areaCode    = Settings.getPreference(context, boxId, "areacode",    "");

        // Must run after context and boxId are assigned, because filter reads per-box preferences
        // through them.
        setData(voiceMessageList);

        // Resolves the theme's primary and secondary text colours, falling back to white; title
        // colour later marks new messages as primary and old ones as secondary.
        TypedArray arr = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });

        colorPrimary   = arr.getColor(0, Color.WHITE);
        colorSecondary = arr.getColor(1, Color.WHITE);

        arr.recycle();
    }

    public void setOnActionClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public int getSeekBarMax() {
        return seekBarMax;
    }

    /**
     * Like the other playback setters, this rebinds only the row at currentPosition so its
     * controls show the new value.
     */
    public void setSeekBarMax(int seekBarMax) {
        this.seekBarMax = seekBarMax;
        this.notifyItemChanged(currentPosition);
    }

    public int getSeekBarProgress() {
        return seekBarProgress;
    }

    public void setSeekBarProgress(int seekBarProgress) {
        this.seekBarProgress = seekBarProgress;
        Log.d("VoiceMessagesAdapter.setSeekBarProgress.1");
        this.notifyItemChanged(currentPosition);
        Log.d("VoiceMessagesAdapter.setSeekBarProgress.2");
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        this.notifyItemChanged(currentPosition);
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public VoiceMessageList getData() {
        return data;
    }

    /**
     * Replaces the list without notifying RecyclerView and without resetting currentPosition, so
     * the caller must refresh the view and fix the position.
     */
    public void setData(VoiceMessageList voiceMessageList) {
        this.data = filter(voiceMessageList);

        Collections.sort(this.data, Collections.<VoiceMessage>reverseOrder());
    }

    public VoiceMessage getCurrent() {
        return data.get(currentPosition);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        this.notifyItemChanged(currentPosition);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Notifies the old row first so it redraws collapsed, then the new one so it redraws expanded.
     */
    public void setCurrentPosition(int currentPosition) {
        this.notifyItemChanged(this.currentPosition);
        this.currentPosition = currentPosition;
        this.notifyItemChanged(currentPosition);
    }

    /**
     * A message is kept if it is new and voiceMessagesFilter_0 is on, or old and
     * voiceMessagesFilter_1 is on; both default to true, so nothing is dropped until a filter is
     * switched off. The preferences are read again for each message.
     */
    public VoiceMessageList filter(VoiceMessageList voiceMessageList) {
        VoiceMessageList result = new VoiceMessageList();

        for (VoiceMessage voiceMessage : voiceMessageList) {
            boolean isNew = voiceMessage.is_new();

            if (
                    (isNew && Settings.getPreference(context, boxId, "voiceMessagesFilter_0", true)) ||
                            (!isNew && Settings.getPreference(context, boxId, "voiceMessagesFilter_1", true))
            ) {
                result.add(voiceMessage);
            }
        }

        return result;
    }

    public void setActionModeActive(boolean actionModeActive) {
        this.actionModeActive = actionModeActive;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d("VoiceMessagesAdapter.onCreateViewHolder");

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voice_message_entry, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final VoiceMessage entry = data.get(position);

        if (Tools.isDemo(context)) Demo.demoVoiceMessage(context, entry);

        String name    = entry.getName();
        Contact contact;
        int    size    = context.getResources().getDimensionPixelSize(R.dimen.callslistPhotoSize);
        // Letter size is 70 percent of the photo size in pixels, using integer division; a 48 px
        // photo gives 3360 / 100 = 33 px.
        int    letter  = size * 70 / 100;
        int    color   = ContextCompat.getColor(context, Settings.isThemeLight(context) ? R.color.ActionBarMenuIconLight : R.color.ActionBarMenuIcon);
        String unknown = context.getString(R.string.unknownCaller);

        CallsListEntry callsListEntry = entry.toCallsListEntry();
        // The cache key is the number extended with the box's country and area codes, the same key
        // lookup uses to store its result.
        String cacheKey = callsListEntry.getExtendedPhonenumber(countryCode, areaCode);
        contact = application.lookupContactCachePref(boxId, cacheKey);
        if (contact == null && !isScrolling()) lookup(callsListEntry);

        // The message's own name wins; the contact's name is used only when the message has none.
        if (Tools.isEmpty(name) && (contact != null) && !contact.isNameEmpty()) {
            name = contact.getName();
        }

        // Picture order: contact thumbnail, then the first letter of a name other than the
        // unknown-caller text, then the empty-contact placeholder.
        if ((contact != null) && (contact.getThumbnail() != null)) {
            Tools.drawBitmapRounded(viewHolder.getImage(), contact.getThumbnail());
        } else {
            if (Tools.isNotEmpty(name) && !name.equals(unknown)) {
                Tools.drawLetterRounded(viewHolder.getImage(), name.substring(0, 1), size, letter, color);
            } else {
                viewHolder.getImage().setImageResource(Settings.drawableResId(context, R.drawable.ic_empty_contact));
            }
        }

        // The position is captured at bind time; it stays correct because every change of state
        // here rebinds the row.
        viewHolder.getView().setOnClickListener(view -> {
            if (onClickListener != null) onClickListener.onClick(view, position);
        });

        viewHolder.getView().setOnLongClickListener(view -> {
            if (onClickListener != null) onClickListener.onLongClick(view, position);
            return true;
        });

        // The overlay shows a check mark for selected rows, which is how selection is displayed in
        // action mode.
        int iconId = (entry.isSelected() ? R.drawable.item_checked : R.drawable.message);

        viewHolder.getImageOverlay().setImageResource(Settings.drawableResId(context, iconId));

        viewHolder.getImageOverlay().setOnClickListener(view -> {
            if (onClickListener != null) onClickListener.onClick(view, position);
        });

        viewHolder.getImageOverlay().setOnLongClickListener(view -> {
            if (onClickListener != null) onClickListener.onLongClick(view, position);
            return true;
        });

        // The area code tables are set up lazily on the first bind that finds them uninitialized.
        if (!AreaCodeLookup.isInitialized()) Main.initAreaCodeLookup(context);

        String phonenumber        = entry.getPhonenumber();
        String countryAndCity     = null;
        String devidedPhonenumber = phonenumber;

        // Without a number, countryAndCity stays null and devidedPhonenumber keeps the raw value.
        if (Tools.isNotEmpty(phonenumber)) {
            countryAndCity     = AreaCodeLookup.getInstance().getCountryAndCity(context,     callsListEntry);
            devidedPhonenumber = AreaCodeLookup.getInstance().getDevidedPhonenumber(context, callsListEntry);
        }

        // Title order: name, then the formatted number, then the unknown-caller text.
        String title = unknown;

        if (Tools.isNotEmpty(name)) {
            title = name;
        } else if (Tools.isNotEmpty(phonenumber)) {
            title = devidedPhonenumber;
        }

        viewHolder.getTitle().setText(title);
        viewHolder.getTitle().setTextColor(entry.is_new() ? colorPrimary : colorSecondary);

        List<String> list = new ArrayList<>();

        // The number goes into the summary only when the message itself carries a name; a name
        // found through a contact does not add it.
        if (Tools.isNotEmpty(entry.getName()) && Tools.isNotEmpty(phonenumber)) list.add(devidedPhonenumber);

        if (Tools.isNotEmpty(countryAndCity)) list.add(countryAndCity);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(entry.getDateTime());

        // Combines a today, yesterday or date label from Tools.dateToString, the time as kk:mm and
        // the duration inserted into the durationMinutes string resource.
        String dateTime = Tools.dateToString(c, context.getString(R.string.today), context.getString(R.string.yesterday))
                + " " + DateFormat.format("kk:mm", c) + " " + context.getString(R.string.durationMinutes, entry.getDuration());

        if (Tools.isNotEmpty(dateTime)) list.add(dateTime);

        String called = entry.getCalled();

        if (Tools.isNotEmpty(called)) list.add(called);

        // Summary lines are joined with newlines, and the view is removed from layout when there
        // are none.
        viewHolder.getSummary().setText(Tools.implode(list, "\n"));
        viewHolder.getSummary().setVisibility(list.isEmpty() ? GONE : VISIBLE);

        viewHolder.getCall().setImageResource(Settings.drawableResId(context, R.drawable.ic_action_call));
        viewHolder.getCall().setVisibility(actionModeActive ? INVISIBLE : VISIBLE);
        viewHolder.getCall().setOnClickListener(view -> {
            if (onClickListener != null) onClickListener.onClick(view, position);
        });

        Log.d("VoiceMessagesAdapter.onBindViewHolde: y = " + viewHolder.getCall().getY() + ", height = " + viewHolder.getCall().getHeight());

        viewHolder.getDelete().setImageResource(Settings.drawableResId(context, R.drawable.ic_action_discard));
        viewHolder.getDelete().setVisibility(actionModeActive ? INVISIBLE : VISIBLE);
        viewHolder.getDelete().setOnClickListener(view -> {
            if (onClickListener != null) onClickListener.onClick(view, position);
        });

        viewHolder.getOverflow().setImageResource(Settings.drawableResId(context, R.drawable.ic_action_overflow));
        viewHolder.getOverflow().setVisibility(actionModeActive ? INVISIBLE : VISIBLE);
        viewHolder.getOverflow().setOnClickListener(view -> {
            if (onClickListener != null) onClickListener.onClick(view, position);
        });

        // Playback controls appear only in the current row, when it is expanded and action mode is
        // off.
        viewHolder.getPlayback().setVisibility((position == currentPosition) && !collapsed && !actionModeActive ? VISIBLE : GONE);

        // The play icon follows the shared playing flag in every row, although only the current
        // row's icon can be seen.
        viewHolder.getPlay().setImageResource(Settings.drawableResId(context, (isPlaying() ? R.drawable.ic_action_pause : R.drawable.ic_action_play)));
        viewHolder.getPlay().setOnClickListener(view -> {
            if (onClickListener != null) onClickListener.onClick(view, position);
        });

        viewHolder.getSeekBar().setMax(getSeekBarMax());
        viewHolder.getSeekBar().setProgress(getSeekBarProgress());
        viewHolder.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("VoiceMessagesAdapter.onProgressChanged: progress = " + progress);
                // Only drags by the user seek the player; setProgress during binding arrives with
                // fromUser false, so rebinding does not seek. Progress is stored without notifying
                // so the row is not rebound during the drag.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                    seekBarProgress = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("VoiceMessagesAdapter.onStopTrackingTouch");
                // Releasing the thumb resumes playback and shows the pause icon directly; the
                // playing field is not updated here.
                mediaPlayer.start();
                viewHolder.getPlay().setImageResource(Settings.drawableResId(context, R.drawable.ic_action_pause));
            }
        });

        String voiceTranscript = callsListEntry.getVoiceTranscript();

        if (Tools.isNotEmpty(voiceTranscript)) {
            viewHolder.getVoiceTranscript().setVisibility(VISIBLE);
            // The expanded current row shows the whole transcript and lets it be selected; other
            // rows show at most two lines.
            viewHolder.getVoiceTranscript().setMaxLines((position == currentPosition) && !collapsed && !actionModeActive ? Integer.MAX_VALUE : 2);
            viewHolder.getVoiceTranscript().setTextIsSelectable((position == currentPosition) && !collapsed && !actionModeActive);
            viewHolder.getVoiceTranscript().setMovementMethod(BetterLinkMovementMethod.getInstance());
            Linkify.addLinks(viewHolder.getVoiceTranscript(), Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            // Handles links in the transcript: tel: links are consumed by opening the dial dialog,
            // and any other link returns false so it is not consumed here.
            BetterLinkMovementMethod.linkify(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS, viewHolder.getVoiceTranscript()).setOnLinkClickListener(new BetterLinkMovementMethod.OnLinkClickListener() {
                @Override
                public boolean onClick(TextView textView, String url) {
                    Log.d("VoiceMessagesAdapter.linkify: url = " + url);

                    if (Tools.isNotEmpty(url) && (url.startsWith("tel:"))) {
                        // Read again at click time; the country code default here is +49, whereas
                        // the constructor defaults to an empty string.
                        String countryCode = Settings.getPreference(context, boxId, "countrycode", "+49");
                        String areaCode    = Settings.getPreference(context, boxId, "areacode",    "");

                        CallsListEntry dialEntry = entry.toCallsListEntry();
                        // Drops the four-character tel: prefix, cleans the number and extends it
                        // with the box's codes before dialling.
                        dialEntry.setPhonenumber(CallsListEntry.getExtendedPhonenumber(Tools.cleanPhonenumber(url.substring(4)), countryCode, areaCode));

                        // In demo mode the dialog shows the unknown-caller text instead of the
                        // demo name.
                        if (Tools.isDemo(context)) dialEntry.setName(context.getString(R.string.unknownCaller));

                        CallsList.dialogDial(context, dialEntry);

                        return true;
                    }

                    return false;
                }
            });
            viewHolder.getVoiceTranscript().setOnClickListener(view -> {
                if (onClickListener != null) onClickListener.onClick(view, position);
            });

            // The *empty* marker stands for a message without spoken content and shows the
            // emptyVoiceMessage text; otherwise the cleared transcript is wrapped in typographic
            // quotes.
            if ("*empty*".equals(voiceTranscript)) {
                viewHolder.getVoiceTranscript().setText(R.string.emptyVoiceMessage);
            } else {
                SpannableString spannableString = new SpannableString("\u201C" + callsListEntry.getVoiceTranscriptCleared() + "\u201D");
                viewHolder.getVoiceTranscript().setText(spannableString);
            }
            // Linkify acts on the text currently set, so links are added again after the text is
            // replaced.
            Linkify.addLinks(viewHolder.getVoiceTranscript(), Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        } else {
            viewHolder.getVoiceTranscript().setVisibility(GONE);
        }
    }

    public VoiceMessage get(int position) {
        return data.get(position);
    }

    /**
     * Removes only from the adapter's filtered list and does not notify RecyclerView.
     */
    public void remove(int position) {
        data.remove(position);
    }

    /**
     * Matches on timestamp alone, so with equal timestamps the first match wins; -1 when nothing
     * matches.
     */
    public int getPosition(VoiceMessage voiceMessage) {
        for (int i = 0; i < getItemCount(); i++) {
            if (get(i).getDateTime() == voiceMessage.getDateTime()) return i;
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Selection changes here and in clearSelection set flags only; rows show them after the caller
     * rebinds.
     */
    public void selectAll() {
        for (VoiceMessage entry : data) {
            entry.setSelected(true);
        }
    }

    /**
     * Counts selected messages among those currently in the filtered list.
     */
    public int getSelectionCount() {
        int counter = 0;

        for (VoiceMessage entry : data) {
            if (entry.isSelected()) counter ++;
        }

        return counter;
    }

    public void clearSelection() {
        for (VoiceMessage entry : data) {
            entry.setSelected(false);
        }
    }

    public VoiceMessageList getSelected() {
        VoiceMessageList result = new VoiceMessageList();

        for (VoiceMessage entry : data) {
            if (entry.isSelected()) result.add(entry);
        }

        return result;
    }

    /**
     * Runs the phonebook and contact search on a new thread and stores the result in the cache
     * under the same key used in onBindViewHolder. A handler on the main looper does the refresh,
     * because RecyclerView must be notified on the UI thread. The whole list is refreshed only
     * when a non-empty contact is found.
     */
    private void lookup(CallsListEntry entry) {
        Log.d("VoiceMessageList.lookup: phonenumber = " + entry.getPhonenumber());

        final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                notifyDataSetChanged();
            }
        };

        Thread t = new Thread() {
            public void run() {
                String cacheKey = entry.getExtendedPhonenumber(countryCode, areaCode);

                Contact contact = CallsList.cachePhonebookAndContaktLookup(context, entry.getBoxId(), entry.getPhonenumber(), countryCode, areaCode);

                BoxToGo application = (BoxToGo) context.getApplicationContext();

                application.addToContactCache(entry.getBoxId(), cacheKey, contact);

                if (!contact.isEmpty()) handler.sendEmptyMessage(0);
            }
        };
        t.start();
    }

    /**
     * Looks up every child view once at inflation, so binding reuses the references instead of
     * searching the layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;
        private final ImageView image;
        private final ImageView imageOverlay;
        private final TextView  title;
        private final TextView  summary;
        private final TextView  voiceTranscript;
        private final ImageButton call;
        private final ImageButton delete;
        private final ImageButton overflow;
        private final LinearLayout playback;
        private final ImageButton play;
        private final SeekBar seekBar;

        public ViewHolder(View v) {
            super(v);

            view           = v;
            image          = (ImageView)   v.findViewById(R.id.image);
            imageOverlay   = (ImageView)   v.findViewById(R.id.imageOverlay);
            title          = (TextView)    v.findViewById(R.id.title);
            summary        = (TextView)    v.findViewById(R.id.summary);
            voiceTranscript = (TextView)   v.findViewById(R.id.voiceTranscript);
            call           = (ImageButton) v.findViewById(R.id.imageButtonCall);
            delete         = (ImageButton) v.findViewById(R.id.imageButtonDelete);
            overflow       = (ImageButton) v.findViewById(R.id.imageButtonOverflow);
            playback       = (LinearLayout) v.findViewById(R.id.layoutPlayback);
            play           = (ImageButton) v.findViewById(R.id.imageButtonPlay);
            seekBar        = (SeekBar)     v.findViewById(R.id.seekBar);
        }

        public View getView() {
            return view;
        }

        public ImageView getImage() {
            return image;
        }

        public ImageView getImageOverlay() {
            return imageOverlay;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getSummary() {
            return summary;
        }

        public TextView getVoiceTranscript() {
            return voiceTranscript;
        }

        public ImageButton getDelete() {
            return delete;
        }

        public ImageButton getCall() {
            return call;
        }

        public ImageButton getOverflow() {
            return overflow;
        }

        public LinearLayout getPlayback() {
            return playback;
        }

        public ImageButton getPlay() {
            return play;
        }

        public SeekBar getSeekBar() {
            return seekBar;
        }
    }
}
