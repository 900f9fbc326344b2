/*
 * Collects a user name, an id code and an avatar colour, then drives login and position sending
 * through a chain of callbacks. onCreate first requires the server to answer pingURL, blocking
 * until the background check sets serverOK. Start launches DBConnect with which 1 to check the id
 * code. A 202 answer leads registerAvatar to launch DBConnect with which 0, and that answer starts
 * getPositions, whose background loop polls GPSTracker and sends moved positions through
 * DBController. The cycle flag ends the loop, onStop turns the Start button into a stop button,
 * and a wake lock is held from onResume to onPause.
 */
package com.ralrolor.whereiamsend_app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.whereiamsend_app.gpsservice.Constants;
import com.ralrolor.whereiamsend_app.gpsservice.GPSTracker;
import com.ralrolor.whereiamsend_app.userdatabase.ConfigData;
import com.ralrolor.whereiamsend_app.userdatabase.DBConnect;
import com.ralrolor.whereiamsend_app.userdatabase.DBController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** LoginActivity
 * 
 * Activity for : 
 * - to set user: name and AvatarType and idCode
 * - register this user on server
 * - connect to server
 * - and start all services, like sending of position
 * 
 */

public class LoginActivity extends Activity {

	final public static String TAG= "LOGINACTIVITY-----";

	EditText editName;
	EditText editIdCode;

	Button buttonStart;
	ImageButton imageButton0;
	ImageButton imageButton1;
	ImageButton imageButton2;
	ImageButton imageButton3;
	TextView avatarEcho;
	SeekBar run;

	private StopSendDialogFragment dialog;

	/**
	 * Set once per getPositions before the task starts; when false the task returns at once
	 * without looping.
	 */
	boolean gps_is_activ;

	/**
	 * Read from the text fields on Start and passed to both DBConnect requests; idCode is also
	 * sent with every position.
	 */
	String name, idCode;

	/**
	 * Volatile because it is written on the UI thread (Stop, stopApp, onDestroy) and read by the
	 * background loop on each pass; the loop ends at its next check.
	 */
	volatile boolean cycle= true;
	/**
	 * True from the moment a login request is sent until the user stops or the id check fails;
	 * while true, the Start button stops instead of logging in.
	 */
	boolean onStop= false;
	Location loc;

	/**
	 * serverOK stays -1 until pingURL answers, then becomes 1 for reachable or 0 for not
	 * reachable. Volatile because onCreate waits on the UI thread for the background check to set it.
	 */
	int status, figureType; volatile int serverOK= -1;

	/**
	 * The application object must be a DBController, or the cast in onCreate throws
	 * ClassCastException.
	 */
	DBController controller;

	/**
	 * lastLat and lastLon hold the last sent fix and are reset to 0 by each getPositions, so the
	 * first fix is sent unless it lies within WAYPOINTDIFF of 0,0.
	 */
	double lat, lon, lastLat, lastLon;

	/**
	 * Cleared in onPostExecute, so Stop only cancels a task that is still running.
	 */
	AsyncTask<Void, Void, Void> positionTask;

	/**
	 * Static, so it is shared by every instance of this activity and replaced on each onCreate.
	 */
	static GPSTracker gps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		editName= (EditText)findViewById(R.id.editTextName);
		editIdCode= (EditText)findViewById(R.id.editTextIdcode);
		buttonStart= (Button)findViewById(R.id.Startbutton);
		imageButton0= (ImageButton)findViewById(R.id.imageButton0);
		imageButton1= (ImageButton)findViewById(R.id.imageButton1);
		imageButton2= (ImageButton)findViewById(R.id.imageButton2);
		imageButton3= (ImageButton)findViewById(R.id.imageButton3);
		avatarEcho= (TextView)findViewById(R.id.avatarEcho);
		run= (SeekBar)findViewById(R.id.seekBar);

		controller= ((DBController)getApplicationContext());

		gps= new GPSTracker(LoginActivity.this);

		// Only a warning; startup continues and the ping alone decides whether the activity stays
		// open.
		if (!this.isConnectingToInternet()) {
			Toast.makeText(getApplicationContext(), R.string.noProvider, Toast.LENGTH_LONG).show();
		}

		// 1000 ms is used separately as the connect timeout and as the read timeout.
		this.pingURL(ConfigData.SERVER_EXISTUSER, 1000);

		// Holds the UI thread, checking every 100 ms, until the ping task writes 0 or 1.
		while(serverOK < 0) {
			try { Thread.sleep(100); } catch (InterruptedException e) {e.printStackTrace();}
		}
		if (serverOK == 0) {
			Toast.makeText(getApplicationContext(), R.string.noServer, Toast.LENGTH_LONG).show();
			// finish() does not return early, so the listeners below are still set before the
			// activity closes.
			this.finish();
		}

		// Defaults to the first avatar; the value indexes Config.COLOR and Config.COLORTEXT and is
		// sent as figureType on registration.
		figureType= 0;

