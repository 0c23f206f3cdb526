/*
 * Call redirection service that decides for each outgoing call whether to place it unchanged,
 * reroute it to a callthrough number, or cancel it and offer a choice in a notification.
 * onPlaceCall passes the call through when no box has "integration" enabled. It then decodes the
 * number and cleans it, and checks the callthrough whitelist before the blacklist. After that it
 * cancels only when CALL_PHONE is granted, notifications are allowed, no noRedirectNextCall
 * happened within the last 20 seconds and zen mode is off. makeNotification builds the choice
 * notification: box radio rows and anonymous/remember checkboxes send broadcasts to
 * IntegrationNotificationReceiver, while the call, callthrough and dial helper actions open
 * IntegrationHelper. noRedirectNextCall and onPlaceCall share the "lastCallForRedirect" timestamp
 * preference.
 */
package de.galdeto.boxtogo.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.integration.IntegrationHelper;
import de.galdeto.boxtogo.receiver.IntegrationNotificationReceiver;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * special service to manage outgoing calls and redirect them
 * works only from Android 10 (Q) and above
 ******************************************************************************
 */
@RequiresApi(api = Build.VERSION_CODES.Q)
public class IntegrationService extends CallRedirectionService {

  /**
   * These values serve both as the "id" extra and as PendingIntent request codes, so each checkbox
   * and action gets its own PendingIntent and FLAG_UPDATE_CURRENT refreshes only that one.
   */
  public final static int ID_REMEMBER_CHOICE = -1;
  public final static int ID_ANONYMOUS = -2;
  public final static int ID_CALL = -3;
  public final static int ID_CALLTHROUGH = -4;
  public final static int ID_DIAL_HELPER = -5;

  /**
   * Window in milliseconds (20 seconds) after noRedirectNextCall during which outgoing calls are
   * placed unchanged.
   */
  public final static long maxTinediffForPlaceCallUnmodified = 20000;

  /**
   * create notification for call through
   *@param boxId boxId
   * @param phonenumber phonenumber
   * @param name name
   * @param rememberChoice rememberChoice
   * @param anonymous anonymous
   */
  @SuppressLint("WrongConstant")
  static public void makeNotification(Context context, int boxId, String phonenumber,
                                      String name, boolean rememberChoice, boolean anonymous) {
    Log.d("IntegrationService.makeNotification: boxId = " + boxId + ", phonenumber = " + phonenumber +
        ", rememberChoice = " + rememberChoice + ", anonymous = " + anonymous);

    // The title falls back to the number unless a contact name or the passed name is available.
    String notificationTitle = phonenumber;
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "integrationService")
        .setSmallIcon(R.drawable.ic_stat_call)
        .setPriority(NotificationManager.IMPORTANCE_MAX)
        .setShowWhen(false)
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

