package com.garrivik.serverlib;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

/**
 * Runs a timeout loop on its own thread and reports through the handler: 1 when a location is
 * stored, 2 when both providers are disabled, 3 when the loop starts, 4 when no location was
 * obtained.
 */
public class GpsFinder extends Thread implements Runnable {
	private final static String PREFS_NAME = "preference";
	public static boolean GPS_CONTINUOUS = true;
	public static boolean GPS_ONCE = false;
	private LocationManager locationManager;
	private GeoUpdateHandler geolistener_coarse;
	private GeoUpdateHandler geolistener_fine;
	private Location mLocation = null;
	private Context mContext;
	public volatile boolean isRun;
	private float time_out;
	public boolean isfinish = false;
	public boolean islock = false;
	protected Handler handler;
	private boolean is_continuous;
	private float distance_new_location;
	/**
	 * Creates new GpsFinder object
	 * 
	 * @param context
	 *            Context
	 * @param h
	 *            Handler
	 * @param timeout_minutes
	 *            time limit to wait for location
	 * @param continuous
	 *            GPS_CONTINUOUS if this is true then you need to
	 *            stop_updates()...
	 * @param distance_new
	 *            not used yet...
	 */
	public GpsFinder(Context context, Handler h, float timeout_minutes,
			boolean continuous, float distance_new) {
		mContext = context;
		handler = h;
		// Minutes are converted to milliseconds, the same unit as SystemClock.uptimeMillis in
		// TimeOut. For example, 1.5 minutes gives 90000.
		time_out = timeout_minutes * 60000;
		is_continuous = continuous;
		distance_new_location = distance_new;

	}

	@Override
	public void start() {
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = true;
		boolean network_enabled = true;
		// If the check throws, the flag stays true, so that provider is not counted as disabled.
		try {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {

		}
		try {
			network_enabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {

		}
		// Returns before super.start(), so run() never executes and no listener is registered.
		if (!gps_enabled && !network_enabled) {
			handler.sendEmptyMessage(2);
			return;
		}

		// With enabledOnly set to false, getBestProvider may return a provider that is currently
		// disabled.
		LocationProvider coarse_provider = locationManager.getProvider(locationManager
				.getBestProvider(createCoarseCriteria(), false));
		LocationProvider fine_provider = locationManager.getProvider(locationManager
				.getBestProvider(createFineCriteria(), false));

		geolistener_coarse = new GeoUpdateHandler();
		geolistener_fine = new GeoUpdateHandler();

		// A minimum time of 0 ms and a minimum distance of 1 metre between updates.
		locationManager.requestLocationUpdates(coarse_provider.getName(), 0, 1, geolistener_coarse);
		locationManager.requestLocationUpdates(fine_provider.getName(), 0, 1, geolistener_fine);

		// These must be set before super.start(), or run() could see isRun false and end at once.
		mLocation = null;
		isRun = true;
		super.start();
	}

	/**
	 * Network pre-configured settings
	 * 
	 * @return Criteria
	 */
	private Criteria createCoarseCriteria() {

		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setSpeedRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_HIGH);

		return c;
	}

	/**
	 * GPS pre-configured settings
	 * 
	 * @return Criteria
	 */
	private Criteria createFineCriteria() {

		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setSpeedRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_HIGH);

		return c;
	}

	/**
	 * Stop Gps updates
	 */
	public void stop_updates() {
		isRun = false;
		if (geolistener_coarse != null)
			locationManager.removeUpdates(geolistener_coarse);
		if (geolistener_fine != null)
			locationManager.removeUpdates(geolistener_fine);
	}

	public void run() {
		handler.sendEmptyMessage(3);
		TimeOut timer = new TimeOut(time_out);
		// isTimeOut is true only on the pass where a full time_out interval has elapsed since the
		// last mark.
		while (isRun) {
			timer.run();
			if (timer.isTimeOut()) {
				if (mLocation == null) {
					isRun = false;
					locationManager.removeUpdates(geolistener_coarse);
					locationManager.removeUpdates(geolistener_fine);
				}
				// In continuous mode with a location already stored, the loop keeps running until
				// stop_updates() clears isRun.
				if (!is_continuous) {
					isRun = false;
					locationManager.removeUpdates(geolistener_coarse);
					locationManager.removeUpdates(geolistener_fine);
				}
			}
		}

		// The loop ends through the timeout, stop_updates() or a first fix in once mode. Message 4,
		// sent once, depends only on whether a location was stored.
		if (mLocation == null) {
			handler.sendEmptyMessage(4);
			locationManager.removeUpdates(geolistener_coarse);
			locationManager.removeUpdates(geolistener_fine);
		}

	}

	/**
	 * Get your location
	 * 
	 * @return Location
	 */
	public Location getLastLocation() {
		return mLocation;
	}

	/**
	 * Class used to process GPS and Network location updates
	 */

	public class GeoUpdateHandler implements LocationListener {

		public void onLocationChanged(Location location) {
			if (location == null)
				return;

			// A new fix replaces the stored one only if its accuracy radius is no larger. On a
			// tie, the newer fix wins.
			if (mLocation == null) {
				mLocation = location;
			} else if (location.getAccuracy() <= mLocation.getAccuracy()) {
				mLocation = location;
			}

			// In once mode, the first fix from either provider ends the loop and removes both
			// listeners.
			if (!is_continuous) {
				isRun = false;
				locationManager.removeUpdates(geolistener_coarse);
				locationManager.removeUpdates(geolistener_fine);
			}

			handler.sendEmptyMessage(1);

		}

		public void onProviderDisabled(String provider) {
			// The listener unregisters itself and is not registered again by onProviderEnabled.
			locationManager.removeUpdates(this);
			return;
		}

		public void onProviderEnabled(String provider) {
			return;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			return;
		}

	}

}
