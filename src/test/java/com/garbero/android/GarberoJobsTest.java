/*
 * Robolectric tests that drive the SDK through its public entry points against a local HTTP
 * server, covering login flows, problem reports, crash capture, log filtering, offline upload,
 * shake reporting and update notices. Before each test the server is started, pointProperties aims
 * the SDK's URL properties at it, the SDK's statics are reset as in a new process, and a listener
 * records into loginFinished whether login finished and succeeded. Background work is awaited with
 * waitFor, which polls while idling the main looper, and effects on the server are read back from
 * the GarberoApi part's messages, sessions and uploads.
 */
package com.garbero.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.garbero.android.logic.ClientConfig;
import com.garbero.android.logic.IdentifyResponse;
import com.garbero.android.session.Session;
import com.garbero.android.ui.LoginActivity;
import com.garbero.android.ui.ProblemActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.GarberoApi;
import standin.StandInServer;

/** The garbero SDK as the app starts it (Garbero.startNewSession with the stand-in's application key). */
@RunWith(RobolectricTestRunner.class)
public class GarberoJobsTest {
    /**
     * Application key every start passes; TESTER is the account the server accepts with the
     * password the passing tests use, and the address a successful login stores.
     */
    private static final String KEY = "snapp-android-beta";
    private static final String TESTER = "tester@snapp.example";

