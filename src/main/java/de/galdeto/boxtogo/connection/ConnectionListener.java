package de.galdeto.boxtogo.connection;

/**
 * Listener um über Änderungen des Verbindungstatus benachrichtigt zu werden.
 */
public interface ConnectionListener {

    static public final int STATE_CONNECTED =0,
                            STATE_DISCONNECTED=1,
                            STATE_DISCONNECTED_ERROR =2
    ;

    /**
     * Wird aufgerufen wenn sich der Status der Verbindung (Verbunden / nicht Verbunden) geändert hat.
     *
     * @param ip  IPAdresse der Connection
     * @param status - Status
     * @param msg zusätzliche Message
     */
    public void connectionStateChanged(String ip, int status, String msg);
}
