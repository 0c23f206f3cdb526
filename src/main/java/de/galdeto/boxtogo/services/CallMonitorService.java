/*
 * Keeps one TCP connection per box open to that box's call-monitor port and turns each text line
 * it receives into a Call that may alert the user. onStartCommand starts a ListenThread per box.
 * The thread runs its own Looper, and each message to its handler performs one connect-and-read
 * cycle; when a cycle ends, listenStoppedHandler schedules the next one 30 s later while the box
 * still has a handler in handlerMap. Each line goes to ringHandler on the main thread, which
 * filters the call and alerts at once, then starts lookup. Its result handler stores the call in
 * the calls list and alerts again with the resolved name and photo. The three maps keyed by box id
 * and the per-box "lastCall" time in SettingsDatabase are the state these steps share; the stored
 * "lastCall" time keeps the same call from being alerted twice.
 */
package de.galdeto.boxtogo.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callmonitor.Call;
import de.galdeto.boxtogo.callmonitor.CallMonitor;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListArray;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.ReverseLookupException;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.phonebook.Phonebook;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.receiver.CallMonitorNotificationReceiver;
import de.galdeto.boxtogo.reverselookup.PhonebookWebsite;
import de.galdeto.boxtogo.reverselookup.ReverseLookup;
import de.galdeto.boxtogo.reverselookup.ReverseLookupEntry;
import de.galdeto.boxtogo.reverselookup.ReverseLookupListener;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.SocketOptions;
import de.galdeto.boxtogo.utils.Speech;
import de.galdeto.boxtogo.utils.ToastExpander;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProviderCallslist;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every map below holds at most one entry per box id, and the main-thread handlers read these maps
 * to decide whether a box should still be listening.
 */
public class CallMonitorService extends Service
{
   /**
    * 1000 × 30 = 30 000 ms: the wait between the end of a connection cycle and the next connect
    * attempt, applied by listenStoppedHandler.
    */
   private final int RETRY_DELAY = 1000 * 30;

   public static final int RESTART_INTERVAL = 1000 * 60 * 15; // 15 Min

   /**
    * Connect timeout of 30 000 ms for Socket.connect; it does not bound reads, which block until
    * data arrives, the stream ends or the socket is closed.
    */
   private final int TIMEOUT = 1000 * 30;
   /**
    * Used both as the BufferedReader buffer size and as the length of the char array per read, so
    * one read yields at most 8192 chars.
    */
   private final int BUFFER_SIZE = 8192;

   /**
    * Lets the anonymous handlers and the inner thread reach the service, where this would refer to
    * the handler or thread itself.
    */
   private final Context context = this;

   /**
    * Handler of each box's listen thread. Its presence means the box should keep listening:
    * listenStoppedHandler reconnects only while an entry exists, and stop removes it.
    */
   private Map<Integer, Handler> handlerMap;
   /**
    * Socket of the current connection per box. It is put before connect, so stop can close it even
    * while connect or read is blocking; each reconnect replaces it.
    */
   private Map<Integer, Socket> socketMap;
   /**
    * Thread started per box; stop reads it only to log whether it is alive.
    */
   private Map<Integer, ListenThread> threadMap;

   public CallMonitorService()
   {
      super();
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      Log.d("CallMonitorService.OnCreate");

      // hashmaps initialisieren
      handlerMap = new ConcurrentHashMap<>();
      // Concurrent maps, because listen threads put into socketMap and handlerMap from their own
      // threads while onStartCommand, stop and the main-thread handlers read and remove entries.
      socketMap = new ConcurrentHashMap<>();
      threadMap = new ConcurrentHashMap<>();
   }