    // When the lookup returns rows, the contact's display name replaces the passed name and its
    // photo, if any, becomes the large icon. The cursor is closed whenever it is non-null.
    Cursor phones = CallsList.lookupPhonenumber(context, phonenumber, phonenumber, phonenumber);
    if (phones != null) {
      if (phones.getCount() > 0) {
        name = phones.getString(phones.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        Log.d("IntegrationService.makeNotification: name = " + name);
        long contactId = phones.getLong(phones
            .getColumnIndex(ContactsContract.PhoneLookup._ID));
        Bitmap photo = CallsList.readPhoto(context, contactId);
        Log.d("IntegrationService.makeNotification: photo = " + photo);
        if (photo != null) {
          notificationBuilder.setLargeIcon(photo);
        }
      }
      phones.close();
    }

    if (Tools.isNotEmpty(name)) {
      notificationTitle = name;
    }

    // Shared extras copied into every click intent below, so each receiver or activity gets the
    // box, number, name and both flags of this notification.
    Intent extras = new Intent();
    extras.putExtra("boxid", boxId);
    extras.putExtra("phonenumber", phonenumber);
    extras.putExtra("name", name);
    extras.putExtra("rememberChoice", rememberChoice);
    extras.putExtra("anonymous", anonymous);

    notificationBuilder.setContentTitle(notificationTitle);

    RemoteViews notificationBig = new RemoteViews(context.getPackageName(), R.layout.integration_notification_big);
    notificationBig.setTextViewText(R.id.notification_title, notificationTitle);

    // image settings
    notificationBig.setImageViewResource(R.id.imageSettings, Settings.drawableResIdSystem(
        context, R.drawable.ic_action_settings));
    Intent intent = new Intent(context, Settings.class);
    intent.putExtra("boxid", boxId);
    intent.putExtra("header", "header_callthrough");
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The settings icon opens the callthrough section of Settings for this box.
    PendingIntent piSettings = PendingIntent.getActivity(context, 0, intent, Tools.pendingIntentFlag()
        + PendingIntent.FLAG_UPDATE_CURRENT);
    notificationBig.setOnClickPendingIntent(R.id.imageSettings, piSettings);

    // content
    RemoteViews rlBox;
    PendingIntent piBox;
    Intent clickIntent;

    // Box radio rows are added only when more than one box has "integration" enabled; with one box
    // there is nothing to choose.
    int countIntegrationActive = 0;
    for (int boxIdActive : BoxChoose.getBoxIdSet(context)) {
      if (Settings.getPreference(context, boxIdActive,"integration", false)) {
        countIntegrationActive++;
      }
    }

    if (countIntegrationActive > 1) {
      for (int boxIdActive : BoxChoose.getBoxIdSet(context)) {
        if (Settings.getPreference(context, boxIdActive,"integration", false)) {
          rlBox = new RemoteViews(context.getPackageName(), R.layout.remote_view_radio_button);
          notificationBig.addView(R.id.container, rlBox);
          rlBox.setTextViewText(R.id.title, BoxChoose.getBoxName(context, boxIdActive));
          // The row for the currently chosen box shows the checked radio icon; all others show
          // unchecked.
          rlBox.setImageViewResource(R.id.image, Settings.drawableResIdSystem(
              context, (boxIdActive == boxId ?
                  R.drawable.widget_radio_button_checked :
                  R.drawable.widget_radio_button_unchecked)));

          clickIntent = new Intent(context, IntegrationNotificationReceiver.class).putExtras(extras);
          clickIntent.putExtra("id", boxIdActive);

          // The box id is used as the request code and as "id", so each radio row has a distinct
          // PendingIntent.
          piBox = PendingIntent.getBroadcast(context, boxIdActive, clickIntent, Tools.pendingIntentFlag()
              + PendingIntent.FLAG_UPDATE_CURRENT);
          rlBox.setOnClickPendingIntent(R.id.content, piBox);
        }
      }
    }

    RemoteViews rlAnonymous = new RemoteViews(context.getPackageName(), R.layout.remote_view_checkbox);
    notificationBig.addView(R.id.container, rlAnonymous);
    rlAnonymous.setTextViewText(R.id.title, context.getString(R.string.dialAnonymous));
    rlAnonymous.setImageViewResource(R.id.image, Settings.drawableResIdSystem(
        context, (anonymous ? R.drawable.widget_checkbox_on : R.drawable.widget_checkbox_off)));
    // A tap sends ID_ANONYMOUS to the receiver together with the current anonymous flag.
    clickIntent = new Intent(context, IntegrationNotificationReceiver.class).putExtras(extras);
    clickIntent.putExtra("id", ID_ANONYMOUS);
    PendingIntent piAnonymous = PendingIntent.getBroadcast(context, ID_ANONYMOUS, clickIntent, Tools.pendingIntentFlag()
        + PendingIntent.FLAG_UPDATE_CURRENT);
    rlAnonymous.setOnClickPendingIntent(R.id.content, piAnonymous);

    RemoteViews rlRemember = new RemoteViews(context.getPackageName(), R.layout.remote_view_checkbox);
    notificationBig.addView(R.id.container, rlRemember);
    rlRemember.setTextViewText(R.id.title, context.getString(R.string.rememberChoice));
    rlRemember.setImageViewResource(R.id.image, Settings.drawableResIdSystem(
        context, (rememberChoice ? R.drawable.widget_checkbox_on : R.drawable.widget_checkbox_off)));
    // A tap sends ID_REMEMBER_CHOICE to the receiver together with the current rememberChoice
    // flag.
    clickIntent = new Intent(context, IntegrationNotificationReceiver.class).putExtras(extras);
    clickIntent.putExtra("id", ID_REMEMBER_CHOICE);
    PendingIntent piRemember = PendingIntent.getBroadcast(context, ID_REMEMBER_CHOICE, clickIntent, Tools.pendingIntentFlag()
        + PendingIntent.FLAG_UPDATE_CURRENT);
    rlRemember.setOnClickPendingIntent(R.id.content, piRemember);

    notificationBuilder.setCustomBigContentView(notificationBig);

    NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);

    String CHANNEL_ID = "integrationService";

