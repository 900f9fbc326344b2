package com.ralrolor.whereiamsend_app.gpsservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * GPSTracker
 *
 * Listens to the GPS and network providers and keeps their latest fix.
 * Create it on a thread with a Looper; getLocation may then be called from any thread.
 */
public class GPSTracker implements LocationListener {

	static final String[] PROVIDERS= {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final Context context;
	private final LocationManager locationManager;

	private volatile Location location;

	public GPSTracker(Context context) {

		this.context= context;
		locationManager= (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// A provider that is off now gets its updates once it is switched on.
		for (String provider : PROVIDERS) {
			if (!locationManager.getAllProviders().contains(provider)) continue;
			locationManager.requestLocationUpdates(provider, Constants.MINIMUM_TIME_BETWEEN_UPDATE,
					Constants.MINIMUM_DISTANCE_BETWEEN_UPDATE, this);
		}
	}

	/** true when GPS or network location is switched on */
	public boolean canGetLocation() {

		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) return true;
		}
		return false;
	}

	/** the latest fix, null before any */
	public Location getLocation() {

		return location;
	}

	/** Asks to open the location settings. */
	public void showSettingsAlert() {

		new AlertDialog.Builder(context)
				.setTitle("Standort ist ausgeschaltet")
				.setMessage("GPS ist nicht aktiv. Sollen die Standort-Einstellungen geöffnet werden?")
				.setPositiveButton("Einstellungen", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.show();
	}

	@Override
	public void onLocationChanged(Location location) {

		this.location= location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
