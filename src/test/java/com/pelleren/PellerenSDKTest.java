/*
 * Exercises PellerenSDK start-up, feedback and crash reporting against a StandInServer whose
 * PellerenApi part records the init, feedback and crash payloads. setUp replaces the default
 * uncaught-exception handler with one that records into handedOn, so the test can see that the
 * SDK's crash reporter passes crashes on. tearDown restores the original handler and clears the
 * static sInstance. start() resets sInstance so each call builds a fresh SDK. It then waits until
 * a PellerenCrashReporter is the default handler, which the tests treat as the end of start-up.
 */
package com.pelleren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelleren.interfaces.PellerenListener;
import com.pelleren.utils.PellerenCrashReporter;
import com.pelleren.utils.PellerenError;
import com.pelleren.utils.PellerenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PellerenApi;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PellerenSDKTest {
	private StandInServer server;
	private PellerenApi api;
	private Application app;
	/**
	 * This is the handler present before each test. tearDown puts it back so neither the recorder
	 * nor a reporter outlives the test.
	 */
	private Thread.UncaughtExceptionHandler before;
	/**
	 * Holds the crashes that reached the recording handler, that is, the ones the reporter passed
	 * on.
	 */
	private final List<Throwable> handedOn = new ArrayList<Throwable>();
	/**
	 * Holds "done" for each completed action, or else the error message, in callback order.
	 */
	private final List<String> results = new ArrayList<String>();

	private final PellerenListener listener = new PellerenListener() {
		public void onPellerenActionCompleted() { results.add("done"); }
		public void onPellerenError(PellerenError error) { results.add(error.getMessage()); }
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		// sInstance is static; clearing it stops the next test from getting this test's SDK back.
		PellerenSDK.sInstance = null;
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	/**
	 * Also called mid-test to bring up a new server after a stop. api is taken again because it
	 * belongs to the new server.
	 */
	private void startServer() throws Exception {
		server = StandInServer.start(0);
		server.pointProperties();
		api = PellerenApi.of(server);
	}

	private PellerenSDK start() {
		PellerenSDK.sInstance = null;
		PellerenSDK sdk = PellerenSDK.getPellerenSDKInstance(app);
		await(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof PellerenCrashReporter);
		return sdk;
	}

	/**
	 * Runs up to 500 rounds of idling the main looper and then sleeping 10 ms, about 5 s. It fails
	 * if done is still false after that.
	 */
	private static void await(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void startRegistersTheAppWithItsSecretKey() {
		start();
		assertEquals("snapp-android", PellerenUtils.readPreference(app, "secret_key"));
		assertEquals(1, api.inits.size());
		JsonObject init = api.inits.get(0);
		assertTrue(init.get("new_install").getAsBoolean());
		// the device id exists before the init payload is built
		assertFalse(init.getAsJsonObject("init").get("uuid").getAsString().isEmpty());
		// The uuid sent is the same one saved in preferences under "uuid".
		assertEquals(PellerenUtils.readPreference(app, "uuid"), init.getAsJsonObject("init").get("uuid").getAsString());
	}

	@Test
	public void feedbackDialogRefusesEmptyTextAndSubmitsText() {
		PellerenSDK sdk = start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk.openFeedbackDialog(activity, listener);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// the title spans the form and the system-details text sits left of its checkbox (id 9)
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.findViewById(1).getLayoutParams().width);
		View desc = dialog.getWindow().getDecorView().findViewWithTag("pellerenSystemDetailsDesc");
		assertEquals(9, ((RelativeLayout.LayoutParams) desc.getLayoutParams()).getRules()[RelativeLayout.LEFT_OF]);
		// Clicks the positive button while the text field is still empty, which must report the
		// validation message to the listener instead of submitting.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please enter valid feedback.", results.get(0));

		sdk.openFeedbackDialog(activity, listener);
		// In the new dialog, view 5 is the feedback text field, and it is filled before
		// submitting.
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(5)).setText("The map is slow");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Submitting goes over the network, so this polls instead of idling once; results.get(0)
		// still holds the earlier validation message.
		await(() -> results.size() == 2);
		assertEquals("done", results.get(1));
		JsonObject feedback = api.feedbacks.get(0).getAsJsonObject("feedback");
		assertEquals("The map is slow", feedback.get("text").getAsString());
		// With the form's other fields left alone, email goes out as "unknown" and tag as "other".
		assertEquals("unknown", feedback.get("email").getAsString());
		assertEquals("other", feedback.get("tag").getAsString());
	}

	@Test
	public void submitFeedbackTellsTheListenerOnce() {
		PellerenSDK sdk = start();
		// The value given to addIndentifer comes back as devuuid in the feedback payload.
		sdk.addIndentifer("tester-7");
		// With the last argument true, the payload also carries device_state, and FEATURE is sent
		// as tag "feature".
		sdk.submitFeedback(listener, "me@example.org", "Add dark pins", PellerenSDK.PellerenFeedbackCategory.FEATURE, true);
		await(() -> results.size() == 1);
		assertEquals("done", results.get(0));
		JsonObject feedback = api.feedbacks.get(0).getAsJsonObject("feedback");
		assertEquals("feature", feedback.get("tag").getAsString());
		assertTrue(feedback.has("device_state"));
		assertEquals("tester-7", feedback.get("devuuid").getAsString());

		// With the server stopped, the next submit must report a network error, and only once.
		server.stop();
		sdk.submitFeedback(listener, "", "Again", PellerenSDK.PellerenFeedbackCategory.BUG, false);
		await(() -> results.size() == 2);
		// An extra idle after the first error lets any second callback arrive before the count is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("please check network connection", results.get(1));
		assertEquals(2, results.size());
	}

	@Test
	public void crashIsReportedAndHandedOn() {
		start();
		RuntimeException crash = new IllegalStateException("boom");
		// Calls the installed reporter directly instead of throwing, so the test thread keeps
		// running.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		await(() -> handedOn.size() == 1);
		// The very same exception object must reach the previous handler.
		assertSame(crash, handedOn.get(0));
		JsonObject report = JsonParser.parseString(api.crashes.get(0)).getAsJsonObject().getAsJsonObject("crash");
		assertTrue(report.get("full_exception").getAsString().contains("boom"));
		// The reported class is this test class, where the exception was created.
		assertEquals(PellerenSDKTest.class.getName(), report.get("class").getAsString());
	}

	@Test
	public void crashWhileServerIsDownIsSentOnTheNextStart() throws Exception {
		start();
		// The server is stopped after start-up, so the crash cannot be sent and has to be kept.
		server.stop();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("offline"));
		await(() -> handedOn.size() == 1);
		// checkOfflineCrash reads back the kept crash, which here contains the message "offline".
		assertTrue(PellerenSDK.checkOfflineCrash(app).contains("offline"));

		// Resets the default handler to a plain recorder, as setUp did, before the SDK starts
		// again.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		startServer();
		start();
		// The next start sends the kept crash and then clears it, so checkOfflineCrash becomes
		// empty again.
		await(() -> PellerenSDK.checkOfflineCrash(app).isEmpty());
		assertTrue(api.crashes.get(0).contains("offline"));
		// the key was known already: no new registration
		assertEquals(0, api.inits.size());
	}
}
