/*
 * Runs as a started service that registers itself for GPS and network location updates, copies
 * each fix into the shared AppPrefs fields and the default SharedPreferences, and tells
 * MainActivity's handler whether locating is possible. onStartCommand calls getLocation, which
 * checks the providers and registers this listener. onLocationChanged then feeds fixes in, and
 * onProviderDisabled stops the service once both providers are off. onDestroy removes the
 * registration. calculateDistance and isBetterLocation are standalone helpers that read no service
 * state.
 */
package ua.fenromex.taxi;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;

public final class LocationService  extends Service implements LocationListener {

	/**
	 * Provider flags set in getLocation and changed by onProviderEnabled and onProviderDisabled;
	 * when both are false the service stops itself.
	 */
	boolean isGPSEnabled = false;

	boolean isNetworkEnabled = false;

	public boolean canGetLocation = false;

	/**
	 * Cache for getLatitude and getLongitude: holds the last value read from AppPrefs.location,
	 * and is 0.0 until one exists.
	 */
	double latitude;
	double longitude;

	/**
	 * Minimum movement in meters and minimum interval in milliseconds, passed to
	 * requestLocationUpdates for both providers.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 19;

	private static final long MIN_TIME_BY_UPDATES = 1000;

	protected LocationManager locationManager;

    /**
     * 120000 ms; in isBetterLocation, fixes further apart in time than this are judged by age
     * alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

	public LocationService()
	{
	}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logs.m("LocationService onStartCommand");
        // Any exception from getLocation is only logged, so the start still completes.
        try {
            getLocation();
        }catch (Exception e) {Logs.m(e.toString());}
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy(){super.onDestroy();Logs.m("LocationService onDestroy");stopUsingGPS();}

	public Location getLocation()
	{
		try
		{
			locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);

			this.isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			this.isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if ( !isGPSEnabled && !isNetworkEnabled )
			{
				this.canGetLocation = false;
			}
			else
			{
				this.canGetLocation = true;

				if (isGPSEnabled)
				{
					Logs.m("[LP] LocationService GPS from gps");

					// GPS updates are registered only while no fix has been stored in
					// AppPrefs.location; network updates below are registered whenever that
					// provider is on.
					if (AppPrefs.location == null)
					{
                        // The result of this check only affects logging; the registration below
                        // runs either way.
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                            Logs.m("[LP] We have access. Life is good.");
                        }

						locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, MIN_TIME_BY_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

						Logs.m("[LP] LocationService GPS Enabled");
					}
				}
				if (isNetworkEnabled)
				{
					Logs.m("[LP] LocationService GPS from net");
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        stopSelf();
                    }
					locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, MIN_TIME_BY_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					// Logs the last cached fix of each provider for diagnostics; nothing from it
					// is stored.
					if (locationManager != null)
					{
						Logs.m("[LOCK NETWORK_PROVIDER] " + locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
						Logs.m("[LOCK GPS_PROVIDER] " + locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
					}
				}
			}
		}
		catch (Exception e)
		{
			// without the location permission no updates are registered
			this.canGetLocation = false;
			e.printStackTrace();
		}
		// Reports the outcome to MainActivity: false also stops the service, while true leaves it
		// running to receive updates.
		if ( !canGetLocation )
        {
            try
            {
                locationState(false);
                stopSelf();
            }
            catch (Exception e){Logs.m(e.toString());}
        }
        else
        {
            try
            {
                locationState(true);
            }
            catch (Exception e){Logs.m(e.toString());}
        }
		if(AppPrefs.location!=null)
		{
			setLastTimeLocanion();
		}
		// May still be null on the first call, because AppPrefs.location is filled only by
		// onLocationChanged, which runs later.
		return AppPrefs.location;
	}



	@Override
	public void onLocationChanged(Location location)
	{
		Logs.m("[LOCK] " + AppPrefs.location);

		// Overwrites the shared fix with every update from either provider, with no quality
		// comparison, and then persists it.
		AppPrefs.location = location;

		AppPrefs.accuracy = location.getAccuracy();

		AppPrefs.MY_LAT = location.getLatitude();

		AppPrefs.MY_LON = location.getLongitude();

		setLastTimeLocanion();

		Logs.m("[LOCATION] LocationService GPS onLocationChanged " + location.getLatitude() + "," + location.getLongitude());
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		Logs.m(":: LocationService " + provider + " onProviderDisabled");

		if(provider.equals(LocationManager.GPS_PROVIDER)) { this.isGPSEnabled = false; }

		if(provider.equals(LocationManager.NETWORK_PROVIDER)) { this.isNetworkEnabled = false; }

		// The service is stopped only when both providers are off; onProviderEnabled just sets the
		// flag and does not register updates again.
		if ( !isNetworkEnabled && !isGPSEnabled ) {
		    try {
                locationState(false);
                stopSelf();
            }catch (Exception e){Logs.m(e.toString());}
		}
	}

	@Override
	public void onProviderEnabled(String provider) { Logs.m(":: LocationService " + provider + " onProviderEnabled"); if(provider.equals(LocationManager.GPS_PROVIDER)) { this.isGPSEnabled = true; } if(provider.equals(LocationManager.NETWORK_PROVIDER)) { this.isNetworkEnabled = true; } }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { Logs.m(":: LocationService " + provider + " onStatusChanged"); }

	/**
	 * Returns the current AppPrefs latitude if a fix exists, otherwise the value last cached here.
	 */
	public double getLatitude() { if (AppPrefs.location != null) { latitude = AppPrefs.location.getLatitude(); } return latitude; }