    private StandInServer server;
    private GarberoApi api;
    private Application app;
    /**
     * [0] is set once any login finishes and [1] holds its success; arrays let the lambda write
     * them. JUnit builds a new instance per test, so both start false each time.
     */
    private final boolean[] loginFinished = new boolean[2];
    private final Garbero.OnLoginFinishedListener loginListener = success -> {
        loginFinished[0] = true;
        loginFinished[1] = success;
    };

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        server.pointProperties();
        api = server.part(GarberoApi.class);
        app = RuntimeEnvironment.getApplication();
        // The reset runs before the listener is added, so each test registers on an SDK with no
        // client and not started.
        freshProcess();
        Garbero.addOnLoginFinishedListener(loginListener);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Resetting after the test too keeps one test's client, started flag or crash handler from
        // reaching the next.
        freshProcess();
    }

    /** The SDK's static state as a new process has it. */
    private static void freshProcess() throws Exception {
        // Only client and started are reset, client to null and started to false; the names must
        // match the SDK's private statics or getDeclaredField throws NoSuchFieldException.
        for (String name : new String[] {"client", "started"}) {
            Field f = Garbero.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("started") ? Boolean.FALSE : null);
        }
        // Clearing the default uncaught-exception handler drops any the SDK chained in, so each
        // test's crash handling starts from none.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // Up to 500 checks 20 ms apart, about ten seconds, idling the main looper between them so
        // posted callbacks run; the test fails if the condition is still false.
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** A later start: cached credentials, the countdown, then the login through the server. */
    private void startWithCachedLogin(String password) throws InterruptedException {
        Garbero.setCredentials(app, TESTER, password);
        assertTrue(Garbero.startNewSession(app, KEY));
        // Idling seven seconds of main-looper time runs the countdown posted before login; the
        // login itself then completes over HTTP, hence the waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitFor(() -> loginFinished[0]);
    }

    private JsonObject received(String field, String value) {
        // First message whose field equals value as a string, or null; a message lacking the field
        // is skipped rather than throwing.
        return api.messages.stream().filter(m -> m.has(field) && m.get(field).getAsString().equals(value)).findFirst().orElse(null);
    }

    @Test
    public void firstStartIdentifiesAndLogsInFromTheLoginScreen() throws Exception {
        assertTrue(Garbero.startNewSession(app, KEY));
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so it is polled until the SDK has
        // opened LoginActivity, which it does when no credentials are cached.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, started[0]).setup().get();
        ViewFlipper flipper = (ViewFlipper) screen.findViewByName("layouts_flipper");
        // Child 0 of the flipper is the user list, shown once identify answers; the server lists
        // two users, and tapping the first logs in as TESTER.
        waitFor(() -> flipper.getDisplayedChild() == 0);
        ListView users = (ListView) screen.findViewByName("users_list");
        assertEquals(2, users.getAdapter().getCount());
        users.performItemClick(null, 0, 0);

        waitFor(screen::isFinishing);
        assertTrue(loginFinished[1]);
        assertEquals(TESTER, app.getSharedPreferences("garbero", 0).getString("email", null));
        Session session = Garbero.getClient().getActiveSession();
        // The session key the client holds must be one the server recorded, with the chosen
        // address.
        assertEquals(TESTER, api.sessions.get(session.getSessionKey()).get("email").getAsString());
    }

    @Test
    public void loginScreenOffersTheFormWhenIdentifyFailsAndLogsInAnonymously() throws Exception {
        // An unreachable port makes identify fail, so the screen falls back to child 1, the form
        // with anonymous login.
        System.setProperty("garbero.url", "http://127.0.0.1:1/garbero/");
        assertTrue(Garbero.startNewSession(app, KEY));
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, started[0]).setup().get();
        // the identify spinner (dialog 1) goes once the empty answer arrives
        waitFor(() -> shadowOf(screen).getDialogById(1) == null);
        assertEquals(1, ((ViewFlipper) screen.findViewByName("layouts_flipper")).getDisplayedChild());

        // The server is restored before the anonymous login so that request reaches it.
        server.pointProperties();
        ((Button) screen.findViewByName("btn_anon_login")).performClick();
        waitFor(screen::isFinishing);
        assertTrue(loginFinished[1]);
        Session session = Garbero.getClient().getActiveSession();
        assertEquals("anonymous@users.example", api.sessions.get(session.getSessionKey()).get("email").getAsString());
    }

    @Test
    public void sessionStartedNowLogsInAtOnceAndIdentifies() throws Exception {
        Garbero.setCredentials(app, TESTER, "snapp123");
        assertTrue(Garbero.startNewSessionNow(app, KEY));
        waitFor(() -> loginFinished[0]);
        assertTrue(loginFinished[1]);
        // a login screen opened in this flow gets its answer
        IdentifyResponse[] identified = new IdentifyResponse[1];
        // Run off the main thread, as a daemon so it cannot keep the JVM alive if it never
        // returns; waitFor bounds the wait, and the answer lists the same two users.
        Thread screenWait = new Thread(() -> identified[0] = Garbero.getClient().retrieveIdentifyResponse());
        screenWait.setDaemon(true);
        screenWait.start();
        waitFor(() -> identified[0] != null);
        assertEquals(2, identified[0].getUsers().size());
    }

    @Test
    public void wrongCachedPasswordIsRefusedAndForgotten() throws Exception {
        // A refused cached login reports failure, shows the toast, removes the stored address and
        // leaves no active session.
        startWithCachedLogin("not-the-password");
        assertFalse(loginFinished[1]);
        assertEquals("Login failed: wrong e-mail address or password.", ShadowToast.getTextOfLatestToast());
        assertNull(app.getSharedPreferences("garbero", 0).getString("email", null));
        assertNull(Garbero.getClient().getActiveSession());
    }

    @Test
    public void problemReportWithScreenshotReachesTheServer() throws Exception {
        startWithCachedLogin("snapp123");
        Garbero.problem();
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ProblemActivity.class.getName(), report.getComponent().getClassName());
        // the screenshot an instrumented run takes
        byte[] png;
        // A PNG from the test resources is written into the files directory and its path passed as
        // the screenshot extra, as a capture would supply it.
        try (InputStream in = getClass().getResourceAsStream("/garbero-res/drawable/dot.png")) {
            png = in.readAllBytes();
        }
        File shot = new File(app.getFilesDir(), "garbero_screen_test.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(png);
        }
        report.putExtra(ProblemActivity.EXTRA_SCREENSHOT_PATH, shot.getPath());

        ProblemActivity screen = Robolectric.buildActivity(ProblemActivity.class, report).setup().get();
        Button send = (Button) screen.findViewByName("btn_next");
        // An empty description is refused with a toast and the screen stays open; after text is
        // entered the second click finishes it.
        send.performClick();
        assertEquals("Please describe the problem first.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewByName("message_edit")).setText("The map stays blank");
        send.performClick();
        assertTrue(screen.isFinishing());

        // The report arrives as a PROBLEM message; its issue_id keys the upload map, and the
        // uploaded screenshot must match the written bytes exactly.
        waitFor(() -> received("message", "The map stays blank") != null);
        JsonObject problem = received("message", "The map stays blank");
        assertEquals("PROBLEM", problem.get("type").getAsString());
        String issue = problem.get("issue_id").getAsString();
        waitFor(() -> api.uploads.containsKey(issue) && api.uploads.get(issue).containsKey("screenshot"));
        assertArrayEquals(png, api.uploads.get(issue).get("screenshot"));
    }

    @Test
    public void crashIsCapturedAndUploaded() throws Exception {
        startWithCachedLogin("snapp123");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // join returns only after the uncaught handler has run on the crashing thread; the CRASH
        // message joins class name and text with an arrow, and its stack trace names this test
        // class.
        crashing.join();
        JsonObject crash = received("message", "java.lang.IllegalStateException -> boom");
        assertEquals("CRASH", crash.get("type").getAsString());
        assertTrue(crash.getAsJsonObject("debug_info").get("stacktrace").getAsString().contains("GarberoJobsTest"));
    }

    @Test
    public void crashBeforeAnySessionReachesThePreviousHandler() throws Exception {
        boolean[] previous = new boolean[1];
        // Installed before init, this is the previous handler the SDK must pass a crash to when no
        // session exists.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous[0] = true);
        assertTrue(Garbero.init(app));
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        assertTrue(previous[0]);
    }

    @Test
    public void logMessagesBelowTheServersLevelAreDropped() throws Exception {
        // switched off in its config, the SDK still writes the line to the device's log
        Field off = ClientConfig.class.getDeclaredField("garberoDisabled");
        // The config singleton's garberoDisabled is flipped by reflection and restored at once;
        // the line still reaches the device log, read back through ShadowLog.
        off.setAccessible(true);
        off.set(ClientConfig.get(), true);
        Log.println(Log.WARN, "Boot", "garbero switched off");
        off.set(ClientConfig.get(), false);
        assertEquals("garbero switched off", ShadowLog.getLogsForTag("Boot").get(0).msg);
        startWithCachedLogin("snapp123");
        // After login the debug line is dropped and the warning is sent with level WARNING, per
        // the level the server sets; flush pushes buffered lines out.
        Log.d("Map", "tile cache warm");
        Log.w("Map", "tile cache full");
        Garbero.flush();
        waitFor(() -> received("message", "tile cache full") != null);
        assertEquals("WARNING", received("message", "tile cache full").get("level").getAsString());
        assertNull(received("message", "tile cache warm"));
    }

    @Test
    public void offlineSessionUploadsOnceTheNetworkIsBack() throws Exception {
        // With the server unreachable, the cached login still succeeds as an offline session, and
        // log lines are kept for later.
        System.setProperty("garbero.url", "http://127.0.0.1:1/garbero/");
        startWithCachedLogin("snapp123");
        Session session = Garbero.getClient().getActiveSession();
        assertTrue(loginFinished[1]);
        assertTrue(session.isOffline());
        Log.w("Sync", "stored while offline");

        server.pointProperties();
        // A connectivity broadcast makes the session retry: the kept line arrives, the session is
        // no longer offline, its key is known to the server, and a CONDITION message with
        // condition networking reports the change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> received("message", "stored while offline") != null);
        assertFalse(session.isOffline());
        assertTrue(api.sessions.containsKey(session.getSessionKey()));
        // the network change itself is reported as a condition
        waitFor(() -> received("group", "CONDITION") != null);
        assertEquals("networking", received("group", "CONDITION").getAsJsonObject("data").get("condition").getAsString());
    }

    @Test
    public void shakeAndTheReportNotificationOpenTheProblemReport() throws Exception {
        startWithCachedLogin("snapp123");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Garbero.setReportOnShakeEnabled(true);
        // An acceleration of 18 on the z axis from the added accelerometer counts as a shake and
        // opens ProblemActivity.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 18f}).build());
        assertEquals(ProblemActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up afresh on each use, because the notification is posted again after its delete
        // intent is sent.
        Supplier<Notification> status = () -> shadowOf(nm).getAllNotifications().stream()
                .filter(n -> "Tap to report a problem.".contentEquals(shadowOf(n).getContentText())).findFirst().get();
        // swiped away, it comes back as it was, not as the update notice posted at login
        status.get().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        status.get().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProblemActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootstrapWithANewerBuildGivesAnUpdateNotice() throws Exception {
        startWithCachedLogin("snapp123");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The login answer announces a newer build: the notification is found by its ticker text,
        // its content intent views the download link, and the toast names the running version read
        // from the package.
        Notification update = shadowOf(nm).getAllNotifications().stream()
                .filter(n -> "A new version is available".contentEquals(n.tickerText)).findFirst().get();
        Intent view = shadowOf(update.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://downloads.example/snapp-1.1.apk", view.getDataString());
        String version = com.garbero.android.util.System.getApplicationVersion(app).toString();
        assertEquals("Version " + version + " is outdated. An update is available.", ShadowToast.getTextOfLatestToast());
    }
}