   /**
    * Builds the ongoing service notification that lists the names of boxes whose callmonitor
    * setting is on, and puts the service into the foreground with it. It runs on every accepted
    * "start" request, so the list is rebuilt each time a box starts.
    */
   @SuppressLint("InlinedApi")
   private void startForeground()
   {
      Log.d("CallMonitorService.startForeground");

      NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "callmonitorService");

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         // Deletes any channels named callmonitorService_0 through callmonitorService_19, twenty
         // ids in all, so that on O and later this notification uses only the plain
         // callmonitorService channel.
         for (int i = 0; i < 20; i++)
         {
            final String channelId = "callmonitorService_" + i;
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel != null)
            {
               notificationManager.deleteNotificationChannel(channelId);
            }
         }

         // notification channel
         NotificationChannel channel = notificationManager.getNotificationChannel("callmonitorService");

         // Called before the existence check, so it runs whether the channel is new or already
         // there.
         Tools.updateChannelNames(context, "callmonitorService", context.getString(R.string.callMonitorServiceTitle));

         // channel existiert schon, nix machen
         if (channel != null)
         {
            // An existing channel is only logged. The platform keeps a channel's importance, sound
            // and vibration once it is created, so recreating it here would change nothing.
            Log.d("CallMonitorService.startForeground.channel: name = " + channel.getName() + ", importance = " + channel.getImportance() + ", description = " + channel.getDescription() + ", group = " + channel.getGroup() + ", lockscreenVisibility = " + channel.getLockscreenVisibility() + ", id = " + channel.getId() + ", sound = " + channel.getSound() + ", lights = " + channel.shouldShowLights() + ", vibration = " + channel.shouldVibrate());
         } else
         {
            // channel erstellen
            channel = new NotificationChannel("callmonitorService", context.getString(R.string.callMonitorServiceTitle), NotificationManager.IMPORTANCE_LOW);
            // A new channel gets low importance with no lights, vibration or badge, and is hidden
            // on the lock screen, so the permanent notification stays quiet.
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
            // A null sound URI gives the channel no sound at all; the attributes only describe the
            // usage.
            channel.setSound(null, attributes);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
         }
      }

      // The id stays 0 below O and becomes 2000 on O and later.
      int notificationId = 0;
      int icon = R.drawable.ic_stat_callmonitor;

      List<String> boxNames = new ArrayList<>();

      // Listen erzeugen
      Set<Integer> boxIdSet = BoxChoose.getBoxIdSet(context);

      // alle Boxen durchgehen
      for (int boxId : boxIdSet)
      {
         // Only boxes with callmonitor on are named. Their names are joined with " • " into the
         // content text.
         boolean callMonitor = Settings.getPreference(context, boxId, "callmonitor", false);
         if (callMonitor)
         {
            boxNames.add(BoxChoose.getBoxName(context, boxId));
         }
      }

      builder.setWhen(System.currentTimeMillis());
      builder.setSmallIcon(icon);
      builder.setContentTitle(getString(R.string.callMonitorTitleLong));
      builder.setContentText(Tools.implode(boxNames, " • "));
      builder.setCategory(Notification.CATEGORY_SERVICE);

      // Tapping the notification opens Main on the calls list tab. CLEAR_TOP with SINGLE_TOP
      // reuses a Main that is already on top instead of stacking another one.
      Intent notificationIntent = new Intent(context, Main.class);
      notificationIntent.putExtra("tab", "callslist");
      notificationIntent.setFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, Tools.pendingIntentFlag());

      builder.setContentIntent(pendingIntent);
      // Ongoing, silent and at minimum priority, so the service notification cannot be swiped away
      // and does not draw attention.
      builder.setOngoing(true);
      builder.setSilent(true);
      builder.setAutoCancel(false);
      builder.setPriority(NotificationCompat.PRIORITY_MIN);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         // O only
         notificationId = 2000;
      }

      Log.d("CallMonitorService.startForeground.startForeground: id = " + notificationId);

      // If entering the foreground fails, the error is only logged, so onStartCommand still goes
      // on to start the listen thread.
      try
      {
         startForeground(notificationId, builder.build());
      } catch (Exception e)
      {
         Log.w("CallMonitorService.startForeground.startForeground", e);
      }
   }

   /**
    * Handles "start" and "stop" requests for the box id in the "boxid" extra, which is 0 when
    * absent. A start runs only when Tools.isLockedOrExpired is false and the box's callmonitor
    * setting is on. A stop is handled regardless of those checks.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // A null intent arrives when the system restarts a sticky service with nothing to redeliver;
      // then nothing is started or stopped.
      if (intent != null)
      {
         String action = intent.getAction();
         int boxId = intent.getIntExtra("boxid", 0);
         boolean callMonitor = Settings.getPreference(this, boxId, "callmonitor", false);

         Log.d("CallMonitorService.onStartCommand: action = " + action + ", boxId = " + boxId + ", callMonitor = " + callMonitor);

         if (action != null && action.equals("start") && !Tools.isLockedOrExpired(this) && callMonitor)
         {
            // Thread bereits aktiv, zuerst anhalten
            if (handlerMap.get(boxId) != null)
            {
               // Closes the old socket and quits the old looper, so a repeated start never leaves
               // two connections for one box. If this was the only listening box, stop also runs
               // onDestroy and leaves the foreground state, which the next line restores.
               stop(boxId);
            }

            startForeground();

            // Without a network no thread starts and no retry is scheduled; the box stays idle
            // until another start request arrives.
            final boolean isInternetConnected = NetworkUtils.isInternetConnected(this);
            Log.d("CallMonitorService.onStartCommand: isInternetConnected = " + isInternetConnected);

            if (isInternetConnected)
            {
               // Thread im Hintergrund starten
               ListenThread t = new ListenThread(boxId);
               // Put in threadMap before start. The thread registers its handler in handlerMap
               // itself once its looper is ready, so handlerMap.get(boxId) can still be null just
               // after start.
               threadMap.put(boxId, t);
               Log.d("CallMonitorService.onStartCommand: boxId = " + boxId + ", start thread...");
               t.start();
            }
         }

         // A stop request needs neither the lock check nor the callmonitor setting.
         if (action != null && action.equals("stop"))
         {
            stop(boxId);
         }
      }

      // With the platform's values the OR equals START_REDELIVER_INTENT, so after the process is
      // killed the last start intent is delivered again and that box's listener starts anew.
      return START_REDELIVER_INTENT | START_STICKY;
   }

   /**
    * Tears down one box's listener. Closing the socket makes a blocking connect or read fail, and
    * removing the handler makes listenStoppedHandler skip the reconnect. Called from
    * onStartCommand on the main thread, both removals finish before listenStoppedHandler, which
    * also runs on the main looper, handles the message caused by the failed read.
    */
   public void stop(int boxId)
   {
      Log.d("CallMonitorService.stop: boxId = " + boxId);

      Socket socket = socketMap.get(boxId);
      Handler handler = handlerMap.get(boxId);
      ListenThread thread = threadMap.get(boxId);

      Log.d("CallMonitorService.stop: boxId = " + boxId + ", socket = " + socket + ", handler = " + handler + ", thread = " + (thread == null ? "null" : (thread.isAlive() ? "alive" : "dead")));

      if (socket != null)
      {
         try
         {
            // The socketMap entry is removed only if close returns without an exception.
            socket.close();
            socketMap.remove(boxId);
         } catch (Exception e)
         {
            Log.w("CallMonitorService.stop", e);
         }
      }

      if (handler != null)
      {
         // quit ends Looper.loop in ListenThread.run once any running handleMessage has returned,
         // so the thread then finishes.
         handler.getLooper().quit();
         handlerMap.remove(boxId);
      }

      // When no box is left in handlerMap, onDestroy is called directly to close leftover sockets,
      // quit loopers and remove the foreground notification; threadMap plays no part in this test.
      if (handlerMap.isEmpty())
      {
         onDestroy();
      }
   }

   /**
    * Closes every socket and quits every looper still in the maps without removing their entries,
    * then leaves the foreground state. It is reached both from the system and directly from stop.
    */
   @Override
   public void onDestroy()
   {
      Log.d("CallMonitorService.onDestroy");

      try
      {
         // alle Listen stoppen
         for (Integer boxId : socketMap.keySet())
         {
            Log.d("CallMonitorService.onDestroy.closeSocket: boxId = " + boxId);
            socketMap.get(boxId).close();
         }

         for (Integer boxId : handlerMap.keySet())
         {
            Log.d("CallMonitorService.onDestroy.quitLooper: boxId = " + boxId);
            handlerMap.get(boxId).getLooper().quit();
         }
      } catch (Exception e)
      {
         Log.w("CallMonitorService.onDestroy", e);
      }

      Log.d("CallMonitorService.onDestroy.stopForeground");

      try
      {
         // The true argument also removes the ongoing service notification.
         stopForeground(true);
      } catch (Exception e)
      {
         Log.w("CallMonitorService.onDestroy.stopForeground", e);
      }
   }

   /**
    * Returning null means clients cannot bind; the service is driven only through start intents.
    */
   @Override
   public IBinder onBind(Intent intent)
   {
      return null;
   }

   /**
    * Owns one box's connection. It runs its own Looper, and every message to its handler performs
    * one full connect-and-read cycle, so reconnecting is just posting another message to that
    * handler.
    */
   class ListenThread extends Thread
   {
      private final int boxId;
      /**
       * Taken when the thread is constructed and used only in log lines to tell threads of the
       * same box apart.
       */
      private final Calendar creationTime;

      public ListenThread(int boxId)
      {
         this.boxId = boxId;

         creationTime = Calendar.getInstance();
      }

      public String getCreationTimeFormatted()
      {
         return Tools.timeToStr(creationTime, "dd.MM. kk:mm:ss");
      }

      /**
       * Runs on the main looper after every connection cycle, whether the stream ended or an
       * exception was thrown. It looks up the box's handler at that moment and, if one exists and
       * the network is up, posts to it 30 s later, which reconnects. Otherwise no further attempt
       * is scheduled.
       */
      @SuppressLint("HandlerLeak")
      private final Handler listenStoppedHandler = new Handler(Looper.getMainLooper()) {
         @Override
         public void handleMessage(Message message)
         {
            final boolean isInternetConnected = NetworkUtils.isInternetConnected(context);

            Log.d("CallMonitorService.listenStoppedHandler: boxId = " + boxId + " creationTime = " + getCreationTimeFormatted() + ", isInternetConnected = " + isInternetConnected);

            // nur neu verbinden, wenn der Handler der Box noch existiert
            if (handlerMap.get(boxId) != null && isInternetConnected)
            {
               // Neuaufbau der Verbindung nach x Sekunden
               handlerMap.get(boxId).sendEmptyMessageDelayed(0, RETRY_DELAY);
            }
         }
      };

      @Override
      public void run()
      {
         Log.d("CallMonitorService.ListenThread: looper.prepare()");
         // Must come before the Handler below, because the no-argument Handler constructor binds
         // to the current thread's looper and needs one prepared.
         Looper.prepare();

         // The message content is ignored; each message means one blocking connection cycle on
         // this thread.
         final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message)
            {
               // With callmonitortogo on, the address comes from
               // Connection.getInternalOrExternalBaseUrl. Otherwise it comes from the
               // callmonitorbaseurl setting with its default host. Settings are read per message,
               // so each reconnect picks up changed values.
               String url = Settings.getPreference(context, boxId, "callmonitortogo", false)
                     ? Connection.getInternalOrExternalBaseUrl(context, boxId) : Settings.getPreference(context, boxId, "callmonitorbaseurl", "fritz.box");
               // The result is resolved by InetAddress.getByName below, which takes a host name or
               // address rather than a URL.
               url = Connection.removeProtocol(url);

               String portString = Settings.getPreference(context, boxId, "callmonitorport", String.valueOf(1012));
               // An empty setting falls back to 1012. For example, "" gives 1012 and "1013" gives
               // 1013.
               int port = (portString.length() == 0) ? 1012 : Integer.parseInt(portString);

               Log.d("CallMonitorService.ListenThread.handleMessage: boxId = " + boxId + ", url = " + url + ", port = " + port + ", creationTime = " + getCreationTimeFormatted());

               try
               {
                  final Socket socket = new Socket();
                  // TCP keepalive makes the system probe a connection that stays idle between
                  // calls.
                  socket.setKeepAlive(true);
                  SocketOptions.setKeepaliveSocketOptions(socket, 180, 60, 8);

                  // Registered before connect, so stop can close the socket while connect is still
                  // waiting up to TIMEOUT.
                  socketMap.put(boxId, socket);

                  // Name resolution or connect failures, including the 30 s timeout, jump to the
                  // catch, after which listenStoppedHandler schedules a retry.
                  socket.connect(new InetSocketAddress(InetAddress.getByName(url), port), TIMEOUT);
                  final BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()), BUFFER_SIZE);

                  Log.d("CallMonitorService.ListenThread.handleMessage: boxId = " + boxId + ", creationTime = " + getCreationTimeFormatted() + ", start listening...");

                  char[] inputBuffer = new char[BUFFER_SIZE];
                  int readIndex;

                  // read blocks until data arrives and returns -1 when the box closes the stream.
                  // A socket closed by stop makes read throw instead, which ends in the catch.
                  while ((readIndex = input.read(inputBuffer)) != -1)
                  {
                     final StringWriter sw = new StringWriter();
                     // Copies only the readIndex chars just read, because the array still holds
                     // older chars past that point. For example, a 40-char read uses
                     // inputBuffer[0..39].
                     sw.write(inputBuffer, 0, readIndex);

                     String string = sw.toString().trim();
                     Log.d("CallMonitorService.ListenThread.handleMessage: boxId = " + boxId + ", creationTime = " + getCreationTimeFormatted() + ", data = " + string);

                     // \r\n is tried first in the alternation, so a CRLF counts as one separator
                     // and does not yield an empty line between CR and LF. A chunk "a\r\nb" gives
                     // ["a", "b"].
                     String[] strings = string.split("\\r\\n|\\n|\\r");

                     if (strings.length > 0)
                     {
                        for (String line : strings)
                        {
                           // Lines that are empty or only whitespace are skipped.
                           if (Tools.isNotEmpty(line) && Tools.isNotEmpty(line.trim()))
                           {
                              String trimmedLine = line.trim();

                              Log.d("CallMonitorService.ListenThread.handleMessage: boxId = " + boxId + ", creationTime = " + getCreationTimeFormatted() + ", line = " + trimmedLine);

                              // While the app is locked, lines are dropped rather than queued, so
                              // those calls never reach ringHandler.
                              if (!Tools.isLocked(context))
                              {
                                 // Hands each line with its box id to the main thread, where all
                                 // parsing and alerting happens.
                                 Message ringMessage = ringHandler.obtainMessage();
                                 ringMessage.getData().putInt("boxid", boxId);
                                 ringMessage.getData().putString("data", line.trim());
                                 ringHandler.sendMessage(ringMessage);
                              }
                           }
                        }
                     }
                  }

                  // Reached only when the box ended the stream normally.
                  socket.close();

                  Log.w("CallMonitorService.ListenThread.handleMessage: boxId = " + boxId + ", creationTime =  " + getCreationTimeFormatted() + ", listening stopped");
               } catch (Exception e)
               {
                  Log.w("CallMonitorService.ListenThread.handleMessage", e);
               }

               // Runs after a normal end of the stream and after any exception in the try, so
               // every cycle leads to a reconnect decision.
               listenStoppedHandler.sendEmptyMessage(0);
            }
         };

         // Handler speichern, um diesen ggf. zu killen
         handlerMap.put(boxId, handler);

         // Handler starten
         handler.sendEmptyMessage(0);

         Log.d("CallMonitorService.ListenThread: looper.Loop()");
         // Blocks here, handling connection messages, until stop or onDestroy quits this looper.
         Looper.loop();
      }
   }

   /**
    * The main-thread step for each line the listen threads send. It parses the line into a Call
    * and applies the box's filters. A call that passes is alerted at once, with raw numbers only,
    * before the slower lookup resolves name and photo.
    */
   @SuppressLint("HandlerLeak")
   private final Handler ringHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message message)
      {
         // msg data aus obtainMessage() in Background Thread
         int boxId = message.getData().getInt("boxid");
         String data = message.getData().getString("data");

         if (!Tools.isEmpty(data))
         {
            Call call = new Call(data);
            call.setBoxId(boxId);

            // Empty codes are the defaults here; the number comparisons and conversions below all
            // receive these same two values.
            String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
            String areaCode = Settings.getPreference(context, boxId, "areacode", "");

            boolean callMonitor = Settings.getPreference(context, boxId, "callmonitor", false);
            String callMonitorDevices = Settings.getPreference(context, boxId, "callmonitordevices", "");
            String callMonitorBlacklist = Settings.getPreference(context, boxId, "callmonitorblacklist", "");
            ContactList contactListBlacklist = new ContactList(callMonitorBlacklist);

            boolean callMonitorUnknown = Settings.getBoolPreference(context, boxId, "callmonitorunknown");
            boolean callMonitorCallLock = Settings.getBoolPreference(context, boxId, "callmonitorcalllock");

            // The blacklist is built from the callmonitorblacklist setting string, and the
            // caller's source number is checked against it using the box's country and area codes.
            boolean inBlackList = contactListBlacklist.containsPhonenumber(call.getSource(), countryCode, areaCode, true);

            // letzter Anruf dieser Box
            long lastCall = SettingsDatabase.getInstance().getLong(getContentResolver(), boxId, "lastCall", 0);
            // The target number without area code is the form matched against the
            // callmonitordevices setting.
            String device = CallsListEntry.removeAreaCode(call.getTarget(), countryCode, areaCode);
            // True when no device filter is set, when the call has no target, or when the filter
            // string contains the device. This is a plain substring test, so a device "21" matches
            // a filter "21,22".
            boolean isInDevices = Tools.isEmpty(callMonitorDevices) || call.getTarget() == null || callMonitorDevices.contains(device);

            Log.d("CallMonitorService.ringHandler: boxId = " + boxId + ", callMonitorActivated = " + callMonitor + ", call = " + call + ", line = " + data + ", callMonitorDevices = " + callMonitorDevices + ", device = " + device + ", isInDevices = " + isInDevices + ", lastCall = " + lastCall + ", lastCall = " + lastCall + ", lastCallDiff " + (call.getTimeInMillis() - lastCall) + ", callMonitorUnknown = " + callMonitorUnknown + ", callMonitorCallLock = " + callMonitorCallLock + ", contactListBlacklist = " + contactListBlacklist + ", inBlackList = " + inBlackList);

            // Sperrliste
            boolean callLock = false;

            // The blocking phonebook is checked only while callmonitorcalllock is off.
            if (!callMonitorCallLock)
            {
               // The default of -1 means no blocking phonebook is set, so no lookup happens and
               // callLock stays false.
               int blockingPhonebookId = Settings.getPreference(context, boxId, "blockingPhonebookId", -1);
               PhonebookEntry phonebookEntry = blockingPhonebookId >= 0
                     ? PhonebookDatabase.getInstance().read(context.getContentResolver(), call.getBoxId(), call.getSource(), blockingPhonebookId, countryCode, areaCode, false)
                     : null;
               callLock = phonebookEntry != null;

               Log.d("CallMonitorService.ringHandler: phonebookEntry = " + phonebookEntry);
               Log.d("CallMonitorService.ringHandler: callLock = " + callLock);
            }

            // Every condition must hold: callmonitor on, the device in the filter, not
            // blacklisted, a source number present unless callmonitorunknown is on, not blocked,
            // call type 1, and a time different from lastCall. A line whose time equals the stored
            // lastCall, as for a second line about the same call, is ignored.
            boolean notifyUser = callMonitor && isInDevices && !inBlackList && (callMonitorUnknown || Tools.isNotEmpty(call.getSource())) && !callLock && call.getType() == 1 && lastCall != call.getTimeInMillis();
            if (notifyUser)
            {
               // Gerätezuordnung aus Datenbank laden
               Map<String, String> phonedevices = SettingsDatabase.getInstance().getStringStringMap(getContentResolver(), boxId, "phonedevices", null);
               Log.d("CallMonitorService.ringHandler: devicesMap = " + phonedevices);

               // gibt es einen Hit?
               if (phonedevices != null && !phonedevices.isEmpty())
               {
                  // Four forms of the target are tried against the phonedevices map: with country
                  // code, with area code only, without area code, then raw. The first non-empty
                  // name wins.
                  String sourceTarget = call.getTarget();
                  String targetWithCountryCode = CallsListEntry.getExtendedPhonenumber(sourceTarget, countryCode, areaCode);
                  String targetWithAreaCode = CallsListEntry.getExtendedPhonenumber(sourceTarget, "", areaCode);
                  String targetWithoutAreaCode = CallsListEntry.removeAreaCode(sourceTarget, countryCode, areaCode);

                  Log.d("CallMonitorService.ringHandler: target = " + sourceTarget);
                  Log.d("CallMonitorService.ringHandler: targetWithCountryCode = " + targetWithCountryCode);
                  Log.d("CallMonitorService.ringHandler: targetWithAreaCode = " + targetWithAreaCode);
                  Log.d("CallMonitorService.ringHandler: targetWithoutAreaCode = " + targetWithoutAreaCode);

                  String deviceName = phonedevices.get(targetWithCountryCode);
                  if (Tools.isEmpty(deviceName))
                  {
                     deviceName = phonedevices.get(targetWithAreaCode);
                  }
                  if (Tools.isEmpty(deviceName))
                  {
                     deviceName = phonedevices.get(targetWithoutAreaCode);
                  }
                  if (Tools.isEmpty(deviceName))
                  {
                     deviceName = phonedevices.get(sourceTarget);
                  }

                  // When a name is found it becomes the call's device, which notification, speech
                  // and addToCallsList later show instead of the number.
                  if (!Tools.isEmpty(deviceName))
                  {
                     // Rufnummer wurde gefunden, Gerätename und Telefonnummer austauschen
                     call.setDevice(deviceName);
                  }

                  Log.d("CallMonitorService.ringHandler: deviceName = " + deviceName);
               }

               // Settings des Callmonitors lesen
               int timeout = Integer.parseInt(Settings.getPreference(context, boxId, "callmonitortimeout"));
               // A timeout of -2 marks the case where the CallMonitor activity is not shown; any
               // other value allows it.
               boolean doNotification = Settings.getBoolPreference(context, boxId, "callmonitornotification");

               Log.d("CallMonitorService.ringHandler: timeout = " + timeout);
               Log.d("CallMonitorService.ringHandler: doNotification = " + doNotification);
               Log.d("CallMonitorService.ringHandler: Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

               // After either branch, lookup(call) starts and lastCall is stored right away on
               // this thread. The lookup result handler therefore always sees lastCall equal to
               // this call's time, so its repeated notification uses setOnlyAlertOnce and does not
               // sound again.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
               {
                  // Android 10+
                  if (timeout == -2 && !doNotification)
                  {
                     // nur Ring
                     playRingtoneAndVibration(call);
                  } else
                  {
                     // Notification mit Vollbild
                     notification(call);
                  }
               } else
               {
                  // Notification
                  if (doNotification)
                  {
                     // Before Android 10 the notification and the ring are alternatives, and the
                     // activity below is started on its own when timeout is not -2.
                     notification(call);
                  } else
                  {
                     // oder Ring
                     playRingtoneAndVibration(call);
                  }

                  // Wenn timeout gesetzt, dann Anruf im Callmonitor anzeigen
                  if (timeout != -2)
                  {
                     Log.d("CallMonitorService.ringHandler: start CallMonitor");

                     Intent intentCallMonitor = new Intent(context, CallMonitor.class);
                     // NEW_TASK is required to start an activity from a service context.
                     // CLEAR_TASK with CLEAR_TOP makes the new CallMonitor replace any earlier
                     // one.
                     intentCallMonitor.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     intentCallMonitor.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                     intentCallMonitor.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     intentCallMonitor.putExtra("call", call);
                     startActivity(intentCallMonitor);
                  }
               }

               // Namen auflösen und zusammen mit der Aktionen starten
               lookup(call);

               // Save lastCall
               SettingsDatabase.getInstance().put(getContentResolver(), boxId, "lastCall", call.getTimeInMillis());
            }
         }
      }
   };

   /**
    * Fills in the call's name and photo on a new thread, then sends the same Call to handler in a
    * Bundle under "call". Sources are tried in order, and each later one fills only what is still
    * empty: the contact cache of this box, then the calls list of this box, then the phonebook of
    * this box. Next come the contact cache, calls lists and phonebooks of all boxes. Then photos
    * on the SD card, then device contacts, and last the online reverse lookup if it is enabled.
    * When the call has no source number, nothing is looked up and the call is sent as it is.
    */
   public static void lookup(final Context context, final Call call, final Handler handler)
   {
      // Runs on a new thread, because the database, contacts and reverse-lookup queries can block;
      // the Call is filled in place on that thread.
      new Thread() {
         @Override
         public void run()
         {
            String number = call.getSource();
            int boxId = call.getBoxId();

            Log.d("CallMonitorService.lookup: call = " + call);
            String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
            String areaCode = Settings.getPreference(context, boxId, "areacode", "");
            // numberWithCountryCode keys the contact caches and the SD-card photo, and
            // numberWithAreaCode is one of the forms for contacts and the reverse lookup. The raw
            // number goes to the calls list and phonebook queries.
            String numberWithCountryCode = CallsListEntry.getExtendedPhonenumber(number, countryCode, areaCode);
            String numberWithAreaCode = CallsListEntry.getExtendedPhonenumber(number, "", areaCode);
            // Reverse lookup is a global setting, read without a box id.
            boolean reverseLookup = Settings.getPreference(context, "reverselookup", false);
            BoxToGo application = (BoxToGo)context.getApplicationContext();

            if (Tools.isNotEmpty(number))
            {
               // Namensauflösung und Bild laden
               // 1. ContactMap
               Contact contact = application.lookupContactCache(boxId, numberWithCountryCode);
               Log.d("CallMonitorService.lookup.contactMap.thisBox: contact = " + contact);
               // Name and thumbnail from this box's cache are taken independently, so a cached
               // photo is kept even when the cached name is empty.
               if (contact != null)
               {
                  if (Tools.isNotEmpty(contact.getName()))
                  {
                     call.setName(contact.getName());
                  }
                  if (contact.getThumbnail() != null)
                  {
                     call.setPhoto(contact.getThumbnail());
                  }
               }

               // 2. CallsListDatabase dieser Box
               if (call.isNameEmpty())
               {
                  // Asked only when the cache gave no name; searches the calls list of this box
                  // with the box's codes.
                  String caller = CallsListDatabase.getInstance().lookup(context.getContentResolver(), boxId, number, countryCode, areaCode);
                  Log.d("CallMonitorService.lookup.callsListDatabase.thisBox: name = " + caller);
                  if (Tools.isNotEmpty(caller))
                  {
                     call.setName(caller);
                  }
               }

               // 3. Phonebook dieser Box
               if (call.isNameEmpty())
               {
                  // The phonebook entry's real name is used only if it is not empty.
                  PhonebookEntry phonebookEntry = PhonebookDatabase.getInstance().read(context.getContentResolver(), boxId, number, countryCode, areaCode, false);
                  Log.d("CallMonitorService.lookup.phonebook.thisBox: phonebookEntry = " + phonebookEntry);
                  if (phonebookEntry != null)
                  {
                     if (Tools.isNotEmpty(phonebookEntry.getRealName()))
                     {
                        call.setName(phonebookEntry.getRealName());
                     }
                  }
               }

               // 4. ContactMap anderer Boxen
               if (call.isNameEmpty() || call.isPhotoEmpty())
               {
                  // Runs when either name or photo is still missing. Each of the two is filled
                  // only if it is still empty, so earlier results are never overwritten.
                  Contact entry = application.lookupContactCacheAll(numberWithCountryCode);
                  Log.d("CallMonitorService.lookup.contactMap.allBoxes: contact = " + entry);

                  if (entry != null)
                  {
                     if (call.isNameEmpty())
                     {
                        if (Tools.isNotEmpty(entry.getName()))
                        {
                           call.setName(entry.getName());
                        }
                     }

                     if (call.isPhotoEmpty())
                     {
                        if (entry.getThumbnail() != null)
                        {
                           call.setPhoto(entry.getThumbnail());
                        }
                     }
                  }
               }

               // 5. CallListDatabase aller Boxen
               if (call.isNameEmpty())
               {
                  // Same search as step 2 but across all boxes, using this box's codes.
                  String caller = CallsListDatabase.getInstance().lookup(context.getContentResolver(), number, countryCode, areaCode);
                  Log.d("CallMonitorService.lookup.callsListDatabase.allBoxes: name = " + caller);
                  if (Tools.isNotEmpty(caller))
                  {
                     call.setName(caller);
                  }
               }

               // 6. Phonebook anderer Boxen
               if (call.isNameEmpty())
               {
                  PhonebookEntry phonebookEntry = PhonebookDatabase.getInstance().read(context.getContentResolver(), number, countryCode, areaCode, false);
                  Log.d("CallMonitorService.lookup.phonebook.allBoxes: phonebookEntry = " + phonebookEntry);
                  if (phonebookEntry != null)
                  {
                     if (Tools.isNotEmpty(phonebookEntry.getRealName()))
                     {
                        call.setName(phonebookEntry.getRealName());
                     }
                  }
               }

               // 7. Bilder aus SDCard
               if (call.isPhotoEmpty())
               {
                  // The photo is loaded by box and numberWithCountryCode.
                  Bitmap photo = Phonebook.loadPhotoFromSdCardPref(context, boxId, numberWithCountryCode);
                  Log.d("CallMonitorService.lookup.sdCard: bitmap = " + photo);

                  if (photo != null)
                  {
                     call.setPhoto(photo);
                  }
               }

               // 8. Kontaktlookup
               if (call.isNameEmpty() || call.isPhotoEmpty())
               {
                  // The device contacts are searched with the raw number and both extended forms;
                  // this step can fill the name, the photo or both.
                  Cursor cursor = CallsList.lookupPhonenumber(context, number, numberWithCountryCode, numberWithAreaCode);

                  if (cursor != null && cursor.getCount() > 0)
                  {
                     // The name is read from the cursor's current row.
                     String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                     Log.d("CallMonitorService.lookup.contactLookup: name = " + name);

                     if (call.isNameEmpty())
                     {
                        if (Tools.isNotEmpty(name))
                        {
                           call.setName(name);
                        }
                     }

                     // The contact's _ID is read from the same row and used to load its photo.
                     long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                     Bitmap photo = CallsList.readPhoto(context, id);

                     Log.d("CallMonitorService.lookup.contactLookup: photo = " + photo);

                     if (call.isPhotoEmpty())
                     {
                        if (photo != null)
                        {
                           call.setPhoto(photo);
                        }
                     }

                     cursor.close();
                  }
               }

               // 9. Rückwärtssuche
               if (call.isNameEmpty() && reverseLookup)
               {
                  Log.d("CallMonitorService.lookup.reverselookup");
                  // The control file for the reverse lookup comes from the app's files, named by a
                  // string resource.
                  File controlFile = Tools.appFilename(context, context.getString(R.string.reverseLookupControlFile));

                  try
                  {
                     ReverseLookup reverseLookup1 = new ReverseLookup(controlFile, countryCode, areaCode);
                     // When the reverse lookup finds a name, onFound writes it into this box's
                     // calls list database and marks the entry as reverselookuped. The other
                     // callbacks write nothing and return false.
                     reverseLookup1.setListener(new ReverseLookupListener() {
                        @Override
                        public boolean onFound(String phonenumber, String phonenumberExtended, String name, PhonebookWebsite phonebookWebsite)
                        {
                           Log.d("CallMonitorService.reverseLookup.onFound: phonenumber = " + phonenumber + ", name = " + name);

                           ContentValues values = new ContentValues();
                           values.put("name", name);
                           values.put("reverselookuped", true);
                           CallsListDatabase.getInstance().update(context.getContentResolver(), boxId, phonenumber, values, countryCode, areaCode, false);

                           return true;
                        }

                        @Override
                        public boolean onNotFound(String name, String phonenumberExtended, PhonebookWebsite phonebookWebsite)
                        {
                           return false;
                        }

                        @Override
                        public boolean onNothingFound(String name, String phonenumberExtended)
                        {
                           return false;
                        }

                        @Override
                        public boolean onConnectionError(String name, String phonenumberExtended, String phonebookName)
                        {
                           return false;
                        }
                     });

                     // Queried with numberWithAreaCode; only a non-empty name from the result is
                     // used.
                     ReverseLookupEntry reverseLookupEntry = reverseLookup1.lookup(context, numberWithAreaCode);

                     if (reverseLookupEntry != null)
                     {
                        if (Tools.isNotEmpty(reverseLookupEntry.getName()))
                        {
                           call.setName(reverseLookupEntry.getName());
                        }
                     }
                  } catch (ReverseLookupException e)
                  {
                     // Only ReverseLookupException is caught here; the message below is still sent
                     // after it.
                     Log.w("CallMonitorService.lookup.reverselookup", e);
                  }
               }

               // Neuen Kontakt in Kontaktliste übernehmen
               if (!call.isNameEmpty())
               {
                  // Only calls with a resolved name are cached; the photo goes in as it is, even
                  // when none was found.
                  application.addToContactCache(boxId, number, call.getName(), call.getPhoto());
               }
            }

            // Sent even when nothing was found or there is no number to look up.
            Message message = new Message();
            Bundle data = new Bundle();
            message.setData(data);
            data.putParcelable("call", call);
            handler.sendMessage(message);
         }
      }.start();
   }

   /**
    * Runs the static lookup with a main-looper handler, so everything after the search happens on
    * the main thread: the calls list entry, speech, repeated alerts and the overlay.
    */
   @SuppressLint("HandlerLeak")
   private void lookup(final Call call)
   {
      lookup(context, call, new Handler(Looper.getMainLooper()) {
         @Override
         public void handleMessage(Message message)
         {
            super.handleMessage(message);

            // The Call comes back from the Bundle under the "call" key used by the static lookup.
            Call call1 = message.getData().getParcelable("call");
            Log.d("CallMonitorService.lookup.handleMessage: call = " + call1);

            int boxId = call1.getBoxId();

            // Runs first so call1 carries its calls list id before notification builds the intents
            // that pass it on.
            addToCallsList(call1);

            // Settings are read again here, so values changed since ringHandler ran take effect
            // for the repeated alert.
            int timeout = Integer.parseInt(Settings.getPreference(context, boxId, "callmonitortimeout"));
            boolean doSpeech = Settings.getBoolPreference(context, boxId, "callmonitorspeech");
            boolean doNotification = Settings.getBoolPreference(context, boxId, "callmonitornotification");

            Log.d("CallMonitorService.lookup.handleMessage: doSpeech = " + doSpeech + ", timeout = " + timeout + ", doNotification = " + doNotification);

            if (doSpeech)
            {
               // Speech only plays while no phone call is active on the device.
               int callState = Tools.getPhoneState(context);

               Log.d("CallMonitorService.lookup.handleMessage: callState = " + callState);
               if (callState == TelephonyManager.CALL_STATE_IDLE)
               {
                  speech(call1);
               }
            }

            // With neither a name nor a photo, whatever ringHandler already showed stays as it is,
            // and no overlay appears. Only its notification is posted again, as the first post had
            // no calls list id for its intents yet.
            if (call1.isNameEmpty() && call1.isPhotoEmpty())
            {
               // Takes the same choice ringHandler made. On Android 10 and later it reposts unless
               // timeout is -2 and notification is off; before that it reposts only when
               // notification is on. For example, on Android 10 with timeout -2 and notification
               // off, nothing is reposted.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? !(timeout == -2 && !doNotification) : doNotification)
               {
                  notification(call1);
               }
            } else
            {
               // A name or photo was found, so the alerts are repeated with it. In the ring-only
               // case on Android 10 and later nothing is repeated, as the sound has already
               // played.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
               {
                  // Android 10+
                  if (timeout == -2 && !doNotification)
                  {
                     // nur Sound und Vibration
                  } else
                  {
                     // Notification mit Vollbild
                     notification(call1);
                  }
               } else
               {
                  // Notification?
                  if (doNotification)
                  {
                     notification(call1);
                  }

                  // Wenn timeout gesetzt, dann Anruf im Callmonitor anzeigen
                  if (timeout != -2)
                  {
                     // CLEAR_TASK replaces the CallMonitor started by ringHandler with raw numbers
                     // by one showing the resolved call.
                     Intent intentCallMonitor = new Intent(context, CallMonitor.class);
                     intentCallMonitor.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     intentCallMonitor.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                     intentCallMonitor.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     intentCallMonitor.putExtra("call", call1);
                     startActivity(intentCallMonitor);
                  }
               }

               // The overlay is shown only in this branch, when a name or photo was found.
               overlay(call1);
            }
         }
      });
   }

   /**
    * Stores the call as a new unread calls list entry of type 8 for its box. It then sets the
    * call's id from the latest entry of that box and refreshes the calls list widgets.
    */
   private void addToCallsList(Call call)
   {
      Log.d("CallMonitorService.addToCallsList");

      // Anruf in CallListe übernehmen
      CallsListEntry callsListEntry = new CallsListEntry();
      callsListEntry.setBoxId(call.getBoxId());
      callsListEntry.setPhonenumber(call.getSource());
      // The country code defaults to "+49" here, while ringHandler and lookup default it to "".
      String countryCode = Settings.getPreference(context, call.getBoxId(), "countrycode", "+49");
      String areaCode = Settings.getPreference(context, call.getBoxId(), "areacode", "");
      callsListEntry.setExtendedPhonenumber(CallsListEntry.getExtendedPhonenumber(call.getSource(), countryCode, areaCode));
      // Tools.unNull is applied to the name, since lookup may have found none.
      callsListEntry.setName(Tools.unNull(call.getName()));
      callsListEntry.setDuration(call.getDuration());
      callsListEntry.setOwnPhonenumber(call.getTarget());
      callsListEntry.setDevice(call.getDevice());
      callsListEntry.setTime(call.getTime());
      callsListEntry.setType(8);
      // Builds the raw line as type;date time;;number;device;own number;duration, with an empty
      // third field. For example: 8;01.02.2024 13:05:00;;0301234;Kitchen;5678;0.
      callsListEntry.setLine(callsListEntry.getType() + ";" + DateFormat.format("dd.MM.yyyy kk:mm:ss", callsListEntry.getTime()) + ";" + ";" + callsListEntry.getPhonenumber() + ";" + callsListEntry.getDevice() + ";" + callsListEntry.getOwnPhonenumber() + ";" + callsListEntry.getDuration());
      callsListEntry.setUnread(true);
      CallsListArray callsListArray = new CallsListArray();
      callsListArray.add(callsListEntry);

      // Saved first, then read back with latest. The id set on the call is whatever latest returns
      // for this box right after the save.
      CallsListDatabase.getInstance().save(getContentResolver(), call.getBoxId(), callsListArray);

      // read and call by _id
      call.setId(CallsListDatabase.getInstance().latest(getContentResolver(), call.getBoxId()).getId());

      // update widget
      WidgetProviderCallslist.updateAll(context);
   }

   /**
    * Posts or replaces the single call notification, id 2. Its content shows the caller, extra
    * details and the box, with callback and ignore actions. On O and later, sound and vibration
    * come from a per-box channel; before O they are set on the notification.
    */
   @SuppressLint("NewApi")
   private void notification(Call call)
   {
      int boxId = call.getBoxId();
      long id = call.getId();
      final String name = call.getName();
      final String phonenumber = call.getSource();
      final Bitmap photo = call.getPhoto();
      final String ringtone = Settings.getPreference(context, boxId, "callmonitorringtone");
      final boolean vibrate = Settings.getBoolPreference(context, boxId, "callmonitorvibrate");

      Log.d("CallMonitorService.notification: boxId = " + boxId + ", id = " + id + ", phonenumber = " + phonenumber + ", name = " + name + ", photo = " + photo + ", ringtone = " + ringtone + ", vibrate = " + vibrate);

      // Channel basiert auf den Einstellungen der Box
      final String channelId = "callmonitor__" + boxId;

      // notification manager
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
      // One channel per box, for example "callmonitor__1" for box 1, so each box can keep its own
      // sound and vibration.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

      // The notification time is the call's time, not the posting time.
      builder.setWhen(call.getTime().getTimeInMillis());
      builder.setSmallIcon(R.drawable.ic_stat_callmonitor);

      // autoCancel removes the notification once it is tapped.
      builder.setAutoCancel(true);
      builder.setCategory(Notification.CATEGORY_CALL);

      long lastCall = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "lastCall", 0);

      Log.d("CallMonitorService.notification: lastCall = " + lastCall + ", diff = " + (call.getTimeInMillis() - lastCall));
      // True only for the repost from the lookup handler, which runs after ringHandler stored
      // lastCall. The update then replaces the first notification without sounding or vibrating
      // again.
      builder.setOnlyAlertOnce(lastCall == call.getTimeInMillis());

      // The area code lookup is set up on first use, since both calls below need it.
      if (!AreaCodeLookup.isInitialized())
      {
         Main.initAreaCodeLookup(this);
      }

      String devidedPhonenumber = AreaCodeLookup.getInstance().getDevidedPhonenumber(context, boxId, phonenumber);
      String countryCity = AreaCodeLookup.getInstance().getCountryAndCity(context, boxId, phonenumber);

      // content title
      String contentTitle;

      // Titel
      if (Tools.isNotEmpty(name))
      {
         contentTitle = name;
      } else
      {
         // Without a name, the formatted number is the title; without either, the unknownCaller
         // string is used.
         if (Tools.isNotEmpty(phonenumber))
         {
            contentTitle = devidedPhonenumber;
         } else
         {
            contentTitle = context.getString(R.string.unknownCaller);
         }
      }

      builder.setContentTitle(contentTitle);

      // Text ... profan mit • getrennt
      List<String> strings = new ArrayList<>();

      // The number goes into the text only when the title shows the name; otherwise the title
      // already shows it.
      if (Tools.isNotEmpty(name) && Tools.isNotEmpty(phonenumber))
      {
         strings.add(devidedPhonenumber);
      }

      if (Tools.isNotEmpty(countryCity))
      {
         strings.add(countryCity);
      }

      // Prefers the device name ringHandler set. Otherwise it uses the target, mapped through
      // phonedevices by its raw form only.
      String device = call.getDevice();
      if (Tools.isEmpty(device))
      {
         // Lookup nur bei incoming Anrufen
         device = call.getTarget();

         Map<String, String> phonedevices = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(), boxId, "phonedevices", null);
         if (phonedevices != null && !phonedevices.isEmpty())
         {
            String deviceName = phonedevices.get(device);
            if (Tools.isNotEmpty(deviceName))
            {
               device = deviceName;
            }
         }
      }
      if (Tools.isNotEmpty(device))
      {
         // A purely numeric device is shown formatted like a phone number.
         boolean isNumeric = Tools.isNumeric(device);

         if (isNumeric)
         {
            device = AreaCodeLookup.getInstance().getDevidedPhonenumber(context, boxId, device);
         }

         strings.add(device);
      }

      // The box name is added only when more than one box is configured.
      if (BoxChoose.getCount(context) > 1)
      {
         strings.add(BoxChoose.getBoxName(context, boxId));
      }

      // The parts are joined with " • " for the collapsed view. The inbox style below shows the
      // same parts one per line, for example the number, then the city, then the device.
      builder.setContentText(Tools.implode(strings, " • "));

      // mehrzeiliges Layout
      NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

      for (CharSequence s : strings)
      {
         inboxStyle.addLine(s);
      }

      builder.setStyle(inboxStyle);

      // The large icon is the photo rounded to the platform's size, or a rounded empty-contact
      // drawable when there is no photo.
      int width = CallsList.notificationLargeIconWidth(context);
      int height = CallsList.notificationLargeIconHeight(context);
      Bitmap emptyRounded = Tools.roundBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_empty_contact_large_light), width, height);
      builder.setLargeIcon(photo != null ? Tools.roundBitmap(photo, width, height) : emptyRounded);

      // PendingIntent für alle einmalig
      int requestCode = 2000000 * boxId;

      // FLAG_UPDATE_CURRENT erzwingt das erneute Senden des Intents und ist unerlässlich, wenn man Argumente hin- und herreicht
      Intent intent = new Intent(context, Main.class);
      intent.putExtra("boxid", boxId);
      intent.putExtra("id", id);
      intent.putExtra("tab", "callslist");
      intent.setFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
      // Request code 0 is shared by all boxes, so with FLAG_UPDATE_CURRENT the extras of this
      // content intent always hold the latest call's box and id.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
      builder.setContentIntent(pendingIntent);

      // Aktion: Zurückrufen
      if (Tools.isNotEmpty(phonenumber))
      {
         // The callback copies the content intent and adds action "call", so Main opens on the
         // calls list with this call's id and acts on it.
         Intent callIntent = new Intent(intent);
         callIntent.putExtra("action", "call");
         callIntent.putExtra("id", id);
         // The request code is 2 000 000 × boxId + 100 000, for example 6 100 000 for box 3. Each
         // box therefore gets its own callback PendingIntent.
         PendingIntent pendingIntentCallback = PendingIntent.getActivity(context, requestCode + 100000, callIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
         builder.addAction(R.drawable.ic_action_call_light, context.getString(R.string.callBack), pendingIntentCallback);
      }

      // Aktion: Ignorieren
      Intent intentIgnore = new Intent(context, CallMonitorNotificationReceiver.class);
      // Ignore is a broadcast to CallMonitorNotificationReceiver with no extras, using request
      // code 0.
      PendingIntent pendingIntentIgnore = PendingIntent.getBroadcast(context, 0, intentIgnore, Tools.pendingIntentFlag());
      builder.addAction(R.drawable.ic_action_cancel_light, context.getString(R.string.ignore), pendingIntentIgnore);

      // Priorität
      builder.setPriority(4);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         // The channel is looked up by the per-box id before it is possibly created.
         NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

         Tools.updateChannelNames(context, "callmonitor_", context.getString(R.string.callMonitorTitle));

         // channel existiert schon, nix machen
         if (channel != null)
         {
            // The platform keeps a channel's sound, vibration and importance once it is created.
            // Changing the ringtone or vibrate setting later does not affect a channel that
            // already exists.
            Log.d("CallMonitorService.notification.channel: name = " + channel.getName() + ", importance = " + channel.getImportance() + ", description = " + channel.getDescription() + ", lockscreenVisibility = " + channel.getLockscreenVisibility() + ", group = " + channel.getGroup() + ", id = " + channel.getId() + ", sound = " + channel.getSound() + ", lights = " + channel.shouldShowLights() + ", vibration = " + channel.shouldVibrate());
         } else
         {
            // channel erstellen
            channel = new NotificationChannel(
                  channelId,
                  context.getString(R.string.callMonitorTitle) + (BoxChoose.getCount(context) > 1 ? " " + BoxChoose.getBoxName(context, boxId) : ""),
                  NotificationManager.IMPORTANCE_HIGH);

            // The new channel has high importance, with lights and badge. Vibration follows the
            // vibrate setting, and the name includes the box name when there are several boxes.
            channel.enableLights(true);
            channel.enableVibration(vibrate);
            channel.setShowBadge(true);

            AudioAttributes.Builder playbackAttributes = new AudioAttributes.Builder()
                  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                  .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
            // The sound is the ringtone setting, or none when that setting is empty.
            channel.setSound(Tools.isNotEmpty(ringtone) ? Uri.parse(ringtone) : null, playbackAttributes.build());
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
         }
      } else
      {
         // Android < O
         int defaults = 0;

         // Vibration
         if (vibrate)
         {
            // The pattern waits 0 ms, vibrates 100 ms, pauses 100 ms and vibrates 100 ms.
            builder.setVibrate(new long[] {0, 100, 100, 100});
            defaults = defaults | Notification.DEFAULT_VIBRATE;
         }

         // Klingelton pre-O ohne Channels
         if (Tools.isNotEmpty(ringtone))
         {
            // Before O, the ringtone is set only while no phone call is active, so an ongoing call
            // is not interrupted by it.
            int callState = Tools.getPhoneState(context);

            Log.d("CallMonitorService.doNotification: callState = " + callState);

            // nur wenn gerade kein Telefonat aktiv ist
            if (callState == TelephonyManager.CALL_STATE_IDLE)
            {
               builder.setSound(Uri.parse(ringtone));
            }
         }

         // Light
         defaults = defaults | Notification.DEFAULT_LIGHTS;
         // Lights are always among the defaults, and vibration is added when enabled.
         builder.setDefaults(defaults);
      }

      // Anzeigen der Notification
      try
      {
         // The timeout is parsed inside the try, so a value that is not a number ends in the catch
         // and no notification is posted.
         int timeout = Integer.parseInt(Settings.getPreference(context, call.getBoxId(), "callmonitortimeout"));

         // On Android 10 and later, when timeout is not -2, the full-screen intent is how
         // CallMonitor is shown, because ringHandler does not start it directly there.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && timeout != -2)
         {
            // Fullscreen
            Log.d("CallMonitorService.notification: start fullScreenIntent");

            Intent fullScreenIntent = new Intent(this, CallMonitor.class);
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            fullScreenIntent.putExtra("call", call);

            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0, fullScreenIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setFullScreenIntent(fullScreenPendingIntent, true);

            // The fixed id 2 means each new post replaces the previous call notification, and the
            // lookup repost updates the first one in place.
            notificationManager.notify(2, builder.build());
         } else
         {
            // normal
            Log.d("CallMonitorService.notification: start notification");
            notificationManager.notify(2, builder.build());
         }
      } catch (Exception e)
      {
         Log.w("CallMonitorService.notification", e);
      }
   }

   /**
    * Speaks a text built from the announce setting through Speech. When the callmonitortimeout is
    * -1, the handler passed to Speech, once it receives a message, sends a close broadcast to
    * CallMonitor.
    */
   private void speech(Call call)
   {
      final String phonenumber = call.getSource();
      final String name = call.getName();
      // A string of digits: 0 speaks the name, 1 the number, 2 the unknown-caller text and 3 adds
      // the device. The default "0,1,2" speaks whichever of the first three applies.
      final String speechAnnounce = Settings.getPreference(context, "speechannounce", "0,1,2");
      final int speechVolume = Integer.parseInt(Settings.getPreference(context, "speechvolume", "100"));
      String device = call.getDevice();
      if (Tools.isEmpty(device))
      {
         device = call.getTarget();
      }
      // The device falls back to the target number when no device name was set.
      final boolean announceDevice = speechAnnounce.contains(String.valueOf(3)) && !Tools.isEmpty(device);
      String speech;
      // Only the first available of name, number or unknown is considered. For example, with "1,3"
      // and a name present, speech is null and nothing is said, even though a number exists.
      if (!Tools.isEmpty(name))
      {
         speech = speechAnnounce.contains(String.valueOf(0)) ? name : null;
      } else if (!Tools.isEmpty(phonenumber))
      {
         speech = speechAnnounce.contains(String.valueOf(1)) ? phonenumber : null;
      } else if (speechAnnounce.contains(String.valueOf(2)))
      {
         speech = getString(R.string.unknownCaller);
      } else
      {
         speech = null;
      }

      String speechSeparator = Settings.getPreference(context, "speechseparator", " ");
      // The value "*none*" stands for an empty separator.
      if (speechSeparator.equals("*none*"))
      {
         speechSeparator = "";
      }

      Log.d("CallMonitorService.speech: text = " + speech + ", speechAnnounce = " + speechAnnounce + ", speechVolume = " + speechVolume + ", device = " + device + ", announceDevice = " + announceDevice + ", separator = " + speechSeparator);

      if (speech != null)
      {
         int timeout = Integer.parseInt(Settings.getPreference(context, call.getBoxId(), "callmonitortimeout"));

         // With the device announced, newCallFromTo takes both the speech and the device;
         // otherwise newCallFrom takes the speech only.
         final String text = announceDevice ? getString(R.string.newCallFromTo, speech, device) : getString(R.string.newCallFrom, speech);
         Speech.speech(context, text, speechVolume, speechSeparator, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
               if (timeout == -1)
               {
                  Intent intent = new Intent("de.galdeto.boxtogo.CallMonitor.UPDATE");
                  intent.putExtra("action", "close");
                  // setPackage limits the broadcast to this app.
                  intent.setPackage(getPackageName());
                  sendBroadcast(intent);
               }
            }
         });
      }
   }

   /**
    * Plays the box's ringtone and a short vibration without a notification, unless the call's time
    * equals the stored lastCall.
    */
   private void playRingtoneAndVibration(Call call)
   {
      int boxId = call.getBoxId();
      long lastCall = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "lastCall", 0);
      final boolean vibrate = Settings.getBoolPreference(context, boxId, "callmonitorvibrate");
      final String ringtone = Settings.getPreference(context, boxId, "callmonitorringtone");

      Log.d("CallMonitorService.playRingtoneAndVibration: boxId = " + boxId + ", call = " + call + ", vibrate = " + vibrate + ", ringtone = " + ringtone);

      // Ring and Vibration
      if (lastCall != call.getTimeInMillis())
      {
         // The ringtone is played only when one is set and no phone call is active.
         if (Tools.isNotEmpty(ringtone))
         {
            int callState = Tools.getPhoneState(context);

            Log.d("CallMonitorService.playRingtoneAndVibration: callState = " + callState);

            // nur wenn gerade kein Telefonat aktiv ist
            if (callState == TelephonyManager.CALL_STATE_IDLE)
            {
               Ringtone r = RingtoneManager.getRingtone(context, Uri.parse(ringtone));
               if (r != null)
               {
                  r.play();
               } else
               {
                  // If the configured ringtone cannot be loaded, the default notification sound is
                  // played instead, when one exists.
                  Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                  if (uri != null)
                  {
                     r = RingtoneManager.getRingtone(context, uri);
                     if (r != null)
                     {
                        r.play();
                     }
                  }
               }
            }
         }

         if (vibrate)
         {
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
            {
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
               {
                  // A repeat index of -1 plays the 0/100/100/100 ms pattern once.
                  vibrator.vibrate(VibrationEffect.createWaveform(new long[] {0, 100, 100, 100}, -1));
               } else
               {
                  vibrator.vibrate(new long[] {0, 100, 100, 100}, -1);
               }
            }
         }
      }
   }

   /**
    * Shows the caller as a long toast, stretched by ToastExpander.showFor with the
    * callmonitoroverlay value. A value of 0 or less, the default, shows nothing.
    */
   private void overlay(Call call)
   {
      int boxId = call.getBoxId();
      final String name = call.getName();
      final String phonenumber = call.getSource();
      int timeout = Integer.parseInt(Settings.getPreference(context, boxId, "callmonitoroverlay", "0"));

      // Overlay
      if (timeout > 0)
      {
         String last = SettingsDatabase.getInstance().get(getContentResolver(), boxId, "lastoverlaycall", "");

         // Compares the call's string form with the one stored for the last overlay, so the same
         // call produces the overlay only once.
         boolean infoAvailable = !call.toString().equals(last);

         if (infoAvailable)
         {
            String callerTitle = getString(R.string.unknownCaller);
            String contentTitle;

            // Unlike notification, the overlay shows the raw number when there is no name.
            if (Tools.isNotEmpty(name))
            {
               contentTitle = name;
            } else
            {
               if (Tools.isNotEmpty(phonenumber))
               {
                  contentTitle = phonenumber;
               } else
               {
                  contentTitle = callerTitle;
               }
            }

            // show toast
            ToastExpander.showFor(Toast.makeText(context, contentTitle, Toast.LENGTH_LONG), timeout);

            // Stored after showing, so the next call with the same string form is skipped.
            SettingsDatabase.getInstance().put(getContentResolver(), boxId, "lastoverlaycall", call.toString());
         }
      }
   }
}
