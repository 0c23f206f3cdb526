package de.galdeto.boxtogo;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.services.ConnectionTools;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Tools;
import standin.AndroidSaxParserFactory;
import standin.FakeAndroidKeyStore;
import standin.RouterStandIn;
import standin.WebServicesStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start harness and the tests: what the device gives the app at start-up and
 * Robolectric doesn't (WorkManager initialisation, the keystore, the SAX parser that reports local
 * names), the stand-ins on loopback, and a box set up the way the setup assistant leaves it (remote
 * access over HTTPS on the stand-in's port, box user and password, pinned certificate).
 */
public final class AppHost {

    public static final String USER = "admin";
    public static final String PASSWORD = "secret1234";
    public static final Path ROUTER_DATA = Paths.get("stubs/data/router").toAbsolutePath();
    public static final Path WEB_DATA = Paths.get("stubs/data/web").toAbsolutePath();
    public static final int WEB_PORT = 18080;

    private static WebServicesStandIn web;
    private static ProxySelector direct;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private AppHost() {
    }

    /** What the device does at start-up: call from the test's setup, after Robolectric made the app. */
    public static void device(Context context) {
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
        FakeAndroidKeyStore.install();
        // the device's system sounds, which Robolectric's media player does not know
        for (Uri sound : new Uri[] {android.provider.Settings.System.DEFAULT_RINGTONE_URI, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo());
        }
        newProcess(context);
    }

    /**
     * Each test's app starts as in a new process: Robolectric keeps static fields from one test to
     * the next, so the singletons that hold the last test's context, FileProvider's cache of the
     * last test's folders and the WorkManager bound to the last test's app start afresh.
     */
    private static void newProcess(Context context) {
        try {
            for (String name : new String[] {"instance", "context"}) {
                Field field = ConnectionTools.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    /**
     * The system's part while the app runs: runs the main looper and hands the services the app
     * starts their start commands (Robolectric records them only), until the condition holds or
     * the time is up. Returns the condition's last value.
     */
    @SuppressWarnings("unchecked")
    public static boolean run(Application app, long timeoutMs, BooleanSupplier until) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        int startId = 1;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, startId++);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (until.getAsBoolean() || System.currentTimeMillis() > end) {
                return until.getAsBoolean();
            }
            Thread.sleep(50);
        }
    }

    /** Whether the service, once started, has left the foreground again, as it does when its job has ended. */
    public static boolean foregroundStopped(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller != null && shadowOf(controller.get()).isForegroundStopped();
    }

    /** The services started so far are gone with the test's application. */
    public static void reset() {
        services.clear();
    }

    /** The router stand-in on any free ports, answering from the sample data folder (or another). */
    public static RouterStandIn startRouter(Path dataDir) throws Exception {
        RouterStandIn router = new RouterStandIn(dataDir, USER, PASSWORD);
        router.start(0, 0);
        return router;
    }

    /** The app maker's web services, on the fixed loopback port the URL strings name. */
    public static synchronized WebServicesStandIn startWebServices() throws Exception {
        for (int attempt = 0; web == null; attempt++) {
            try {
                WebServicesStandIn services = new WebServicesStandIn(WEB_DATA);
                services.start(WEB_PORT);
                web = services;
            } catch (java.net.BindException busy) {
                // another test run on this machine holds the port for a while
                if (attempt > 600) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
        return web;
    }

    /**
     * The box in the home network at a loopback address: its plain HTTP port 80 and TR-064 port 49000
     * are forwarded to the stand-in (one without TLS, on any port), as a port forward would; every
     * other connection goes direct. leaveHomeNetwork() undoes it.
     */
    public static void homeNetwork(String address, RouterStandIn box) {
        if (direct == null) {
            direct = ProxySelector.getDefault();
        }
        Proxy forward = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", box.getHttpPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                int port = uri.getPort() < 0 ? 80 : uri.getPort();
                boolean toBox = "http".equals(uri.getScheme()) && address.equals(uri.getHost()) && (port == 80 || port == 49000);
                return toBox ? List.of(forward) : direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    public static void leaveHomeNetwork() {
        if (direct != null) {
            ProxySelector.setDefault(direct);
        }
    }

    /** Box settings as the setup assistant leaves them after its final test, pointing at the stand-in. */
    public static void configureBox(Context context, int boxId, RouterStandIn router) throws Exception {
        String url = Connection.addProtocol("127.0.0.1", router.getHttpPort());
        Settings.setPreference(context, boxId, "baseurl", url);
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "baseurl", url);
        Settings.setPreference(context, boxId, "port", String.valueOf(router.getHttpPort()));
        Settings.setPreference(context, boxId, "checkcert", 1);
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "certfingerprint", routerFingerprint());
        Settings.setPasswordPreference(context, boxId, "password", PASSWORD);
        Settings.setPreference(context, boxId, "remoteusername", USER);
        Settings.setPasswordPreference(context, boxId, "remotepassword", PASSWORD);
        Settings.setPreference(context, boxId, "dyndns", false);
        Settings.setPreference(context, boxId, "areacode", "030");
        Settings.setPreference(context, boxId, "countrycode", "+49");
        Settings.setPreference(context, "box_" + boxId, "Box " + (boxId + 1));
        Settings.setPreference(context, boxId, "callmonitorbaseurl", "127.0.0.1");
        Settings.setPreference(context, boxId, "callmonitorport", String.valueOf(router.getCallMonitorPort()));
        Connection.resetSid(context, boxId);
    }

    /** The fingerprint of the router stand-in's certificate, as the app pins it. */
    public static String routerFingerprint() throws Exception {
        return Tools.certificateFingerprint(routerCertificate());
    }

    private static Certificate routerCertificate() throws Exception {
        try (InputStream in = Files.newInputStream(ROUTER_DATA.resolve("tls.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, "standin".toCharArray());
            return keyStore.getCertificate(keyStore.aliases().nextElement());
        }
    }
}
