/*
 * One recorded answering-machine message, parsed from a single Message XML fragment that
 * VoiceMessageList cuts out. The constructor reads each field by tag name through Tools.parseInt
 * and Tools.parseString. It turns the date into epoch milliseconds and the duration into seconds.
 * boxId, selected, the transcript and the calls-list id are set afterwards through setters.
 * Messages sort by dateTime, name a local .wav file after dateTime, tam and index, and can be
 * copied into a CallsListEntry.
 */
package de.galdeto.boxtogo.mailbox;

import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

public class VoiceMessage implements Comparable<VoiceMessage> {
    private int boxId;
    private int index;
    private int tam;
    private String called;
    private long dateTime;
    private int duration;
    private boolean inBook;
    private String name;
    private boolean _new;
    private String phonenumber;
    private String path;
    private boolean selected;
    private String voiceTranscript;
    /**
     * Starts at -1 until setCallsListId stores a calls-list id.
     */
    private long callsListId = -1;

    public static final int FILTER_NEW = 0;
    public static final int FILTER_LISTENED = 1;

    public VoiceMessage(String xml) {
        Log.d("VoiceMessage.Constructor: xml = " + xml);
        this.index = Tools.parseInt(xml, "Index", -1);
        this.tam = Tools.parseInt(xml, "Tam", -1);
        this.called = Tools.parseString(xml, "Called");
        try {
            // The date is read as day.month.two-digit-year hours:minutes, for example "05.03.21
            // 14:07", in the default time zone. A missing or unparsable date is logged and
            // dateTime stays 0.
            this.dateTime = Objects.requireNonNull(new SimpleDateFormat("dd.MM.yy HH:mm", Locale.GERMANY).parse(Tools.parseString(xml, "Date"))).getTime();
        } catch (Exception e) {
            Log.w("VoiceMessage.Constructor", e);
        }
        String dur = Tools.parseString(xml, "Duration");
        // Duration is minutes:seconds, so "2:05" gives 2*60+5 = 125, and an empty value gives 0. A
        // value without a colon, or with a part that is not a number, throws here because this
        // line is outside the try.
        this.duration = Tools.isNotEmpty(dur) ? Integer.parseInt(dur.split(":")[0]) * 60 + Integer.parseInt(dur.split(":")[1]) : 0;
        // Inbook and New count as true only when they parse to exactly 1.
        this.inBook = Tools.parseInt(xml, "Inbook", -1) == 1;
        this.name = Tools.parseString(xml, "Name");
        this._new = Tools.parseInt(xml, "New", -1) == 1;
        this.phonenumber = Tools.parseString(xml, "Number");
        this.path = Tools.parseString(xml, "Path");
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back from name to number to the localized unknown text, skipping empty values.
     */
    public String getNameOrNumber(Context context) {
        if (Tools.isNotEmpty(name)) {
            return name;
        } else if (Tools.isNotEmpty(phonenumber)) {
            return phonenumber;
        } else {
            return context.getString(R.string.unknown);
        }
    }

    public int getBoxId() {
        return boxId;
    }

    public void setBoxId(int boxId) {
        this.boxId = boxId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getTam() {
        return tam;
    }

    public void setTam(int tam) {
        this.tam = tam;
    }

    public String getCalled() {
        return called;
    }

    public void setCalled(String called) {
        this.called = called;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isInBook() {
        return inBook;
    }

    public void setInBook(boolean inBook) {
        this.inBook = inBook;
    }

    public boolean is_new() {
        return _new;
    }

    public void set_new(boolean _new) {
        this._new = _new;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The file name comes from dateTime, tam and index, so dateTime 1000 of tam 0, index 3 maps to
     * "1000_0_3.wav". Two messages in the same minute get their own files.
     */
    public File getFile(Context context) {
        return Tools.appFilename(context, dateTime + "_" + tam + "_" + index + ".wav");
    }

    public String getVoiceTranscript() {
        return voiceTranscript;
    }

    public void setVoiceTranscript(String voiceTranscript) {
        this.voiceTranscript = voiceTranscript;
    }

    public long getCallsListId() {
        return callsListId;
    }

    public void setCallsListId(long callsListId) {
        this.callsListId = callsListId;
    }

    @Override
    public String toString() {
        return "VoiceMessage{" +
                "boxId=" + boxId +
                ", index=" + index +
                ", tam=" + tam +
                ", called='" + called + '\'' +
                ", dateTime=" + dateTime +
                ", duration=" + duration +
                ", inBook=" + inBook +
                ", name='" + name + '\'' +
                ", _new=" + _new +
                ", phonenumber='" + phonenumber + '\'' +
                ", path='" + path + '\'' +
                ", selected=" + selected +
                ", voiceTranscript='" + voiceTranscript + '\'' +
                ", callsListId=" + callsListId +
                '}';
    }

    @Override
    public int compareTo(VoiceMessage o) {
        // Sorts in ascending order by dateTime, so messages whose date failed to parse (0) come
        // first.
        return Long.compare(getDateTime(), o.getDateTime());
    }

    /**
     * Copies only name, number, path and transcript. Date, duration and boxId are not set on the
     * new entry.
     */
    public CallsListEntry toCallsListEntry() {
        CallsListEntry callsListEntry = new CallsListEntry();
        callsListEntry.setName(name);
        callsListEntry.setPhonenumber(phonenumber);
        callsListEntry.setPath(path);
        callsListEntry.setVoiceTranscript(voiceTranscript);
        return callsListEntry;
    }
}
