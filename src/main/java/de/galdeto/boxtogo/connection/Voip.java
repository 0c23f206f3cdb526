/*
 * Keeps a native handle as a long and gets a String for it from the native voip library, which is
 * loaded when the class initializes.
 */
package de.galdeto.boxtogo.connection;

public class Voip {
    private long voipHandler;

    // load native library
    static {
        System.loadLibrary("voip");
    }
    
    public long getVoipHandler() {
        return voipHandler;
    }

    public void setVoipHandler(long voipHandler) {
        this.voipHandler = voipHandler;
    }

    public Voip(long cVoipHandler) {
        voipHandler = cVoipHandler;
    }

    /**
     * Uses whichever handle the constructor or setVoipHandler last stored.
     */
    public String encode() {
        return voipEncode(this.voipHandler);
    }

    public native String voipEncode(long voipHandler);
}
