package com.ralrolor.whereiamsend_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.whereiamsend_app.gpsservice.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The start. Robolectric stands in for the phone; this class does the phone's part and decides
 * nothing: it types, taps, starts the activities that the app asks for, gives the GPS fixes and
 * prints each toast, the avatar echo and each dialog's text as they show.
 *
 * mvn test -Dtest=Phone -Dwhereiam.server=http://localhost:8080 -Dphone="name idCode avatar lat,lon ..."
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	static final int[] AVATARS= {R.id.imageButton0, R.id.imageButton1, R.id.imageButton2, R.id.imageButton3};

	static int toasts, dialogs;

	@Test
	public void run() throws Exception {

		String[] args= System.getProperty("phone").trim().split("\\s+");

		LoginActivity activity= Robolectric.buildActivity(LoginActivity.class).setup().get();
		show();
		type(activity, args[0], args[1]);
		activity.findViewById(AVATARS[Integer.parseInt(args[2])]).performClick();
		System.out.println("Avatar: " + ((TextView) activity.findViewById(R.id.avatarEcho)).getText());
		start(activity);

		// The app reads the location every 10 s; each fix is given half a cycle before it reads.
		Thread.sleep(Constants.SLEEP_TIME_FOR_GET_POSITION / 2);
		for (int i= 3; i < args.length; i++) {
			String[] fix= args[i].split(",");
			locate(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
			Thread.sleep(Constants.SLEEP_TIME_FOR_GET_POSITION);
		}

		activity.findViewById(R.id.Startbutton).performClick();
		show();
		activity.onBackPressed();
		show();
		answer(true);
	}

	static void type(Activity activity, String name, String idCode) {

		((EditText) activity.findViewById(R.id.editTextName)).setText(name);
		((EditText) activity.findViewById(R.id.editTextIdcode)).setText(idCode);
	}

	/** Presses Start and hands on each activity that the app then asks for. */
	static void start(Activity activity) throws Exception {

		activity.findViewById(R.id.Startbutton).performClick();
		show();
		while (handOn(activity)) show();
	}

	/** Starts the activity that the app asked for, as Android does, and hands its result back. */
	@SuppressWarnings("unchecked")
	static boolean handOn(Activity activity) throws Exception {

		ShadowActivity.IntentForResult asked= shadowOf(activity).getNextStartedActivityForResult();
		if (asked == null) return false;

		Class<? extends Activity> type= (Class<? extends Activity>) Class.forName(asked.intent.getComponent().getClassName());
		Activity started= Robolectric.buildActivity(type, asked.intent).setup().get();
		while (!started.isFinishing()) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(activity).receiveResult(asked.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		return true;
	}

	/** Gives a GPS fix as the device's location. */
	static void locate(double lat, double lon) {

		Location fix= new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(System.nanoTime());
		LocationManager locationManager= (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(fix);
		show();
	}

	/** Presses Ja or Nein in the dialog in front. */
	static void answer(boolean yes) {

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		show();
	}

	/** Lets the main thread run, then prints the toasts and dialogs that showed. */
	static void show() {

		shadowOf(Looper.getMainLooper()).idle();
		List<Toast> shownToasts= shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shownToasts.size(); toasts++) {
			System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
		}
		List<Dialog> shownDialogs= ShadowDialog.getShownDialogs();
		for (; dialogs < shownDialogs.size(); dialogs++) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) shownDialogs.get(dialogs)).getMessage());
		}
	}
}