	public double getLongitude() { if (AppPrefs.location != null) { longitude = AppPrefs.location.getLongitude(); } return longitude; }

	/**
	 * Unregisters this listener from every provider it was registered with; onDestroy calls this.
	 */
	public void stopUsingGPS() { if (locationManager != null) {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            stopSelf();
        }
		locationManager.removeUpdates(this); } }

	public boolean canGetLocation() { return this.canGetLocation; }
	
	/**
	 * Sends a message with what=1 and the Boolean state as obj to MainActivity's static handler;
	 * it is skipped silently while that handler is null.
	 */
	private void locationState(boolean state)
	{
		if ( MainActivity.MainActivityHandler != null )
		{
			MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(1, 0, 0, Boolean.valueOf(state)));
		}
	}

	// Расчет дистанции между двумя координатами
	public static double calculateDistance( LatLng startLatLng, LatLng endLatLng )
	{
		// Haversine formula on a sphere of radius 6371 km, with the result in meters. Example: two
		// points one degree of latitude apart on the same meridian give dLat 0.017453 rad, a about
		// 7.615e-5 and c 0.017453, so about 111195 m.
		double startLat = startLatLng.latitude;
		double endLat = endLatLng.latitude;
		double startLon = startLatLng.longitude;
		double endLon = endLatLng.longitude;
		double dLat = Math.toRadians( Math.abs( startLat - endLat ) );
		double dLon = Math.toRadians( Math.abs( startLon - endLon ) );
		double a = Math.pow( Math.sin( dLat / 2 ), 2 ) + Math.cos( Math.toRadians( startLat ) ) *

				Math.cos( Math.toRadians( endLat ) ) *

				Math.pow( Math.sin( dLon / 2 ), 2 );
		double c = 2 * Math.atan2( Math.sqrt( a ), Math.sqrt( 1 - a ) );
		return 6371 * c * 1000;
	}

    private void setLastTimeLocanion()
    {
        SharedPreferences gprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Each key is written with its own synchronous commit, so storing takes four writes;
        // AppPrefs.location must be non-null here.
        gprefs.edit().putLong("last_time_locanion", AppPrefs.location.getTime()).commit();
        gprefs.edit().putString("location", AppPrefs.location.toString()).commit();
        gprefs.edit().putFloat("lat", (float)AppPrefs.location.getLatitude()).commit();
        gprefs.edit().putFloat("lon", (float) AppPrefs.location.getLongitude()).commit();
        Logs.m("[LOCK] " + AppPrefs.location.toString());
    }

    protected boolean isBetterLocation(Location newLocation, Location currentBestLocation)
    {
        // A first fix always wins.
        if (currentBestLocation == null)
        {
            return true;
        }

        // Example: a new fix 180000 ms after the current one wins outright and one 180000 ms older
        // loses; within two minutes either way, accuracy decides.
        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // getAccuracy is a radius in meters, so smaller is better; the int cast truncates, so 10.6
        // against 11.0 gives a delta of 0 and counts as not more accurate.
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta < 0;

        isSameProvider(newLocation.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        }

        return false;
    }

    /**
     * Null-tolerant equality: two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
