/*
 * Every method here is a single expression that builds a platform object (notification channel,
 * shortcut builder, fingerprint crypto object, EXIF reader, locale list, keystore spec builder) or
 * forwards a call to the Main or IntegrationService instance it is given. The class keeps no
 * state, and callers need no setup before using any of its methods.
 */
package de.galdeto.boxtogo.main;

import android.app.NotificationChannel;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.LocaleList;
import android.security.keystore.KeyGenParameterSpec;
import android.telecom.PhoneAccountHandle;

import de.galdeto.boxtogo.services.IntegrationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.crypto.Cipher;

// Wrappers around framework calls of newer API levels.
public final class ApiModelHelper {

	public static NotificationChannel newNotificationChannel(String channelId, CharSequence name, int importance) { return new NotificationChannel(channelId, name, importance); }

	public static ContentResolver contentResolverOf(IntegrationService service) { return service.getContentResolver(); }

	public static ShortcutInfo.Builder newShortcutInfoBuilder(Context context, String id) { return new ShortcutInfo.Builder(context, id); }

	public static FingerprintManager.CryptoObject newCryptoObject(Cipher cipher) { return new FingerprintManager.CryptoObject(cipher); }

	/**
	 * The stream-based ExifInterface constructor reads the stream and throws IOException if that
	 * read fails.
	 */
	public static ExifInterface newExifInterface(InputStream inputStream) throws IOException { return new ExifInterface(inputStream); }

	public static LocaleList newLocaleList(Locale[] localeArray) { return new LocaleList(localeArray); }

	public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String keystoreAlias, int purposes) { return new KeyGenParameterSpec.Builder(keystoreAlias, purposes); }

	/**
	 * Uses the Class-typed getSystemService overload and returns Object, so the caller must cast
	 * the result to the service type it asked for.
	 */
	public static Object getSystemService(Main main, Class serviceClass) { return main.getSystemService(serviceClass); }

	public static void noOp() {}

	/**
	 * The three call-handling methods below pass the decision about the current call on to the
	 * given service unchanged.
	 */
	public static void placeCallUnmodified(IntegrationService service) { service.placeCallUnmodified(); }

	public static void redirectCall(IntegrationService service, Uri handle, PhoneAccountHandle phoneAccountHandle, boolean ringing) { service.redirectCall(handle, phoneAccountHandle, ringing); }

	public static void noOp1() {}

	public static void cancelCall(IntegrationService service) { service.cancelCall(); }

	public static void noOp2() {}

	public static void noOp3() {}

	public static void noOp4() {}
}
