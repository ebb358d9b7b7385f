package com.garrivik.serverlib;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * This class gives you the latest GPS position. You can set up the time
 * that surveys for new GPS position or if you only need a couple location
 * readings from the GPS and then terminate the process.
 * The result location will be send through handler message!
 */
public class GpsFinder extends Thread implements Runnable {
	

  // PREFERENCIAS
  private static final String PREFS_NAME = "preference";
  
  // CODIGOS MODO DE MENSAGEM GPS
  public static boolean GPS_CONTINUOUS = true;  // LOOP ENQUANTO NÃO ACHAR O MINIMO ESTABELECIDO PARA a Localizacao
  public static boolean GPS_ONCE = false;       // ACHA A POSICAO GPS E PARA OBRIGATORIAMENTE
  // posição do usuario
  private Location mLocation = null;
  // false para o thread
  public volatile boolean isRun;
  // indicados de controle para aguardar o resultado do GPS
  public boolean isfinish = false;
  public boolean islock = false;
  
  // stop update requests
  private GeoUpdateHandler geolistener_coarse;
  private GeoUpdateHandler geolistener_fine;

  // DEBUG
  private boolean DEBUG_MODE = false;
  
  // CONFIGURATION
  private Context mContext;
  private float time_out;
  private boolean is_continuous;
  private float distance_new_location;
  private LocationManager locationManager; // GPS :)
  protected Handler handler;
  
  /**
   * Setup the conditions for the GPS listener ...
   * 
   * @param context
   * @param handler_to_send_message
   * @param minimum_time_to_search (in minutes)
   * @param is_continuous_refresh_location
   */
  public GpsFinder(Context context, Handler handler_to_send_message, float minimum_time_to_search, boolean is_continuous_refresh_location, float distance_to_new_location) {
	  this.mContext = context;
	  this.handler = handler_to_send_message;
	  // Minutes to milliseconds: 0.5 gives 30000 and 2 gives 120000.
	  this.time_out = 60000 * minimum_time_to_search;
	  this.is_continuous = is_continuous_refresh_location;
	  this.distance_new_location = distance_to_new_location;
  }
  
  /**
   * Overrides Thread.start so the listeners are registered on the calling thread before the worker
   * runs. requestLocationUpdates needs a Looper on that thread, so call this from the main thread.
   * When both providers are off, message 2 is sent and the thread never starts.
   */
  @Override
  public void start() {
	// LOCATION MANAGER CONFIGURATION
	locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	// CHECK PROVIDER AVAINLABILITY.
	boolean gps_enabled = true;
	boolean network_enabled = true;
	
	// A provider whose state cannot be read stays counted as enabled.
	try {
	  gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	} catch (Exception e1) {}
	try {
	  network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	} catch (Exception e) {}    
	
	// FAIL TO START UP THE GPS
	if(!gps_enabled && !network_enabled) {
	  handler.sendEmptyMessage(2);
	}
	// TRY TO START UP THE GPS
	else {

	  // Passing false lets getBestProvider return a disabled provider. Coarse and fine may resolve
	  // to the same provider, which then feeds both listeners.
	  LocationProvider coarse_provider = locationManager.getProvider(locationManager.getBestProvider(createCoarseCriteria(), false));
	  LocationProvider fine_provider = locationManager.getProvider(locationManager.getBestProvider(createFineCriteria(), false));

	  geolistener_coarse = new GeoUpdateHandler();
	  geolistener_fine = new GeoUpdateHandler();

	  // request updates with no minimum time and a minimum distance of 1 meter
	  locationManager.requestLocationUpdates(coarse_provider.getName(), 0, 1, geolistener_coarse);
	  locationManager.requestLocationUpdates(fine_provider.getName(), 0, 1, geolistener_fine);

	  // START THE WORK
	  mLocation = null;
	  // Must be true before super.start(), or run() would leave its loop at once.
	  isRun = true;
	  super.start();
	}
  }
  
  // CRIA OS CRITERIOS PARA DEFINIR A ESCOLHA DA MELHOR CONFIGURACAO DO PROVIDER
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
   * The null checks cover a call before start() registered listeners, or after start() sent
   * message 2.
   */
  public void stop_updates() {
	  this.isRun = false;
	  if(geolistener_coarse != null) {
		  locationManager.removeUpdates(geolistener_coarse);
	  }
	  if(geolistener_fine != null) {
		  locationManager.removeUpdates(geolistener_fine);
	  }
  }
  
  @Override
  public void run() {
    handler.sendEmptyMessage(3);
    TimeOut timer = new TimeOut(time_out);
    if(DEBUG_MODE) {
      Log.d("GPS", "TIME OUT INICIADO! " + time_out);
    }
    while(isRun) {
      timer.run();
      // With no fix, the search ends even in continuous mode and message 4 is sent after the loop.
      // With a fix, only non-continuous mode ends here.
      if(timer.isTimeOut()) {
    	if(DEBUG_MODE)
    	  Log.d("GPS", "TIME OUT!!!");
    	if(mLocation == null) {      
    	  isRun = false;
    	  locationManager.removeUpdates(geolistener_coarse);
    	  locationManager.removeUpdates(geolistener_fine);
    	}
    	if(!is_continuous) {
  		  isRun = false;
  		  locationManager.removeUpdates(geolistener_coarse);
  		  locationManager.removeUpdates(geolistener_fine);
  		}
      }
    }
    if(DEBUG_MODE) {
      Log.d("GPS", "TIMEOUT FINALIZOU!");
    }
    // Also reached after stop_updates(), so a stop before any fix reports 4 too.
    if(mLocation == null) {
      handler.sendEmptyMessage(4);
      locationManager.removeUpdates(geolistener_coarse);
      locationManager.removeUpdates(geolistener_fine);
    }
  }
  
  /**
   * After the listener receive some message ... you can get the last location here ...
   * 
   * @return The last location recorded
   */
  public Location getLastLocation() {
    return mLocation;
  }
  
  // GPS LISTENER
  private class GeoUpdateHandler implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
      if(DEBUG_MODE) {
        Log.d("GPS", "GPS LOCATION CHANGED! "+location);
      }
      if (location != null) {
        if(mLocation == null) {
          mLocation = location;
        }
        else if(location.getAccuracy() <= mLocation.getAccuracy()) {
          mLocation = location;
        }
        // The first fix ends a single search and removes both listeners.
        if (!is_continuous) {
          if(DEBUG_MODE) {
            Log.d("GPS", "TIME Finish" + isRun);
          }
          isRun = false;
          locationManager.removeUpdates(geolistener_coarse);
          locationManager.removeUpdates(geolistener_fine);
        }
        if(DEBUG_MODE) {
          Log.d("GPS", "GPS LOCATION <<FOUND>>");
        }
        // Sent for every non-null fix, even one dropped as less accurate. Read getLastLocation()
        // for the kept fix.
        handler.sendEmptyMessage(1);
      }
    }

    @Override
    public void onProviderDisabled(String provider) {
      // The listener is not registered again when the provider comes back.
      locationManager.removeUpdates(this);
    }
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
  }  
}
