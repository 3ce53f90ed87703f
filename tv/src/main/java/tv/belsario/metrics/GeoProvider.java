/*
 * Reads the device's last known position from the network and GPS location providers once the app
 * holds coarse or fine location permission; it never requests a fresh fix. getLocation is the only
 * path that updates state: it checks permission, queries each enabled provider in turn and stores
 * the result in the public mLocation, mLatitude and mLongitude fields. getLatitude and
 * getLongitude call it again and then read those fields. Latitude and longitude start at 0.0 and
 * keep their last value whenever a provider yields nothing.
 */
package tv.belsario.metrics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import tv.belsario.utils.Logger;

/**
 * Fetches geolocation information using the Location Manager of the device
 **/
public class GeoProvider {
    public static final String LOG_TAG = "GeoProvider";

    public Context mContext;
    public LocationManager mLocationManager;
    public Location mLocation;
    public double mLatitude = 0.0;
    public double mLongitude = 0.0;

    public GeoProvider(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

   public Location getLocation() {
        // Do not use location if permission is not granted
        try {
            if (hasPermissionForLocation()) {
                boolean isNetworkProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isNetworkProviderEnabled) {
                    Logger.d(LOG_TAG, "Cellular network location provider enabled");
                    // Assigned even when the result is null, so a missing network fix clears
                    // mLocation while mLatitude and mLongitude keep their previous values.
                    mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (mLocation != null) {
                        mLatitude = mLocation.getLatitude();
                        mLongitude = mLocation.getLongitude();

                        Logger.i(LOG_TAG, String.format("Network Location: Lat = %s Long = %s", String.valueOf(mLatitude),
                                String.valueOf(mLongitude)));
                    }
                } else {
                    Logger.w(LOG_TAG, "Cellular network location provider not available");
                }

                // GPS is queried after the network provider, so a non-null GPS fix overwrites the
                // network one; when both providers return a location, the GPS coordinates win.
                boolean isGPSProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (isGPSProviderEnabled) {
                    Logger.d(LOG_TAG, "GPS provider enabled");
                    Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (gpsLocation != null) {
                        mLocation = gpsLocation;
                        mLatitude = mLocation.getLatitude();
                        mLongitude = mLocation.getLongitude();

                        Logger.i(LOG_TAG, String.format("GPS Location: Lat = %s Long = %s", String.valueOf(mLatitude),
                                String.valueOf(mLongitude)));
                    }
                } else {
                    Logger.w(LOG_TAG, "GPS provider not available");
                }

            } else {
                Logger.w(LOG_TAG, "Permission is not granted to acquire geolocation");
            }
        } catch (Exception e) {
            // Any failure from the provider calls, such as a SecurityException, is only logged,
            // and the method still returns whatever mLocation holds.
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
        // Without permission nothing is updated, so this returns the location from an earlier
        // successful call, or null if there was none.
        return mLocation;
    }

    /**
     * checks for location permission.
     * returns true if ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission is granted,
     * otherwise returns false
     */
    public boolean hasPermissionForLocation(){
        boolean coarseResult = ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean fineResult = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Either permission alone is enough; getLocation then tries every provider that is
        // enabled, whichever permission was granted.
        return (coarseResult || fineResult);
    }

    /**
     * Each call runs the full provider lookup again, so reading latitude and then longitude does
     * two lookups, and the pair can come from different fixes.
     */
    public double getLatitude() {
        // Refresh from the last known location
        getLocation();
        return mLatitude;
    }

    public double getLongitude() {
        // Refresh from the last known location
        getLocation();
        return mLongitude;
    }


}
