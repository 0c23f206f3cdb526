/*
 * Reads a fax transfer status from raw response text with regular expressions instead of a JSON
 * parser, keeping the status, status text, progress and reason.
 */
package de.galdeto.boxtogo.fax;

import de.galdeto.boxtogo.utils.Tools;

public class FaxState {
    public final static int UNKNOWN = -1;
    public final static int TIMEOUT = -2;
    public final static int UNAVAILABLE = 0;
    public final static int READY = 1;
    public final static int CONNECTING = 3;
    public final static int CONNECTED = 4;
    public final static int REPORT = 5;

    private int status;
    private final String text;
    private int progress;
    private int reason;

    public FaxState(final String data) {
        // The pattern takes digits only, so negative values such as UNKNOWN or TIMEOUT never come
        // from the text; a missing or non-numeric field leaves status at 0, which equals
        // UNAVAILABLE.
        String statusString = Tools.match(data, "\"status\":\\s*(\\d+)");
        if (Tools.isNumeric(statusString)) {
            this.status = Integer.parseInt(statusString);
        }

        // The lazy match stops at the first quote, so a status text that contains an escaped quote
        // is cut short there.
        this.text = Tools.match(data, "\"status_text\":\\s*\"(.*?)\"");

        // Progress and reason likewise stay 0 when they are absent or not numeric.
        String progressString = Tools.match(data, "\"progress\":\\s*(\\d+)");
        if (Tools.isNumeric(progressString)) {
            this.progress = Integer.parseInt(progressString);
        }

        String reasonString = Tools.match(data, "\"reason\":\\s*(\\d+)");
        if (Tools.isNumeric(reasonString)) {
            this.reason = Integer.parseInt(reasonString);
        }
    }

    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public int getProgress() {
        return progress;
    }

    public int getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "FaxState [status=" + status + ", text=" + text + ", progress=" + progress + ", reason=" + reason + "]";
    }
}
