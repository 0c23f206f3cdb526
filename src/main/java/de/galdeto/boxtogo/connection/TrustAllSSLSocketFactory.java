/*
 * Builds a TLS socket factory around an SSLContext whose only trust manager is a TrustAllManager,
 * and wraps each socket it creates. Every createSocket variant calls the inner factory and then
 * passes the result through setupCipherSuites. That method moves preferred cipher suites to the
 * front of the enabled list and registers this object as the socket's handshake listener. When a
 * handshake completes, the event goes to every listener added through
 * addHandshareCompletedListener. certificateFingerprint can then derive a fingerprint from that
 * event. Preferred suites must be set before a socket is created to affect it.
 */
package de.galdeto.boxtogo.connection;

import android.content.Context;

import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

// Creating an SSLSocketFactory that bypasses certificate chain validation
public class TrustAllSSLSocketFactory extends SSLSocketFactory implements HandshakeCompletedListener {
	/**
	 * Built once in the constructor; every createSocket call delegates to it.
	 */
	private SSLSocketFactory factory;
	/**
	 * Suites to put first on each new socket; null leaves the socket's enabled suites as they are.
	 */
	private String[]         preferredCipherSuites   = null;
	/**
	 * Listeners called in the order they were added whenever any socket made here completes a
	 * handshake. Duplicates are kept, so a listener added twice is called twice.
	 */
	private List<HandshakeCompletedListener> handshakeCompletedListener = new ArrayList<HandshakeCompletedListener>();

	/**
	 * Passes context, boxId and checkCert to TrustAllManager. Null key managers and a null random
	 * let the installed providers supply defaults. Any exception while building the context is
	 * logged and not rethrown, and factory is then left unset.
	 */
	public TrustAllSSLSocketFactory(final Context context, int boxId, int checkCert) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
		super();
		Log.d("TrustAllSSLSocketFactory.Contructor");

		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new TrustAllManager(context, boxId, checkCert) }, null);

			this.factory = sslContext.getSocketFactory();
		} catch (Exception e) {
			Log.w("TrustAllSSLSocketFactory.Contructor", e);
		}
	}

	public void addHandshareCompletedListener(HandshakeCompletedListener handshakeCompletedListener) {
		this.handshakeCompletedListener.add(handshakeCompletedListener);
	}

	/**
	 * Removes one occurrence. Sockets already created still report to this object, so the removed
	 * listener simply stops receiving their events.
	 */
	public void removeHandshareCompletedListener(HandshakeCompletedListener handshakeCompletedListener) {
		this.handshakeCompletedListener.remove(handshakeCompletedListener);
	}

	/**
	 * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
	 * socket also closes the underlying one.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		Socket returnValue = factory.createSocket(socket, host, port, autoClose);
		setupCipherSuites(returnValue);
		return returnValue;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return null;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return null;
	}

	/**
	 * Returns an unconnected socket whose cipher settings are already in place before any
	 * handshake.
	 */
	@Override
	public Socket createSocket() throws IOException {
		Socket returnValue = factory.createSocket();
		setupCipherSuites(returnValue);
		return returnValue;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		Socket returnValue = factory.createSocket(address, port, localAddress, localPort);
		setupCipherSuites(returnValue);
		return returnValue;
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		Socket returnValue = factory.createSocket(host, port);
		setupCipherSuites(returnValue);
		return returnValue;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		Socket returnValue = factory.createSocket(host, port, localAddress, localPort);
		setupCipherSuites(returnValue);
		return returnValue;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		Socket returnValue = factory.createSocket(host, port);
		setupCipherSuites(returnValue);
		return returnValue;
	}

	/**
	 * Expects an SSLSocket; any other socket type throws ClassCastException. Each preferred suite
	 * is inserted at index 0, so later entries end up first. Example: enabled [A,B], supported
	 * [A,B,C,D], preferred [C,D,A] gives [D,C,A,B]. A is skipped because it is already enabled,
	 * and it is not moved. Unsupported suites are dropped.
	 */
	public void setupCipherSuites(Socket socket) {
		SSLSocket     sslSocket            = (SSLSocket) socket;
		ArrayList<String>  supportedCipherSuites= new ArrayList<String>(Arrays.asList(sslSocket.getSupportedCipherSuites()));

		ArrayList<String>  enabledCipherSuites  = new ArrayList<String>(Arrays.asList(sslSocket.getEnabledCipherSuites()));

		if (preferredCipherSuites != null) {
			for (String preferredCipherSuite : new ArrayList<String>(Arrays.asList(preferredCipherSuites))) {
				// add preferred entries to beginning of list if cipher is not enabled yet
				if (enabledCipherSuites.contains(preferredCipherSuite) == false && supportedCipherSuites.contains(preferredCipherSuite)) {
					enabledCipherSuites.add(0, preferredCipherSuite);
				}
			}

			sslSocket.setEnabledCipherSuites(enabledCipherSuites.toArray(new String[enabledCipherSuites.size()]));

			enabledCipherSuites  = new ArrayList<String>(Arrays.asList(sslSocket.getEnabledCipherSuites()));
		}

		// Runs even when no preferred suites are set, so every socket's handshake reaches
		// handshakeCompleted.
		sslSocket.addHandshakeCompletedListener(this);
	}

	/**
	 * Replaces any earlier list with a one-element array.
	 */
	public void        setPreferredCipherSuite(String preferredCipherSuite) { this.preferredCipherSuites = new String[] { preferredCipherSuite }; }
	public String[]    getPreferredCipherSuites() { return this.preferredCipherSuites; }
	/**
	 * Stores the caller's array reference, so later changes to that array affect sockets created
	 * afterwards.
	 */
	public void        setPreferredCipherSuites(String[] preferredCipherSuites) { this.preferredCipherSuites = preferredCipherSuites; }

	/**
	 * Returns Tools' fingerprint of the first peer certificate. It returns null when there are no
	 * certificates or when getPeerCertificates throws, as it does for an unverified peer.
	 */
	public String certificateFingerprint(HandshakeCompletedEvent handshakeCompletedEvent) {
		try {
			Certificate[] certs = handshakeCompletedEvent.getPeerCertificates();
			if ((certs != null) && (certs.length > 0)) {
				if (certs.length > 0) {
					// fingerprint of the first (peer) certificate in the chain
					return Tools.certificateFingerprint(certs[0]);
				}
			}
		} catch (Exception e) {
			Log.w("TrustAllSSLSocketFactory.certificateFingerprint", e);
		}
		return null;
	}

	/**
	 * Forwards the event synchronously to each registered listener; a listener that throws stops
	 * the ones after it from being called.
	 */
	@Override
	public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
		for (HandshakeCompletedListener listener : handshakeCompletedListener) {
			listener.handshakeCompleted(handshakeCompletedEvent);
		}
	}
}