    // The channel is created only when missing, with high importance and no sound, lights,
    // vibration or badge; an existing channel keeps its settings.
    NotificationChannel channel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
    if (channel == null) {
      channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.headerCallthroughTitle), NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(context.getString(R.string.headerCallthroughTitle));
      channel.enableLights(false);
      channel.enableVibration(false);
      channel.setShowBadge(false);
      channel.setSound(null, null);
      mNotificationManager.createNotificationChannel(channel);
      notificationBuilder.setChannelId(CHANNEL_ID);
    }

    // Each action opens IntegrationHelper with the same extras and a different "mode"; the request
    // codes ID_CALL, ID_CALLTHROUGH and ID_DIAL_HELPER keep the three PendingIntents apart.
    Intent intentCall = new Intent(context, IntegrationHelper.class).putExtras(extras);
    intentCall.putExtra("mode", IntegrationHelper.DIAL_MODE_PHONE);
    PendingIntent piCall = PendingIntent.getActivity(context, ID_CALL, intentCall, Tools.pendingIntentFlag()
        + PendingIntent.FLAG_UPDATE_CURRENT);
    notificationBuilder.addAction(Settings.drawableResIdSystem(context, R.drawable.ic_action_call), context.getString(R.string.call), piCall);

    // The callthrough action appears only when IntegrationHelper reports callthrough enabled for
    // the chosen box.
    if (IntegrationHelper.callthroughEnabled(context, boxId)) {
      Intent intentCallthrough = new Intent(context, IntegrationHelper.class).putExtras(extras);
      intentCallthrough.putExtra("mode", IntegrationHelper.DIAL_MODE_CALLTHROUGH);
      PendingIntent piCallthrough = PendingIntent.getActivity(context, ID_CALLTHROUGH, intentCallthrough, Tools.pendingIntentFlag()
          + PendingIntent.FLAG_UPDATE_CURRENT);
      notificationBuilder.addAction(Settings.drawableResIdSystem(context, R.drawable.ic_menu_callthrough), context.getString(R.string.callthrough), piCallthrough);
    }

    // The full-screen intent reuses piCall, so it leads to the same target as the Call action.
    notificationBuilder.setFullScreenIntent(piCall, true);

    Intent intentDialHelper = new Intent(context, IntegrationHelper.class).putExtras(extras);
    intentDialHelper.putExtra("mode", IntegrationHelper.DIAL_MODE_DIAL_HELPER);
    PendingIntent piDialHelper = PendingIntent.getActivity(context, ID_DIAL_HELPER, intentDialHelper, Tools.pendingIntentFlag()
        + PendingIntent.FLAG_UPDATE_CURRENT);
    notificationBuilder.addAction(Settings.drawableResIdSystem(context, R.drawable.ic_action_dialpad), context.getString(R.string.dialHelper), piDialHelper);

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    if (notificationManager.areNotificationsEnabled()) {
      // The fixed id 7 makes each new choice notification replace the previous one; nothing is
      // posted if notifications are disabled.
      notificationManager.notify(7, notificationBuilder.build());
    }
  }

  /**
   * do not redirect next call, call directly
   */
  static public void noRedirectNextCall(Context context) {
    Log.d("IntegrationService.noRedirectNextCall");
    // Stores the current time; onPlaceCall places calls unchanged while less than
    // maxTinediffForPlaceCallUnmodified has passed since this call.
    Settings.setPreference(context, "lastCallForRedirect", System.currentTimeMillis());
  }

  /**
   * Redirects an outgoing call via callthrough, places it unmodified, or cancels it
   * and shows a notification to choose how to dial.
   * @param uri the telephone number of the outgoing call
   * @param handle the Phone Account Handle for the phone system
   * @param allowInteractiveResponse whether user interaction is allowed for this call
   */
  @Override
  public void onPlaceCall(@NonNull Uri uri, @NonNull PhoneAccountHandle handle, boolean allowInteractiveResponse) {
    // The box comes from "lastIntegrationBoxId", defaulting to the current box, and is then
    // checked by BoxChoose.validBoxId.
    int lastIntegrationBoxId = Settings.getPreference(this, "lastIntegrationBoxId", BoxChoose.getBoxId(this));
    int boxIdCallthrough;
    int boxId = BoxChoose.validBoxId(this, lastIntegrationBoxId, false);
    Log.d("IntegrationService.onPlaceCall: boxId = " + boxId + ", handle = \"" + uri + "\"");

    String phonenumber = uri.toString();

    int countIntegrationActive = 0;
    for (int boxIdActive : BoxChoose.getBoxIdSet(this)) {
      if (Settings.getPreference(this, boxIdActive,"integration", false)) {
        countIntegrationActive++;
      }
    }
    // With no box using integration, every call goes through unchanged before any number handling.
    if (countIntegrationActive == 0) { // no integration with call redirect active
      Log.d("IntegrationService.onPlaceCall: integrationActiveCount == 0, placeCallUnmodified");
      placeCallUnmodified();
      return;
    }

    // Percent-encoded numbers are URL-decoded, e.g. "%2B" becomes "+". If decoding throws, the
    // error is logged and the raw string is used.
    if (phonenumber.contains("%")) {
      try {
        phonenumber = URLDecoder.decode(phonenumber, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.w("IntegrationService.onPlaceCall", e);
      }
    }

    Log.d("IntegrationService.onPlaceCall: phonenumber = " + phonenumber);
    // Removes the "tel:" scheme, e.g. "tel:123" becomes "123", before Tools.cleanPhonenumber.
    if (phonenumber.startsWith("tel:")) {
      phonenumber = phonenumber.substring(4);
    }
    Log.d("IntegrationService.onPlaceCall: phonenumber = " + phonenumber);
    phonenumber = Tools.cleanPhonenumber(phonenumber);
    Log.d("IntegrationService.onPlaceCall: phonenumber = " + phonenumber);

    // Is boxId with callthrough defined?
    boxIdCallthrough = IntegrationHelper.inCallthroughWhitelist(this, phonenumber);
    boolean inBlacklist = IntegrationHelper.inBlacklist(this, phonenumber);
    Log.d("IntegrationService.onPlaceCall: boxIdCallthrough = " + boxIdCallthrough);
    Log.d("IntegrationService.onPlaceCall: inBlacklist = " + inBlacklist);

    // Integer.MAX_VALUE from inCallthroughWhitelist means no whitelisted box; any other value is
    // the box whose callthrough number is dialled. The whitelist is checked first, so a number
    // found in both lists is still redirected.
    if (boxIdCallthrough != Integer.MAX_VALUE) {
      String callthroughNumber = CallsList.callthroughNumber(this, boxIdCallthrough, phonenumber, false);
      Log.d("IntegrationService.onPlaceCall: redirectCall to " + callthroughNumber);
      Uri uri1 = Tools.phonenumberToUri(callthroughNumber);
      Log.d("IntegrationService.onPlaceCall: uri = " + uri1);
      // Redirects without asking the user (false), or places the original call if the callthrough
      // number gives no URI.
      if (uri1 != null) {
        redirectCall(uri1, handle, false);
      } else {
        placeCallUnmodified();
      }
      return;
    } else if (inBlacklist) {
      Log.d("IntegrationService.onPlaceCall: placeCallUnmodified");
      placeCallUnmodified();
      return;
    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
      boolean areNotificationsEnabled =
          NotificationManagerCompat.from(this).areNotificationsEnabled();
      NotificationChannel notificationChannel =
          NotificationManagerCompat.from(this).getNotificationChannel("integrationService");

      // A missing channel does not block the notification path, since makeNotification creates it;
      // only disabled notifications or a channel set to IMPORTANCE_NONE do.
      if (!areNotificationsEnabled
          || (notificationChannel != null && notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
        Log.d("IntegrationService.onPlaceCall: notification or channel not granted, placeCallUnmodified");
        placeCallUnmodified();
      } else {
        // last time last call
        long tinediff = System.currentTimeMillis() - Settings.getPreference(this, "lastCallForRedirect", 0l);
        Log.d("IntegrationService.onPlaceCall: lastCallForRedirect_diff = " + tinediff);
        // Example: noRedirectNextCall 5000 ms ago gives 5000 < 20000, so the call is placed
        // unchanged. With no stored time the default 0 makes tinediff the full current time, so
        // this check never triggers.
        if (tinediff < maxTinediffForPlaceCallUnmodified) {
          Log.d("IntegrationService.onPlaceCall: last call < " + maxTinediffForPlaceCallUnmodified + "ms, placeCallUnmodified");
          placeCallUnmodified();
        } else {
          // check that zenMode is inactive --> redirect
          int zenModeInt = 0;
          try {
            // The global "zen_mode" setting is 0 when Do Not Disturb is off. If reading it throws,
            // the value stays 0 and the redirect path continues.
            zenModeInt = android.provider.Settings.Global.getInt(getContentResolver(), "zen_mode");
          } catch (Exception e) {
            Log.w("IntegrationService.onPlaceCall", e);
          }
          Log.d("IntegrationService.onPlaceCall: zenMode = " + zenModeInt);
          if (zenModeInt > 0) {
            Log.d("IntegrationService.onPlaceCall: zenMode, placeCallUnmodified");
            placeCallUnmodified();
          } else {
            Log.d("IntegrationService.onPlaceCall: cancelCall");
            // The call is cancelled first; the notification then gets a null name so the contact
            // lookup in makeNotification can fill it, with both flags off.
            cancelCall();
            IntegrationService.makeNotification(this, boxId, phonenumber, null, false, false);
          }
        }
      }
    } else {
      Log.d("IntegrationService.onPlaceCall: permission callPhone not granted, placeCallUnmodified");
      placeCallUnmodified();
    }
  }

}
