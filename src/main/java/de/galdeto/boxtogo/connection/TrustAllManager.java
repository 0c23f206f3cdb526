/*
 * Trust manager that accepts a server certificate chain by comparing the fingerprint of its first
 * certificate with the one stored for the box under certfingerprint in SettingsDatabase. The
 * context, box id and check flag are fixed at construction. checkServerTrusted reads the stored
 * value on each call, so a newly saved fingerprint takes effect at the next handshake. Client
 * checks only log.
 */
package de.galdeto.boxtogo.connection;

import android.content.ContentResolver;
import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Dieser TrustManager prüft auf identität zwischen Zertifikat und gespeicherten Fingerprint
 */
public class TrustAllManager implements X509TrustManager {
    private Context context;
    private int boxId;
    /**
     * Only the value 1 turns on the fingerprint comparison in checkServerTrusted.
     */
    private int checkCert;

    /**
     * Konstruktor.
     */
    public TrustAllManager(Context context, int boxId, int checkCert) {
        this.context = context;
        this.boxId = boxId;
        this.checkCert = checkCert;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String string) throws CertificateException {
        Log.d("TrustAllManager.checkClientTrusted");
    }

    /**
     * Prüft die Identität zwischen Zertifikat und gespeicherten Fingerprint
     */
    @Override
    public void checkServerTrusted(X509Certificate[] cert, String string) throws CertificateException {

        if(checkCert == 1) {
            // Stays null when the chain is empty, so an empty chain is always rejected.
            String fingerprint = null;

            //Ref zu Fingerprint des bekannten Zertifikats
            SettingsDatabase settingsDatabase = SettingsDatabase.getInstance();
            ContentResolver contentResolver = this.context.getContentResolver();
            // Null when nothing is stored for this box. This value and the chain's fingerprint
            // must both be non-empty and equal as strings; otherwise a CertificateException
            // carrying the errorCheckCert text aborts the handshake.
            String fingerprintFromPrefs = settingsDatabase.get(contentResolver, this.boxId, "certfingerprint", null);
            Log.d("TrustAllManager.checkServerTrusted: fingerprint (soll) = " + fingerprintFromPrefs);

            //Ref zu Fingerprint des neuen, unbekannten Zertifikats
            if (cert.length > 0) {
                X509Certificate x509Certificate = cert[0];
                fingerprint = Tools.certificateFingerprint(x509Certificate);
                Log.d("TrustAllManager.checkServerTrusted: fingerprint (ist) = " + fingerprint);
            }

            //Zertifikat und Fingerprint stimmen überein.
            if (Tools.isNotEmpty(fingerprint) && Tools.isNotEmpty(fingerprintFromPrefs) && fingerprint.equals(fingerprintFromPrefs))
                Log.d("TrustAllManager.checkServerTrusted: certs equals");
            else
                throw new CertificateException(this.context.getString(R.string.errorCheckCert));
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

}
