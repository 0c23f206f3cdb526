/*
 * Wraps another SSLSocketFactory and moves one fixed cipher suite to the front of the suite lists
 * it reports and enables. Every createSocket overload lets the delegate build the socket and casts
 * it to SSLSocket. It then replaces the socket's enabled suites with the delegate's default list,
 * reordered by setupPreferredDefaultCipherSuites. getDefaultCipherSuites and
 * getSupportedCipherSuites return the delegate's lists reordered the same way. The delegate is
 * queried afresh on every call, and nothing is cached.
 */
package de.galdeto.boxtogo.connection;

import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory, die eine bevorzugte Cipher Suite an den Anfang der Liste stellt
 */
public class PrefSSLSocketFactory extends SSLSocketFactory {
    /**
     * Always placed at index 0 of each returned list, even when the delegate's list does not
     * contain it.
     */
    private static final String PREFERRED_CIPHER_SUITE = "TLS_RSA_WITH_AES_128_CBC_SHA";
    /**
     * Builds every socket and supplies the base suite lists; set once in the constructor.
     */
    private final SSLSocketFactory delegate;

    /**
     * Konstruktor
     * @param delegate SSL Factory
     */
    public PrefSSLSocketFactory(SSLSocketFactory delegate) {
        Log.d("PrefSSLSocketFactory.Constructor");
        this.delegate = delegate;
    }

    /**
     * Liefert die standard Cipher Suites mit der bevorzugten Cipher Suite an erster Stelle
     * @return Cipher Suites
     */
    @Override
    public String[] getDefaultCipherSuites() {
        Log.d("PrefSSLSocketFactory.getDefaultCipherSuites");
        return setupPreferredDefaultCipherSuites(this.delegate);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        Log.d("PrefSSLSocketFactory.getSupportedCipherSuites");
        return setupPreferredSupportedCipherSuites(this.delegate);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Log.d("PrefSSLSocketFactory.createSocket");

        // The delegate opens the connection; only the enabled suites are changed afterwards.
        Socket so = this.delegate.createSocket(host, port);

        String[] cipherSuites = setupPreferredDefaultCipherSuites(this.delegate);
        // The cast assumes the delegate returns an SSLSocket; any other Socket type raises
        // ClassCastException here.
        SSLSocket sslSocket = (SSLSocket) so;
        // If this socket does not support the preferred suite, setEnabledCipherSuites throws
        // IllegalArgumentException and no socket is returned.
        sslSocket.setEnabledCipherSuites(cipherSuites);

        Log.d("PrefSSLSocketFactory.createSocket: getEnabledCipherSuites = " + Tools.implode(sslSocket.getEnabledCipherSuites(), ","));

        return so;
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        Log.d("PrefSSLSocketFactory.createSocket");

        Socket so = this.delegate.createSocket(address, port);

        String[] cipherSuites = setupPreferredDefaultCipherSuites(this.delegate);
        SSLSocket sslSocket = (SSLSocket) so;
        sslSocket.setEnabledCipherSuites(cipherSuites);

        Log.d("PrefSSLSocketFactory.createSocket: getEnabledCipherSuites = " + Tools.implode(sslSocket.getEnabledCipherSuites(), ","));

        return so;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        Log.d("PrefSSLSocketFactory.createSocket");

        // Layers TLS over the existing socket s; autoClose decides whether closing the TLS socket
        // also closes s.
        Socket so = this.delegate.createSocket(s, host, port, autoClose);

        String[] cipherSuites = setupPreferredDefaultCipherSuites(this.delegate);
        SSLSocket sslSocket = (SSLSocket) so;
        sslSocket.setEnabledCipherSuites(cipherSuites);

        Log.d("PrefSSLSocketFactory.createSocket: getEnabledCipherSuites = " + Tools.implode(sslSocket.getEnabledCipherSuites(), ","));

        return so;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        Log.d("PrefSSLSocketFactory.createSocket");

        Socket so = this.delegate.createSocket(host, port, localHost, localPort);

        String[] cipherSuites = setupPreferredDefaultCipherSuites(this.delegate);
        SSLSocket sslSocket = (SSLSocket) so;
        sslSocket.setEnabledCipherSuites(cipherSuites);

        Log.d("PrefSSLSocketFactory.createSocket: getEnabledCipherSuites = " + Tools.implode(sslSocket.getEnabledCipherSuites(), ","));

        return so;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Log.d("PrefSSLSocketFactory.createSocket");

        Socket so = this.delegate.createSocket(address, port, localAddress, localPort);

        String[] cipherSuites = setupPreferredDefaultCipherSuites(this.delegate);
        SSLSocket sslSocket = (SSLSocket) so;
        sslSocket.setEnabledCipherSuites(cipherSuites);

        Log.d("PrefSSLSocketFactory.createSocket: getEnabledCipherSuites = " + Tools.implode(sslSocket.getEnabledCipherSuites(), ","));

        return so;
    }

    /**
     * Example: defaults [A, P, B], with P the preferred suite, become [A, B] after remove and [P,
     * A, B] after add(0). Defaults [A, B] without P become [P, A, B]. Removing first keeps P from
     * appearing twice. The copy into an ArrayList is needed because Arrays.asList returns a
     * fixed-size list that rejects remove and add.
     */
    private static String[] setupPreferredDefaultCipherSuites(SSLSocketFactory ssf) {
        String[] cipherSuites = ssf.getDefaultCipherSuites();
        List<String> cipherSuite = new ArrayList<String>(Arrays.asList(cipherSuites));
        cipherSuite.remove(PREFERRED_CIPHER_SUITE);
        cipherSuite.add(0, PREFERRED_CIPHER_SUITE);
        cipherSuites = cipherSuite.toArray(new String[cipherSuite.size()]);
        return cipherSuites;
    }

    /**
     * Same reordering as setupPreferredDefaultCipherSuites, applied to the delegate's supported
     * list instead of its default list.
     */
    private static String[] setupPreferredSupportedCipherSuites(SSLSocketFactory ssf) {
        String[] cipherSuites = ssf.getSupportedCipherSuites();
        List<String> cipherSuite = new ArrayList<String>(Arrays.asList(cipherSuites));
        cipherSuite.remove(PREFERRED_CIPHER_SUITE);
        cipherSuite.add(0, PREFERRED_CIPHER_SUITE);
        cipherSuites = cipherSuite.toArray(new String[cipherSuite.size()]);
        return cipherSuites;
    }
}