		imageButton0.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				figureType= 0;
				avatarEcho.setTextColor(Config.COLOR[0]);
				avatarEcho.setText("mit Farbe " + Config.COLORTEXT[0]);
			}
		});

		imageButton1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				figureType= 1;
				avatarEcho.setTextColor(Config.COLOR[1]);
				avatarEcho.setText("mit Farbe " + Config.COLORTEXT[1]);
			}
		});

		imageButton2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				figureType= 2;
				avatarEcho.setTextColor(Config.COLOR[2]);
				avatarEcho.setText("mit Farbe " + Config.COLORTEXT[2]);
			}
		});

		imageButton3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				figureType= 3;
				avatarEcho.setTextColor(Config.COLOR[3]);
				avatarEcho.setText("mit Farbe " + Config.COLORTEXT[3]);
			}
		});

		buttonStart.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Toggle: the first press validates and logs in, and a press while a login or
				// sending is active stops it.
				if (!onStop) {

					idCode= editIdCode.getText().toString();
					name= editName.getText().toString();

					// The name must be non-empty and the id code at least Config.LENGTHIDCODE
					// characters long; either failure only shows a toast and leaves onStop false.
					if (name.length() < 1) Toast.makeText(getApplicationContext(), R.string.NoName,  Toast.LENGTH_LONG).show();
					else if (idCode.length() < Config.LENGTHIDCODE) Toast.makeText(getApplicationContext(), R.string.wrongIdCode, Toast.LENGTH_LONG).show();
					else {

						// Set before the request, so a second press while DBConnect runs goes to
						// the stop branch.
						onStop= true;

						Intent intentDBConnect= new Intent(LoginActivity.this, DBConnect.class);
						// Requests with which 1 carry only idCode; the answer returns under
						// REQUEST_CODE_1.
						intentDBConnect.putExtra("which", 1);
						intentDBConnect.putExtra("idCode", idCode);
						LoginActivity.this.startActivityForResult(intentDBConnect, Config.REQUEST_CODE_1);
					}
				}
				else {
					Toast.makeText(getApplicationContext(), R.string.stop, Toast.LENGTH_LONG).show();
					onStop= false;
					cycle= false;
					// cancel(true) interrupts the loop's sleep; because cycle is already false,
					// the loop then exits.
					if (positionTask != null) positionTask.cancel(true);
				}
			}
		});  	
	}

	/** ***********************************************************************************************************************
	 * Registrate Avatar on Server via DBconnect class
	 * 
	 */
	void registerAvatar() {

		// Called only after the id check answered 202; the answer returns under REQUEST_CODE_0,
		// whose handler starts sending whatever status it gets.
		Intent intentDBConnect= new Intent(LoginActivity.this, DBConnect.class);
		intentDBConnect.putExtra("which", 0);
		intentDBConnect.putExtra("idCode", idCode);
		intentDBConnect.putExtra("name", name);
		intentDBConnect.putExtra("figureType", figureType);
		LoginActivity.this.startActivityForResult(intentDBConnect, Config.REQUEST_CODE_0);
	}

	/** ***********************************************************************************************************************
	 * AsyncTask permanent call of function to get the position of the user
	 * 
	 */

	void getPositions() {

		// Without location access the settings alert is shown, and the task below still starts but
		// ends at once.
		if(!gps.canGetLocation()) {
			gps_is_activ= false;
			gps.showSettingsAlert();
		} else {
			gps_is_activ= true;
		}

		lastLon= 0; lastLat= 0;

		// Kept as a local because inside the anonymous task, this refers to the task rather than
		// the activity.
		final Context activity= this;

		positionTask = new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... args) {

				if (gps_is_activ) {

					while(cycle) {

						// The sleep comes before each read, so the first fix is taken one
						// SLEEP_TIME_FOR_GET_POSITION after start.
						try { Thread.sleep(Constants.SLEEP_TIME_FOR_GET_POSITION);} catch (InterruptedException e) {e.printStackTrace();}

						loc= gps.getLocation();

						// A null fix skips the pass without sending or moving the baseline.
						if (loc != null) {

							lat= loc.getLatitude();
							lon= loc.getLongitude();

							// A fix is sent only if latitude or longitude moved by at least WAYPOINTDIFF
							// (0.0004) degrees, about 44 m of latitude (0.0004 × 111 km). Smaller moves
							// are only logged.
							if((Math.abs(lat-lastLat)<Constants.WAYPOINTDIFF)&&((Math.abs(lon-lastLon)<Constants.WAYPOINTDIFF))) {
								Log.e(TAG, "lat = " + lat + ", lon = " + lon);
							}
							else {
								// The baseline moves only when a fix is sent, so small steps add
								// up until one axis passes WAYPOINTDIFF. For example, a change of
								// 0.0001 in lat and 0.0005 in lon is sent, because lon alone
								// passes 0.0004.
								lastLat= lat;
								lastLon= lon;

								// The returned status is stored and logged only; a failed send
								// does not stop the loop.
								status= controller.sendPosition(activity, idCode, lat, lon);

								Log.e(TAG, "neue Location: lat = " + lat + ", lon = " + lon + ", status = " + status);
							}
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread once the loop has returned.
				positionTask= null;
			}
		};
		positionTask.execute(null, null, null);

	}

	/** ***********************************************************************************************************************
	 * Checks whether any network is connected
	 * 
	 */

	public boolean isConnectingToInternet(){
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) 
		{
			// Returns true at the first network in the CONNECTED state; it returns false if there
			// is no manager, no network array, or no connected network.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) 
				for (int i = 0; i < info.length; i++) 
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
		}
		return false;
	}

	/** Checks in the background whether the server answers; sets serverOK to 1 or 0 */
	public void pingURL(final String url, final int timeOut) {

		AsyncTask<Void, Void, Void> pingTask= new AsyncTask<Void, Void, Void>() {

			int responseCode; 

			protected Void doInBackground(Void... args) {

				URL obj;
				HttpURLConnection con= null;

				try {
					obj = new URL(url);

					con = (HttpURLConnection) obj.openConnection();

					// A POST request with no body; only the response code is read.
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setUseCaches(false);
					con.setConnectTimeout(timeOut);
					con.setReadTimeout(timeOut);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
					responseCode= con.getResponseCode();

					// Any answer from 200 to 499 means the server is reachable: 404 gives 1, 500
					// gives 0.
					if ((responseCode >= 200) && (responseCode < 500)) {
						serverOK= 1;
					}
					else {
						serverOK= 0;
					}

				} catch (IOException e1) {
					// A timeout or connection failure gives 0, which makes onCreate finish the
					// activity.
					serverOK= 0;
				}  finally {
					if (con != null) con.disconnect();
				}	        	
				return null;
			}    
		};
		pingTask.execute(null, null, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Registration answer: 202 shows the inserted toast and any other status shows the
		// rejected toast; sending starts in both cases.
		if ((resultCode==RESULT_OK) && (requestCode==Config.REQUEST_CODE_0)) {

			// A missing status defaults to 0 and so counts as rejected.
			int result= data.getIntExtra("status", 0);

			if (result == 202 ) {
				Toast.makeText(getApplicationContext(), name +"  "+getApplication().getString(R.string.inserted), Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(getApplicationContext(), getApplication().getString(R.string.rejected), Toast.LENGTH_LONG).show();
			}

			// Set again because an earlier stop leaves cycle false, which would end the new loop
			// at once.
			cycle= true;
			run.animate();

			getPositions();	
		}
		else if ((resultCode==RESULT_OK) && (requestCode==Config.REQUEST_CODE_1)) {

			int result= data.getIntExtra("status", 0);

			// Only 202 proceeds to registration, reusing the name, idCode and figureType read on
			// Start.
			if (result == 202 ) {
				data.getIntExtra("id", 0);

				registerAvatar();
			}
			else {
				Toast.makeText(getApplicationContext(), getApplication().getString(R.string.noUser), Toast.LENGTH_LONG).show();
				// The id code is cleared and onStop reset, so the next press starts a fresh login.
				editIdCode.setText("");
				onStop= false;
			}
		}
		else {
			// Without an answer nothing is sending, so the next press logs in again.
			onStop= false;
		}
	}

	/** ***********************************************************************************************************************
	 * 
	 * Dialog button to DialogFragment StopSendDialogFragment if user want to close this app, finish all services
	 * 
	 */

	@Override
	public void onBackPressed() {

		// The back key opens the stop dialog instead of leaving at once.
		dialog= StopSendDialogFragment.newInstance();
		dialog.show(getFragmentManager(), "Alert");
	}

	public void stopApp() {

		// The loop ends at its next check and is not cancelled here.
		cycle= false;
		Toast.makeText(getApplicationContext(), R.string.stop, Toast.LENGTH_LONG).show();
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The loop must not outlive the activity when the system destroys it.
		cycle= false;
	}

	/** ***********************************************************************************************************************
	 * 
	 * Keep CPU active to send until App will closed
	 * 
	 */

	private PowerManager.WakeLock wakeLock;

	@Override
	protected void onResume() {

		super.onResume();

		// The lock is held only while the activity is in the foreground.
		acquireWakeLock(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();


		releaseWakeLock();
	}

	public void acquireWakeLock(Context context) {
		// Any earlier lock is released first, so at most one lock is held.
		if (wakeLock != null) wakeLock.release();

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen and CPU on, ACQUIRE_CAUSES_WAKEUP turns the screen on
		// when acquired, and ON_AFTER_RELEASE keeps the screen lit briefly after release.
		wakeLock = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP |
				PowerManager.ON_AFTER_RELEASE, "WakeLock");
		wakeLock.acquire();
	}

	public void releaseWakeLock() {
		if (wakeLock != null) wakeLock.release(); wakeLock = null;
	}

}
