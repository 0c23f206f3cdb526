package de.galdeto.boxtogo.callslist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import androidx.core.app.NotificationCompat;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Speech;
import de.galdeto.boxtogo.utils.Tools;
import java.util.ArrayList;
import java.util.List;

/**
 * List fragment for the calls list. It also owns the static helpers that build the per-box
 * calls-list notification.
 */
public class CallsList extends BoxToGoListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

  /**
   * Rebuilds or cancels the calls-list notification for one box from its unread calls. When silent
   * is true, the notification is still posted, but vibration, sound and speech are suppressed.
   * Lights are not suppressed.
   */
  public static void notification(final Context context, final int boxId, boolean silent) {
    String interval = Settings.getPreference(context, boxId, "intervalcallslist");
    Log.d("CallsList.notification: interval = " + interval);
    boolean notificationEnabled = Settings.getBoolPreference(context, boxId, "notification");
    Log.d("CallsList.notification: doNotification = " + notificationEnabled);
    // An interval of "0,0" turns notifications off even when the notification switch is on.
    boolean doNotification = notificationEnabled && !interval.equals("0,0");
    Log.d("CallsList.notification: doNotification && interval = " + doNotification);

    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    if (doNotification) {
      // A permanent (ongoing) notification is only honoured below API 26; from 26 on this is
      // always false.
      boolean ongoingRequested = Settings.getPreference(context, boxId, "permanentnotification", false) && Build.VERSION.SDK_INT < 26;
      CallsListArray calls = CallsListDatabase.getInstance().loadUnread(context.getContentResolver(), boxId);
      CallsListArray filterCall = calls.filterTypes(Settings.getPreference(context, boxId, "notificationcalltypes"));
      String notificationDevices = Settings.getPreference(context, boxId, "notificationdevices", "");
      
      // The device filter applies only when a device list is configured.
      if (Tools.isNotEmpty(notificationDevices)) {
        filterCall = filterCall.filterDevices(notificationDevices);
      }

      boolean notificationUnknown = Settings.getPreference(context, boxId, "notificationunknown", true);

      if (!notificationUnknown) {
        filterCall = filterCall.filterUnknown();
      }

      String notificationBlacklistStr = Settings.getPreference(context, boxId, "notificationblacklist", "");

      String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
      String areaCode = Settings.getPreference(context, boxId, "areacode", "");

      CallsListArray calls2 = filterCall.filterBlacklist(new ContactList(notificationBlacklistStr), countryCode, areaCode, true);
      // Taken before the calls are marked as notified at the end, so speech only announces calls
      // not yet notified.
      CallsListArray ancNotifiedCalls = calls2.filterNotified(false);
      int newCalls = calls2.size();
      Log.d("CallsList.notification: newCalls = " + newCalls);
      // Stored before any early return, so the count stays current even when nothing is reposted.
      SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "newcalls", newCalls);
      // The first ten filtered calls serve as a fingerprint. An unchanged fingerprint means these
      // calls were already shown.
      String newNotificationShortString = calls2.toShortString(10);
      String lastNotificationShortString = SettingsDatabase.getInstance().get(context.getContentResolver(), boxId, "lastNotificationShortString", null);
      Log.d("CallsList.notification: newNotificationShortString = " + newNotificationShortString);
      Log.d("CallsList.notification: lastNotificationShortString = " + lastNotificationShortString);

      if (Tools.isNotEmpty(newNotificationShortString)) {
        // Saved before the comparison, so the next run compares against this run's calls.
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastNotificationShortString", newNotificationShortString);

        boolean alreadyNotified = Tools.isNotEmpty(lastNotificationShortString) && newNotificationShortString.equals(lastNotificationShortString);
        Log.d("CallsList.notification: alreadyNotified = " + alreadyNotified);

        // An ongoing notification is refreshed every time. Otherwise an unchanged list returns
        // here, which also skips the badge update at the end.
        if (alreadyNotified && !ongoingRequested) {
          return;
        }
      }

      // With no calls left, the summary and the stored per-call ids are cleared. An ongoing
      // notification stays and shows the box name instead.
      if (newCalls <= 0 && !ongoingRequested) {
        Log.d("CallsList.notification: cancel");
        notificationManager.cancel(boxId + 1000);
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "notificationIds", new ArrayList<String>());
      } else {
        boolean doVibrate = Settings.getBoolPreference(context, boxId, "vibrate");
        String ringtoneStr = Settings.getPreference(context, boxId, "ringtone");
        boolean ringtoneBool = Settings.getBoolPreference(context, boxId, "ringtoneStandard");
        boolean lights = Settings.getPreference(context, boxId, "lights", Tools.isFull());
        boolean notificationspeech = Settings.getBoolPreference(context, boxId, "notificationspeech");
        // Speech settings are read without a box id, so they apply to all boxes.
        String speechAnnounce = Settings.getPreference(context, "speechannounce", "0,1,2");
        // Throws NumberFormatException if the stored volume is not an integer.
        int spechVolume = Integer.parseInt(Settings.getPreference(context, "speechvolume", "100"));
        String unknown = context.getString(R.string.unknownCaller);
        int callState = Tools.getPhoneState(context);
        Log.d("CallsList.notification: callState = " + callState);

        Log.d("CallsList.notification: boxId = " + boxId + ", doNotification = " + doNotification + ", interval = "
                + interval + ", permanent = " + ongoingRequested + ", newCalls = " + newCalls + ", vibrate = " + doVibrate + ", ringtone = "
                + ringtoneStr + ", ringtoneStandard = " + ringtoneBool + ", lights = " + lights + ", speechAnnounce = "
                + speechAnnounce + ", spechVolume = " + spechVolume + ", unknown = " + notificationUnknown);

        if (!AreaCodeLookup.isInitialized()) {
          // the area code lookup is needed to format phone numbers below
          Main.initAreaCodeLookup(context);
        }

        String channelName = "callslist__" + boxId;
        String groupName = "callslist_group__" + boxId;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName);
        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel and ongoing are always opposite.
        boolean autoCancelRequested = !ongoingRequested;
        builder.setAutoCancel(autoCancelRequested);
        builder.setOngoing(ongoingRequested);
        Log.d("CallsList.notification: autoCancel = " + autoCancelRequested + ", ongoing = " + ongoingRequested);
        builder.setPriority(newCalls > 0 ? 4 : 1);

        builder.setCategory(NotificationCompat.CATEGORY_MISSED_CALL);
        builder.setNumber(newCalls);

        if (newCalls > 0) {
          CallsListEntry entry = calls2.get(0);

          int icon_id = R.drawable.ic_stat_0;

          // Below API 24, the small icon shows the count, e.g. 3 gives ic_stat_3 and 12 gives
          // ic_stat_9plus. If no such drawable exists, getIdentifier yields 0.
          if (Build.VERSION.SDK_INT < 24) {
            icon_id = context.getResources().getIdentifier("ic_stat_" + (newCalls <= 9 ? String.valueOf(newCalls) : "9plus"), "drawable", context.getPackageName());
          }

          fillNotification(context, builder, entry, icon_id, boxId + 1000);

          if (newCalls > 1) {
            // At most four names are fetched. The first belongs to the entry already shown by
            // fillNotification, so it is dropped.
            List<String> newnameOrPhonenumberList = calls2.getNameOrPhonenumberList(unknown, 4);
            newnameOrPhonenumberList.remove(0);

            for (int i = 0; i < newnameOrPhonenumberList.size(); i++) {
              if (Tools.isPhonenumber(newnameOrPhonenumberList.get(i))) {
                newnameOrPhonenumberList.set(i, AreaCodeLookup.getInstance().getDevidedPhonenumber(context, boxId, newnameOrPhonenumberList.get(i)));
              }
            }

            String newNameOrPhonenumbers = Tools.implode(newnameOrPhonenumberList, ", ");
            if (newCalls > 3) {
              newNameOrPhonenumbers += "...";
            }
            String text;
            // The plural text receives newCalls - 1, the number of calls besides the first.
            if (newnameOrPhonenumberList.size() > 1) {
              text = context.getString(R.string.moreCallsShort, newCalls - 1, newNameOrPhonenumbers);
            } else {
              text = context.getString(R.string.oneMoreCallShort, newNameOrPhonenumbers);
            }
            Log.d("CallsList.notification: text = " + text);
            builder.setContentText(text);
            builder.setTicker(text);

            NotificationCompat.InboxStyle inboxstyle = new NotificationCompat.InboxStyle();

            // The inbox lines skip the first call and stop at index 9, so there are at most nine
            // lines.
            for (int i = 1; i < calls2.size() && i < 10; i++) {
              CallsListEntry otherEntry = calls2.get(i);
              String nameOrPhonenumberAndType = Tools.timeToString(otherEntry.getTime(), context.getResources().getString(R.string.yesterday))
                      + " • " + composeNamePhonenumberAndType(context, otherEntry, AreaCodeLookup.getInstance(), -1);
              // The box name is appended only when more than one box is configured.
              if (BoxChoose.getCount(context) > 1) {
                nameOrPhonenumberAndType = nameOrPhonenumberAndType + " • " + BoxChoose.getBoxName(context, otherEntry.getBoxId());
              }
              inboxstyle.addLine(nameOrPhonenumberAndType);
            }
            builder.setStyle(inboxstyle);
          }

          // From API 24, each call also gets its own notification in the box's group, under the
          // summary posted below.
          if (Build.VERSION.SDK_INT >= 24) {
            List<String> ids = new ArrayList<String>();
            for (CallsListEntry callEntry:calls2) {
              // Example: box 2 with call id 42 gives 300042. Ids stay unique per box only while
              // call ids are below 100000.
              int id = (boxId + 1) * 100000 + (int) callEntry.getId();
              NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(context, channelName);
              fillNotification(context, groupBuilder, callEntry, icon_id, id);
              groupBuilder.setGroup(groupName);
              groupBuilder.setAutoCancel(true);
              groupBuilder.setOngoing(false);
              notificationManager.notify(id, groupBuilder.build());
              // The call id is stored, not the notification id.
              ids.add(String.valueOf(callEntry.getId()));
            }
            SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "notificationIds", ids);

          }
        } else {
          // keine neuen Anrufe
          builder.setContentTitle(Tools.appName(context));
          builder.setContentText(BoxChoose.getBoxName(context, boxId));
          builder.setSmallIcon(R.drawable.ic_stat_0);
          builder.setShowWhen(false);

          int width = notificationLargeIconWidth(context);
          int height = notificationLargeIconHeight(context);

          builder.setLargeIcon(Tools.getResizedBitmap(BitmapFactory.decodeResource(context.getResources(), Tools.appIconId()),
                  width, height));

          Intent intent = new Intent(context, Main.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("boxid", boxId);
          intent.putExtra("tab", "callslist");
          // The request code differs per box, so FLAG_UPDATE_CURRENT does not overwrite another
          // box's pending intent and its "boxid" extra.
          PendingIntent pendingIntent = PendingIntent.getActivity(context, 1000000 * boxId, intent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
          builder.setContentIntent(pendingIntent);
        }

        // Lights, vibration and sound are applied only when the channel is first created. Later
        // changes to these preferences do not reach an existing channel.
        if (Build.VERSION.SDK_INT >= 26) {
          NotificationChannel channel = notificationManager.getNotificationChannel(channelName);
          Tools.updateChannelNames(context, "callslist_", context.getString(R.string.callslist));

          if (channel != null) {
            Log.d("CallsList.notification.channel: name = " + channel.getName() + ", importance = " + channel.getImportance() + ", description = "
                    + channel.getDescription() + ", group = " + channel.getGroup() + ", lockscreenVisibility = " + channel.getLockscreenVisibility()
                    + ", id = " + channel.getId() + ", sound = " + channel.getSound() + ", lights = " + channel.shouldShowLights()
                    + ", vibration = " + channel.shouldVibrate() + ", vibrationPattern = " + channel.getVibrationPattern());
          } else {
            channel = new NotificationChannel(channelName, context.getString(R.string.callslist)
                    + (BoxChoose.getCount(context) > 1 ? " " + BoxChoose.getBoxName(context, boxId) : ""), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(lights);
            channel.setLightColor(Color.RED);
            channel.enableVibration(doVibrate);
            channel.setShowBadge(true);
            AudioAttributes att = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();

            if (Tools.isFull()) {
              // In the full version an empty ringtone preference means a silent channel.
              channel.setSound(Tools.isNotEmpty(ringtoneStr) ? Uri.parse(ringtoneStr) : null, att);
            } else {
              channel.setSound(ringtoneBool ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null, att);
            }

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
          }
        } else {
          // Below API 26, sound and vibration come from builder defaults. Both require new calls
          // and not silent, and sound also requires an idle phone.
          int defaults = 0;

          if (doVibrate && newCalls > 0 && !silent) {
            long[] vibrate = {0, 100, 100, 100};
            builder.setVibrate(vibrate);
            defaults |= Notification.DEFAULT_VIBRATE;
          }

          if (callState == TelephonyManager.CALL_STATE_IDLE) {
            if (Tools.isFull()) {
              if (!ringtoneStr.isEmpty() && newCalls > 0 && !silent) {
                builder.setSound(Uri.parse(ringtoneStr));
              }
            } else if (ringtoneBool && newCalls > 0 && !silent) {
              defaults |= Notification.DEFAULT_SOUND;
            }
          }
          if (lights) {
            defaults |= Notification.DEFAULT_LIGHTS;
          }

          builder.setDefaults(defaults);
        }

        // announce the first call that has not been notified yet
        if (notificationspeech && !silent && !ancNotifiedCalls.isEmpty() && callState == TelephonyManager.CALL_STATE_IDLE) {
          CallsListEntry entry = ancNotifiedCalls.get(0);
          int cCount = ancNotifiedCalls.size();
          String speechText = null;

          String name = entry.getName();
          String phonenumber = entry.getPhonenumber();
          String device = entry.getDevice();

          if (Tools.isEmpty(device)) {
            device = entry.getDisplayName();
          }

          if (Tools.isEmpty(device)) {
            device = entry.getOwnPhonenumber();
          }

          boolean announceDevice = false;

          // speechAnnounce is a comma list of flags: 0 name, 1 number, 2 unknown caller, 3 device.
          // The default "0,1,2" does not announce the device.
          if (speechAnnounce.contains(String.valueOf(3)) && !Tools.isEmpty(device)) {
            announceDevice = true;
          }

          int type = entry.getType();
          String speechSeparator = Settings.getPreference(context, "speechseparator", " ");

          // "*none*" selects an empty separator.
          if (speechSeparator.equals("*none*")) {
            speechSeparator = "";
          }

          Log.d("Tools.notfication.speech: name = " + name + ", phonenumber = " + phonenumber
                  + ", speechAnnounce = " + speechAnnounce + ", newCalls = " + newCalls
                  + ", device = " + device + ", announceDevice = " + announceDevice);

          // choose name, number or unknown caller according to the speech settings
          String nameToSpeak = null;
          // A name equal to the unknown-caller text counts as no name.
          if (Tools.isEmpty(name) || name.equals(unknown)) {
            if (Tools.isEmpty(phonenumber)) {
              if (speechAnnounce.contains(String.valueOf(2))) {
                nameToSpeak = unknown;
              }
            } else if (speechAnnounce.contains(String.valueOf(1))) {
              nameToSpeak = phonenumber;
            }
          } else if (speechAnnounce.contains(String.valueOf(0))) {
            nameToSpeak = name;
          }

          if (nameToSpeak != null) {
            // Types 1 and 2 are spoken as calls, 5 as voicemail and 6 as fax. Any other type
            // produces no speech. Example: cCount 3 gives the "and more" text with 2.
            if (type == 1 || type == 2) {
              if (announceDevice) {
                if (cCount == 1) {
                  speechText = context.getString(R.string.newCallFromTo, nameToSpeak, device);
                } else if (cCount == 2) {
                  speechText = context.getString(R.string.newcallfromtoandonemore, nameToSpeak, device);
                } else {
                  speechText = context.getString(R.string.newcallfromtoandmore, nameToSpeak, device, (cCount - 1));
                }
              } else {
                if (cCount == 1) {
                  speechText = context.getString(R.string.newCallFrom, nameToSpeak);
                } else if (cCount == 2) {
                  speechText = context.getString(R.string.newcallfromandonemore, nameToSpeak);
                } else {
                  speechText = context.getString(R.string.newcallfromandmore, nameToSpeak, (cCount - 1));
                }
              }
            } else if (type == 5) {
              if (announceDevice) {
                if (cCount == 1) {
                  speechText = context.getString(R.string.newVoiceMailFromTo, nameToSpeak, device);
                } else if (cCount == 2) {
                  speechText = context.getString(R.string.newvoicemailfromtoandonemore, nameToSpeak, device);
                } else {
                  speechText = context.getString(R.string.newvoicemailfromtoandmore, nameToSpeak, device, (cCount - 1));
                }
              } else {
                if (cCount == 1) {
                  speechText = context.getString(R.string.newVoiceMailFrom, nameToSpeak);
                } else if (cCount == 2) {
                  speechText = context.getString(R.string.newvoicemailfromandonemore, nameToSpeak);
                } else {
                  speechText = context.getString(R.string.newvoicemailfromandmore, nameToSpeak, (cCount - 1));
                }
              }
            } else if (type == 6) {
              if (announceDevice) {
                if (cCount == 1) {
                  speechText = context.getString(R.string.newFaxFromTo, nameToSpeak, device);
                } else if (cCount == 2) {
                  speechText = context.getString(R.string.newfaxfromtoandonemore, nameToSpeak, device);
                } else {
                  speechText = context.getString(R.string.newfaxfromtoandmore, nameToSpeak, device, (cCount - 1));
                }
              } else {
                if (cCount == 1) {
                  speechText = context.getString(R.string.newFaxFrom, nameToSpeak);
                } else if (cCount == 2) {
                  speechText = context.getString(R.string.newfaxfromandonemore, nameToSpeak);
                } else {
                  speechText = context.getString(R.string.newfaxfromandmore, nameToSpeak, (cCount - 1));
                }
              }
            }
          }

          if (speechText != null) {
            Speech.speech(context, speechText, spechVolume, speechSeparator, null);
          }
        }

        // Notification id 2 is removed whenever there are new calls.
        if (newCalls > 0) {
          notificationManager.cancel(2);
        }

        Log.d("CallsList.notification.notify");

        // Marked as summary of the same group the per-call notifications use.
        builder.setGroup(groupName);
        builder.setGroupSummary(true);

        Notification notification = builder.build();

        // hide the system's right icon view in the notification layouts
        int smallIconViewId = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
        Log.d("CallsList.notification: smallIconViewId = " + smallIconViewId);

        if (smallIconViewId != 0) {
          Log.d("CallsList.notification: contentView = " + notification.contentView);

          if (notification.contentView != null) {
            notification.contentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
          }

          if (notification.headsUpContentView != null) {
            notification.headsUpContentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
          }

          if (notification.bigContentView != null) {
            notification.bigContentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
          }
        }

        // Uses the same id boxId + 1000 that the cancel branches remove.
        notificationManager.notify(boxId + 1000, notification);

        // Mark notified calls as "notified" in database
        final CallsListArray unread = calls;
        unread.filterNotified(false);

        if (!unread.isEmpty()) {
          // The database update runs on its own thread, and the entries are changed there as well.
          new Thread() {
            public void run() {
              for(CallsListEntry entry:unread) {
                entry.setNotified(true);
              }
              CallsListDatabase.getInstance().update(context.getContentResolver(), unread);
            }
          }.start();
        }
      }
    } else {
      // With notifications disabled, the count and stored ids are reset along with the
      // notification.
      Log.d("CallsList.notification: cancel");
      notificationManager.cancel(boxId + 1000);
      SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "newcalls", 0);
      SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "notificationIds", new ArrayList<String>());
    }

    // Runs after every path except the early return for an already shown list.
    updateShortcutBudger(context);
  }

  /**
   * Builds one inbox line. The name comes first, then the number formatted by the lookup (or raw
   * if there is no lookup), then the unknown-caller text. The caller above passes -1, which uses
   * the default text.
   */
  private static String composeNamePhonenumberAndType(Context context, CallsListEntry entry, AreaCodeLookup areaCodeLookup, int type) {
    String path = entry.getPath();
    String nameOrPhonenumber = context.getString(R.string.unknownCaller);

    if (Tools.isNotEmpty(entry.getName())) {
      nameOrPhonenumber = entry.getName();
    } else if (Tools.isNotEmpty(entry.getPhonenumber())) {
      if (areaCodeLookup != null) {
        nameOrPhonenumber = areaCodeLookup.getDevidedPhonenumber(context, entry.getBoxId(), entry.getPhonenumber());
      } else {
        nameOrPhonenumber = entry.getPhonenumber();
      }
    }

    switch (type) {
      case 5:
        // An empty path selects the empty-voicemail or failed-fax text.
        return context.getString(Tools.isNotEmpty(path) ? R.string.voiceMailFrom: R.string.emptyVoiceMailFrom, nameOrPhonenumber);
      case 6:
        return context.getString(Tools.isNotEmpty(path) ? R.string.faxFrom : R.string.failedFaxFrom, nameOrPhonenumber);
      case 2:
        return context.getString(R.string.missedCallFrom, nameOrPhonenumber);
      default:
        return context.getString(R.string.callFrom, nameOrPhonenumber);
    }
  }

  private void scrollIntoViewIfNeeded(CallsListEntry callsListEntry, boolean down) {
    scrollIntoViewIfNeeded(callsListEntry.getId(), down);
  }

}
