package de.galdeto.boxtogo.callslist;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.receiver.AlarmReceiver;
import de.galdeto.boxtogo.settings.BoxInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The periodic refresh (alarm) posts the new-call notification; showing the tab clears it. */
public class CallsListNotificationTest extends CallsTestBase {

    private static CallsListEntry callMonitorRow(String number, String time) {
        CallsListEntry entry = new CallsListEntry();
        entry.setBoxId(0);
        entry.setType(8);
        entry.setPhonenumber(number);
        entry.setTime(time);
        entry.setLine("8;" + time + ";;" + number);
        return entry;
    }

    private String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void alarmRefreshNotifiesNewCallsTheCallMonitorDidNotShowAndTheTabClearsIt() throws Exception {
        // the app ran before (it read the box info) and is closed now
        ActivityController<Main> earlier = Robolectric.buildActivity(Main.class).setup();
        runUntil(() -> !BoxInfo.isUndefined(app, 0));
        earlier.pause().stop().destroy();
        // the call monitor showed the fax (it saw it a minute early) and, in the evening, a call from
        // Anna's number; the calls since the fax are new
        CallsListArray seen = new CallsListArray();
        seen.add(callMonitorRow("0691234567", "13.01.25 10:09"));
        seen.add(callMonitorRow("030123456", "15.01.25 21:12"));
        CallsListDatabase.getInstance().save(app.getContentResolver(), 0, seen);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("boxid", 0).putExtra("action", "callslist")
                .putExtra("interval", 900000L).putExtra("iswifi", true));
        assertTrue(runUntil(() -> notifications.getNotification(1000) != null));

        // incoming, missed, voice message and fax types notify: Anna in, 089 missed, the voice message
        Notification summary = notifications.getNotification(1000);
        assertEquals(3, summary.number);
        assertEquals("Call from Anna Beispiel", title(summary));
        assertEquals("callslist__0", summary.getChannelId());
        assertEquals(3, SettingsDatabase.getInstance().getInt(app.getContentResolver(), 0, "newcalls", 0));
        assertEquals(4, notifications.size());
        CallsListArray unread = CallsListDatabase.getInstance().loadUnread(app.getContentResolver(), 0);
        assertEquals("Missed call from 089-1234567", title(notifications.getNotification(100000 + (int) unread.get(1).getId())));
        assertEquals("Voice message from 040-1234567", title(notifications.getNotification(100000 + (int) unread.get(3).getId())));

        // the voice message's Play opens Main on its row, which plays the downloaded message
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Notification voiceMessage = notifications.getNotification(100000 + (int) unread.get(3).getId());
        assertEquals("Play", voiceMessage.actions[0].title.toString());
        main = Robolectric.buildActivity(Main.class, shadowOf(voiceMessage.actions[0].actionIntent).getSavedIntent()).setup().visible().get();
        settle();
        assertNull(notifications.getNotification(1000));
        assertEquals(0, SettingsDatabase.getInstance().getInt(app.getContentResolver(), 0, "newcalls", -1));
        assertTrue(runUntil(() -> row(3).findViewById(R.id.layoutMailbox) != null));
        assertTrue(requested("myabfile=%2Fdata%2Ftam%2Frec%2Frec.0.000"));
    }
}
