/*
 * Drives LoginActivity under Robolectric against a local server process and checks toasts,
 * dialogs, view state and the lines the server prints. Before each test startServer makes sure
 * that process runs, and a background thread copies its output into printed, which printed(line,
 * millis) and sent poll. open builds the activity and lets Phone run the main looper; login also
 * types and presses Start, and remembers the activity in sending so stopSending can stop its loop
 * after the test. Timing tests sleep in multiples of Constants.SLEEP_TIME_FOR_GET_POSITION.
 */
package com.ralrolor.whereiamsend_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolor.whereiamsend_app.gpsservice.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	static Process server;
	/**
	 * The reader thread appends while test threads call contains, hence a copy-on-write list.
	 */
	static final List<String> printed= new CopyOnWriteArrayList<>();

	/** Starts stubs/WhereIamServer.java, knowing id code 123456, and points the app at it. */
	@Before
	public void startServer() throws Exception {

		if ((server != null) && server.isAlive()) return;
		String url= System.getProperty("whereiam.server");
		if (url == null) {
			// Port 0 lets the system pick a free port; the socket closes at the end of the try so
			// the server process can bind that port.
			try (ServerSocket free= new ServerSocket(0)) {
				url= "http://localhost:" + free.getLocalPort();
			}
			// Stored so that later starts in this JVM reuse the same URL and port.
			System.setProperty("whereiam.server", url);
		}
		server= new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WhereIamServer.java",
				url.substring(url.lastIndexOf(':') + 1), "123456").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out= new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The server prints its banner only after it has started listening, so this read blocks
		// until requests can succeed.
		assertTrue(out.readLine().startsWith("WhereIamServer"));
		new Thread(() -> out.lines().forEach(printed::add)).start();
	}

	static boolean printed(String line, long millis) throws InterruptedException {

		// Polls every 100 ms until the line appears or millis have passed; the check after the
		// loop catches a line that arrived during the last sleep.
		for (long end= System.currentTimeMillis() + millis; !printed.contains(line) && (System.currentTimeMillis() < end); ) {
			Thread.sleep(100);
		}
		return printed.contains(line);
	}

	static LoginActivity open() {

		// setup runs create, start and resume; Phone.show then idles the main looper so startup
		// toasts and dialogs are shown.
		LoginActivity activity= Robolectric.buildActivity(LoginActivity.class).setup().get();
		Phone.show();
		return activity;
	}

	/** the activity that may be sending; a test that fails leaves no loop running */
	LoginActivity sending;

	LoginActivity login(String name, String idCode) throws Exception {

		sending= open();
		Phone.type(sending, name, idCode);
		Phone.start(sending);
		return sending;
	}

	@After
	public void stopSending() {

		// Clicking Start on an activity whose loop is running stops it, as startAgainStopsSending
		// checks, so no position task outlives its test.
		if ((sending != null) && sending.onStop) sending.findViewById(R.id.Startbutton).performClick();
	}

	static String text(int id) {

		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void startStaysOpenWhenServerAnswers() {

		assertFalse(open().isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void startWarnsWithoutNetwork() {

		ConnectivityManager connectivity= (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every known network is marked disconnected before the activity starts.
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
		}
		open();
		assertTrue(ShadowToast.showedToast(text(R.string.noProvider)));
	}

	@Test
	public void serverDown() throws Exception {

		LoginActivity opened= open();
		// Waiting for the process to exit means the next open cannot reach the server.
		server.destroy();
		server.waitFor();

		assertTrue(open().isFinishing());
		assertTrue(ShadowToast.showedToast(text(R.string.noServer)));

		// DBController tries MAX_ATTEMPTS times, then DBConnect hands back a failure.
		Phone.type(opened, "Anna", "123456");
		Phone.start(opened);
		// With the server gone, the login ends like an unknown id code: noUser toast and a cleared
		// id field.
		assertEquals(text(R.string.noUser), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) opened.findViewById(R.id.editTextIdcode)).getText().toString());
	}

	@Test
	public void avatarButtonsSetColour() {

		LoginActivity activity= open();
		TextView echo= (TextView) activity.findViewById(R.id.avatarEcho);
		String[] names= {"grün", "rot", "blau", "weiss"};
		int[] colours= {Color.GREEN, Color.RED, Color.BLUE, Color.WHITE};
		// Consecutive indices differ, so every click changes the selected avatar and a stale value
		// cannot pass.
		for (int i= 3; i >= 0; i--) {
			activity.findViewById(Phone.AVATARS[i]).performClick();
			assertEquals(i, activity.figureType);
			assertEquals("mit Farbe " + names[i], echo.getText().toString());
			assertEquals(colours[i], echo.getCurrentTextColor());
		}
	}

	@Test
	public void loginRegistersAvatar() throws Exception {

		sending= open();
		sending.findViewById(R.id.imageButton1).performClick();
		Phone.type(sending, "Anna", "123456");
		Phone.start(sending);
		// imageButton1 gives figureType 1, so the server prints "Avatar 123456: Anna, 1"; it is
		// given up to 2 s.
		assertTrue(printed("Avatar 123456: Anna, 1", 2000));
		assertEquals("Anna  " + text(R.string.inserted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginRefusesUnknownIdCode() throws Exception {

		LoginActivity activity= login("Anna", "654321");
		assertEquals(text(R.string.noUser), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) activity.findViewById(R.id.editTextIdcode)).getText().toString());
	}

	@Test
	public void loginChecksNameAndIdCode() throws Exception {

		LoginActivity activity= login("", "123456");
		assertEquals(text(R.string.NoName), ShadowToast.getTextOfLatestToast());
		Phone.type(activity, "Anna", "12345");
		Phone.start(activity);
		assertEquals(text(R.string.wrongIdCode), ShadowToast.getTextOfLatestToast());
		// Refused input must not start any further activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Gives a fix half a sending cycle before the app reads it, as the provider allows one fix per
	 * MINIMUM_TIME_BETWEEN_UPDATE, and says whether the server got it once the app has read it.
	 */
	static boolean sent(double lat, double lon) throws InterruptedException {

		Phone.locate(lat, lon);
		Thread.sleep(Constants.SLEEP_TIME_FOR_GET_POSITION);
		// The expected line uses Java's double text, e.g. 10.0 and 20.001 give "Position 123456:
		// 10.0, 20.001".
		return printed.contains("Position 123456: " + lat + ", " + lon);
	}

	@Test
	public void sendsPositionsThatMoved() throws Exception {

		login("Anna", "123456");
		// Offsets the test by half a cycle so each fix in sent arrives midway between two reads.
		Thread.sleep(Constants.SLEEP_TIME_FOR_GET_POSITION / 2);
		assertTrue(sent(10.0, 20.0));
		// A move of 0.001 degrees in longitude is large enough to be sent.
		assertTrue(sent(10.0, 20.001));
		// 42 m north: the provider hands it on, but it moved less than 0.0004 degrees
		assertFalse(sent(10.00038, 20.001));
	}

	@Test
	public void settingsAlertWithoutProvider() throws Exception {

		LocationManager locationManager= (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off canGetLocation is false, so login shows the settings alert and
		// no fix is expected to reach the server.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		login("Anna", "123456");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("GPS"));
		assertFalse(sent(30.0, 20.0));
	}

	@Test
	public void startAgainStopsSending() throws Exception {

		LoginActivity activity= login("Anna", "123456");
		// Kept before clicking so its status can still be checked after the loop ends.
		AsyncTask<Void, Void, Void> loop= activity.positionTask;
		activity.findViewById(R.id.Startbutton).performClick();
		assertEquals(text(R.string.stop), ShadowToast.getTextOfLatestToast());
		// The loop ends after its current pass, which may still read the latest fix.
		for (long end= System.currentTimeMillis() + 12000; (loop.getStatus() != AsyncTask.Status.FINISHED) && (System.currentTimeMillis() < end); ) {
			Thread.sleep(100);
			Phone.show();
		}
		assertEquals(AsyncTask.Status.FINISHED, loop.getStatus());
		assertFalse(sent(40.0, 20.0));
	}

	@Test
	public void backAsksBeforeClosing() {

		LoginActivity activity= open();
		// Back shows a dialog: Nein keeps the activity open, Ja finishes it.
		activity.onBackPressed();
		Phone.show();
		Phone.answer(false);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		Phone.show();
		Phone.answer(true);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wakeLockWhileInFront() {

		ActivityController<LoginActivity> controller= Robolectric.buildActivity(LoginActivity.class).setup();
		// The activity takes the lock while resumed and must release it on pause.
		PowerManager.WakeLock lock= ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		controller.pause();
		assertFalse(lock.isHeld());
	}
}
