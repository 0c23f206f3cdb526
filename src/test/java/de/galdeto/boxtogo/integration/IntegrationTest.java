/*
 * Exercises the dialer integration: call redirection through IntegrationService's binder, the
 * Integration chooser activity, and the broadcast receivers for phone state, the smartwatch
 * service and calls-list notifications. placeCall plays the system's part: it binds the service,
 * places a call with a Telecom stub, idles the main looper and returns the last answer the stub
 * recorded. Preferences set per box (0 or 1) or globally decide whether a number is redirected,
 * passed unmodified or held back behind a notification. Every test starts the main screen first,
 * and dialSettings gives box 0 a callthrough number and PIN before each one.
 */
package de.galdeto.boxtogo.integration;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.internal.telecom.ICallRedirectionAdapter;
import com.android.internal.telecom.ICallRedirectionService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TreeMap;

import de.galdeto.boxtogo.AppHost;
import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsListArray;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.receiver.CallsListNotificationReceiver;
import de.galdeto.boxtogo.receiver.IntegrationNotificationReceiver;
import de.galdeto.boxtogo.receiver.OutgoingCallReceiver;
import de.galdeto.boxtogo.receiver.SmartwatchServiceNotificationReceiver;
import de.galdeto.boxtogo.services.IntegrationService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone-state and notification receivers, dialer integration. */
public class IntegrationTest extends JobTestBase {

    /** The telephony side of a call redirection: records what onPlaceCall answered. */
    private static class Telecom extends ICallRedirectionAdapter.Stub {
        /**
         * Stays null until the service answers. Each callback overwrites it, so placeCall sees
         * only the last answer.
         */
        String answer;

        @Override
        public void cancelCall() {
            answer = "cancel";
        }

        @Override
        public void placeCallUnmodified() {
            answer = "unmodified";
        }

        @Override
        public void redirectCall(Uri handle, PhoneAccountHandle account, boolean confirmFirst) {
            // Keeps only the scheme-specific part of the redirect URI, so the tests compare the
            // plain dial string, for example "redirect 0800200,5678,,01701234567".
            answer = "redirect " + handle.getSchemeSpecificPart();
        }
    }

    @Before
    public void dialSettings() {
        // Box 0's callthrough settings apply in every test. The redirection test gives box 1 its
        // own settings on top of these.
        Settings.setPreference(app, 0, "callthroughnumber", "0800100");
        Settings.setPasswordPreference(app, 0, "callthroughpin", "1234");
    }

