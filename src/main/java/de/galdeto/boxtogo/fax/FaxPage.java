/*
 * Holds one fax history entry as filled in by FaxPageList, plus a local selected flag that the
 * adapter uses. Pages are ordered by dateTime, which also names the local PDF file and is what the
 * adapter's getPosition matches on, so the timestamp serves as the entry's identity.
 */
package de.galdeto.boxtogo.fax;

import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.Tools;

import java.io.File;

public class FaxPage implements Comparable<FaxPage> {
    private String path;
    private int sent;
    private long dateTime;
    private int unread;
    private String name;
    private int pages;
    private String msn;

    private boolean selected;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the localized unknown string when the name is empty or equals the literal
     * Unbekannt, so both cases show the same label.
     */
    public String getName(Context context) {
        if (!Tools.isEmpty(name) && !"Unbekannt".equals(name)) {
            return name;
        } else {
            return context.getString(R.string.unknown);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public String getMsn() {
        return msn;
    }

    public void setMsn(String msn) {
        this.msn = msn;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Builds the file name from dateTime alone, so a page with dateTime 12345 maps to 12345.pdf,
     * and two pages with equal timestamps share one file.
     */
    public File getFile(Context context) {
        return Tools.appFilename(context, dateTime + ".pdf");
    }

    @Override
    public String toString() {
        return "FaxPage{" +
                "path='" + path + '\'' +
                ", sent=" + sent +
                ", dateTime=" + dateTime +
                ", unread=" + unread +
                ", name='" + name + '\'' +
                ", pages=" + pages +
                ", msn='" + msn + '\'' +
                ", selected=" + selected +
                '}';
    }

    @Override
    public int compareTo(FaxPage that) {
        return Long.compare(this.getDateTime(), that.getDateTime());
    }
}