    /** Binds the redirection service and places an outgoing call, as the system does. */
    private String placeCall(String number) throws Exception {
        // Creates a fresh service instance for each placed call.
        IntegrationService service = Robolectric.buildService(IntegrationService.class).create().get();
        // Binding with the CallRedirectionService interface action returns the binder that the
        // telephony side would call.
        IBinder binder = service.onBind(new Intent(CallRedirectionService.SERVICE_INTERFACE));
        Telecom telecom = new Telecom();
        // The final true is the allowInteractiveResponse flag of placeCall, which lets the service
        // respond interactively instead of answering at once.
        ICallRedirectionService.Stub.asInterface(binder).placeCall(telecom, Tools.phonenumberToUri(number),
                new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), "0"), true);
        // Idling runs whatever the service posted to the main looper before the answer is read. An
        // answer that comes later than this would be missed, and null would be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return telecom.answer;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void outgoingCallIsRedirectedPassedOrHeldForTheChoice() throws Exception {
        startMain();
        // Adds a second box with id 1 on the same router, so whitelist and callthrough lookups can
        // span two boxes.
        AppHost.configureBox(app, 1, router);
        // The integration preference is not set yet, so the call passes through unmodified.
        assertEquals("unmodified", placeCall("0891234567"));

        // Integration is switched on for box 0, box 1 gets its own callthrough and whitelist, and
        // the blacklist is set as a global preference with no box id.
        Settings.setPreference(app, 0, "integration", true);
        Settings.setPreference(app, 1, "callthroughnumber", "0800200");
        Settings.setPasswordPreference(app, 1, "callthroughpin", "5678");
        Settings.setPreference(app, 1, "callthroughwhitelist", new Contact("Ben", "01701234567").toXml());
        Settings.setPreference(app, "callthroughblacklist", new Contact("Anna", "030123456").toXml());
        // whitelisted on box 2: through box 2's callthrough
        assertEquals("redirect 0800200,5678,,01701234567", placeCall("01701234567"));
        // The blacklisted number passes through unmodified.
        assertEquals("unmodified", placeCall("030123456"));
        // An unlisted number also passes through unmodified while CALL_PHONE and READ_PHONE_STATE
        // are not granted.
        assertEquals("unmodified", placeCall("0891234567"));

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        // Once those permissions are granted, the same number is cancelled and held back.
        // Notification 7 offers the choice, titled with the number and carrying three actions.
        assertEquals("cancel", placeCall("0891234567"));
        Notification choice = shadowOf(notifications()).getNotification(7);
        assertEquals("0891234567", choice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, choice.actions.length);

        // the user ticks "anonymous" in the notification, then taps "call"
        app.sendBroadcast(new Intent(app, IntegrationNotificationReceiver.class).putExtra("boxid", 0)
                .putExtra("phonenumber", "0891234567").putExtra("id", IntegrationService.ID_ANONYMOUS));
        // Idling lets the receiver handle the ID_ANONYMOUS toggle before action 0 of notification
        // 7 is read and sent.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(notifications()).getNotification(7).actions[0].actionIntent.send();
        // Sending the action starts IntegrationHelper. The test builds that activity from the
        // captured intent, and the helper in turn starts the ACTION_CALL.
        Intent helper = shadowOf(app).getNextStartedActivity();
        IntegrationHelper dial = Robolectric.buildActivity(IntegrationHelper.class, helper).setup().get();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // With anonymous ticked, the number is prefixed with "#31#".
        assertEquals("#31#0891234567", call.getData().getSchemeSpecificPart());
        assertTrue(dial.isFinishing());
        // Notification 7 is cancelled once the helper has placed the call.
        assertNull(shadowOf(notifications()).getNotification(7));
        // the call the helper placed reaches the service and goes through
        assertEquals("unmodified", placeCall("#31#0891234567"));
    }

    @Test
    public void chooserDialsThroughTheDialHelperAndRemembersTheChoice() throws Exception {
        startMain();
        Settings.setPreference(app, 0, "integration", true);
        // With "chooser", the Integration activity component ends up enabled and
        // OutgoingCallReceiver disabled, as the two assertions check.
        Integration.enableIntegration(app, Integer.MAX_VALUE, false, "chooser");
        PackageManager packages = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(new ComponentName(app, Integration.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(new ComponentName(app, OutgoingCallReceiver.class)));
        // Box 0 knows a single phone device, port 11, which is also set as the dial helper's
        // device.
        SettingsDatabase.getInstance().putStringStringMap(app.getContentResolver(), 0, "dialhelperphonedevices", new TreeMap<>(java.util.Map.of("11", "Mobilteil 1")));
        Settings.setPreference(app, 0, "dialhelperphonedevice", "11");

        // An ACTION_CALL intent with a tel: URI is what the chooser activity is started with.
        Intent tel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0891234567"));
        Integration chooser = Robolectric.buildActivity(Integration.class, tel).setup().get();
        ListView list = chooser.findViewById(R.id.list);
        // normal call, callthrough and dial helper of the box
        assertEquals(3, list.getAdapter().getCount());
        ((CheckBox) chooser.findViewById(R.id.checkboxRemember)).setChecked(true);
        // Position 2 is the box's dial helper entry. With remember ticked, the number is also
        // added to box 0's dialhelperwhitelist.
        list.performItemClick(null, 2, 2);
        assertTrue(runUntil(() -> requested("GET /fon_num/foncalls_list.lua", "dial=0891234567")));
        // The click-to-dial POST carries port=11, the device set above.
        assertTrue(requested("POST /data.lua", "clicktodial=on", "port=11", "page=telDial"));
        assertTrue(Settings.getPreference(app, 0, "dialhelperwhitelist", "").contains("0891234567"));

        // remembered: the next call of the number goes to the dial helper without the chooser
        Integration again = Robolectric.buildActivity(Integration.class, tel).setup().get();
        // The second launch inflates no list, so the whitelisted number skips the chooser.
        assertNull(again.findViewById(R.id.list));
        // Exactly two router lines containing the dial parameter means the second launch dialed
        // through the box again.
        assertTrue(runUntil(() -> router.requests().stream().filter(line -> line.contains("dial=0891234567")).count() == 2));
    }

    @Test
    public void receiversDoWhatTheirIntentsAsk() throws Exception {
        startMain();
        // a phone-state broadcast registers the call-state listener
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The phone-state broadcast left a listener registered on the shadow TelephonyManager.
        assertNotNull(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener());

        // The disable action stores the "*deactivated*" marker as the global smartwatch
        // preference.
        app.sendBroadcast(new Intent(app, SmartwatchServiceNotificationReceiver.class).putExtra("action", "disable"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("*deactivated*", Settings.getPreference(app, "smartwatch", ""));

        // the delete action of a voice-message notification
        CallsListEntry message = new CallsListEntry();
        // Builds an unread message of type 5 for box 0 with a download path and saves it, so the
        // receiver has an entry to delete.
        message.setBoxId(0);
        message.setType(5);
        message.setPhonenumber("0401234567");
        message.setTime(java.util.Calendar.getInstance());
        message.setPath("/download.lua?path=/data/tam/rec/rec.0.000");
        message.setLine("5;message");
        message.setUnread(true);
        CallsListArray rows = new CallsListArray();
        rows.add(message);
        CallsListDatabase.getInstance().save(app.getContentResolver(), 0, rows);
        // latest returns the newest entry of box 0. Its id links the database row, the stored
        // notification ids and the notification id sent below.
        long id = CallsListDatabase.getInstance().latest(app.getContentResolver(), 0).getId();
        // After the delete, the test expects the notificationIds key to be gone entirely, not just
        // emptied.
        SettingsDatabase.getInstance().put(app.getContentResolver(), 0, "notificationIds", List.of(String.valueOf(id)));
        // Notification 1000 is posted in channel "callslist__0". The receiver is expected to
        // cancel it as well.
        notifications().notify(1000, new Notification.Builder(app, "callslist__0").setSmallIcon(R.drawable.ic_stat_0).build());
        // The broadcast carries the entry id and the per-message notification id 100000 + id, for
        // example 100042 for entry 42.
        app.sendBroadcast(new Intent(app, CallsListNotificationReceiver.class).putExtra("action", "delete")
                .putExtra("boxid", 0).putExtra("id", id).putExtra("notificationId", 100000 + (int) id));
        assertTrue(runUntil(() -> app.getString(R.string.oneMessageDeleted).equals(ShadowToast.getTextOfLatestToast())));
        // The box receives a POST to the answering-machine list page that deletes message 0 of
        // machine 0.
        assertTrue(requested("POST /data.lua", "TamNr=0", "delete=0", "oldpage=%2Ffon_devices%2Ftam_list.lua"));
        CallsListEntry deleted = CallsListDatabase.getInstance().loadEntry(app.getContentResolver(), id);
        // The local entry is flagged deleted, read and notified rather than removed, since
        // loadEntry still finds it.
        assertTrue(deleted.isDeleted() && !deleted.isUnread() && deleted.isNotified());
        assertNull(SettingsDatabase.getInstance().getStringList(app.getContentResolver(), 0, "notificationIds", null));
        assertNull(shadowOf(notifications()).getNotification(1000));
    }
}
