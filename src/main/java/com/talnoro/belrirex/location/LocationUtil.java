/*
 * Wraps the system LocationManager to give a one-shot location, continuous updates and reverse
 * geocoding, reporting results through LxLocationCallback. Both location methods run the same
 * checks in order: a location permission, the location-services switch on API 28 and up, then a
 * provider picked by getProvider. Each failed check ends with an onError code. getInstance hands
 * out one shared instance, which holds at most one listener at a time; startLocation creates that
 * listener and stopListener removes it. getAddress is static and needs no instance.
 */
package com.talnoro.belrirex.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil {
    private static String TAG = "LocationUtil";
    Context mContext;
    LocationManager locationManager = null;
    LocationListener localListener = null;
    /**
     * Process-wide instance: the first non-null context passed to getInstance is kept, and
     * contexts passed later are ignored.
     */
    private static LocationUtil mLocationUtil;
    public static LocationUtil getInstance(Context context) {
        if (context == null) {
            return null;
        }

        if(mLocationUtil == null) {
            mLocationUtil = new LocationUtil(context);
        }
        return mLocationUtil;
    }

    /**
     * Public, so an instance built here is separate from the shared one and gets its own
     * LocationManager.
     */
    public LocationUtil(Context context) {
        mContext = context;
        initLocation();
    }

    void initLocation() {
        if (locationManager == null) {
            Log.d(TAG, "initLocation");
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Does nothing when no listener is registered; clearing the field lets the next startLocation
     * build a fresh listener for its callback.
     */
    public void stopListener() {
        if (localListener != null) {
            Log.d(TAG, "stopListener");
            locationManager.removeUpdates(localListener);
            localListener = null;
        }
    }

    public void getCurrentLocation(LxLocationCallback callback) {
        // Either fine or coarse permission is enough; 10502 is reported only when both are
        // missing.
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onError("10502", "定位权限未开启");
            return;
        }
        // isLocationEnabled exists only from API 28, so older devices skip this check and rely on
        // the provider lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !locationManager.isLocationEnabled()) {
            callback.onError("10503", "位置服务不可用");
            return;
        }
        List< String > providers = locationManager.getProviders(true);
        Log.d(TAG, providers.toString());

        String provider =  getProvider(providers);
        Log.d(TAG, provider);
        if (TextUtils.isEmpty(provider)) {
            callback.onError("10504", "无可用位置服务");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the system takes a fresh fix and calls back later on the main thread;
            // the null argument means the request can't be cancelled.
            locationManager.getCurrentLocation(provider, null, mContext.getMainExecutor(), new Consumer<Location>() {
                @Override
                public void accept(Location location) {
                    if(location != null) {
                        Log.d(TAG, "getCurrentLocation:" + location.toString());
                        callback.onSuccess(location.getLongitude(),location.getLatitude());
                    }
                    else {
                        callback.onError("10510", "无定位信息");
                    }
                }
            });
        }
        else
        {
            // Before API 30 the result comes back synchronously and is the last cached fix, which
            // may be old or absent.
            Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
            if (lastKnownLocation != null) {
                Log.d(TAG, "getLastKnownLocation:" + lastKnownLocation.toString());
                callback.onSuccess(lastKnownLocation.getLongitude(),lastKnownLocation.getLatitude());
            }
            else {
                callback.onError("10510", "无定位信息");
            }
        }
    }

    public void startLocation(LxLocationCallback callback) {
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onError("10502", "定位权限未开启");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !locationManager.isLocationEnabled()) {
            callback.onError("10503", "位置服务不可用");
            return;
        }
        Log.d(TAG, "startLocation");

        List< String > providers = locationManager.getProviders(true);
        Log.d(TAG, providers.toString());

        String provider =  getProvider(providers);
        if (TextUtils.isEmpty(provider)) {
            callback.onError("10504", "无可用位置服务");
            return;
        }
        // An existing listener is reused as is, so it keeps reporting to the callback of the call
        // that created it; a new callback takes effect only after stopListener.
        if(localListener == null) {
            Log.d(TAG, "initListener");
            localListener = new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    if(location != null) {
                        Log.d(TAG, "onLocationChanged:" + location.toString());
                        callback.onSuccess(location.getLongitude(),location.getLatitude());
                    }
                }

                @Override
                public void onProviderEnabled(@NonNull String provider) {

                }

                @Override
                public void onProviderDisabled(@NonNull String provider) {

                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }
            };
        } else {
            Log.d(TAG, "localListener:" + localListener.toString());
        }
        // Updates arrive at most every 30000 ms and only after the device moves 100 m.
        locationManager.requestLocationUpdates(provider, 30000, 100, localListener);
    }

    /**
     * Reverse-geocodes the first match into a JSON object whose missing parts are stored as empty
     * strings. A geocoder IOException leaves the object empty, and a latitude or longitude that
     * isn't a number throws NumberFormatException to the caller.
     */
    static public JSONObject getAddress(Context p_context, String latitude, String longitude) {
        Geocoder gc = new Geocoder(p_context);
        Log.d("getAddress","latitude:"+ latitude + "  longitude" + longitude);

        JSONObject mjson = new JSONObject();

        try {
            List<Address> addlist = gc.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);

            if (addlist != null && addlist.size() > 0) {
                Address mAddress = addlist.get(0);
                String s = mAddress.getAdminArea();
                if (s == null){
                    s = "";
                }
                mjson.put("province",s );
                s = mAddress.getLocality();
                if (s == null){
                    s = "";
                }
                mjson.put("city",s); //市
                s = mAddress.getSubLocality();
                if (s == null){
                    s = "";
                }
                mjson.put("district",s);   //区
                // aoiName is always written empty, since no Address field feeds it.
                mjson.put("aoiName","");

                s = mAddress.getPostalCode();
                if (s == null){
                    s = "";
                }
                // adCode takes the postal code, not a separate area code.
                mjson.put("adCode", s);   //邮编
                s = mAddress.getFeatureName();
                if (s == null){
                    s = "";
                }
                mjson.put("featureName", s); //位置名称
            }
        }   catch (JSONException e) {
        } catch (IOException e) {
        }

        return mjson;

    }

    /**
     * Picks the first enabled provider in the order network, fused, passive, gps. An empty list
     * gives an empty string, which callers turn into 10504. A non-empty list where none of the
     * four is enabled, such as one holding only another provider, still gives network.
     */
    private String getProvider(List< String > providers) {
        if(providers.size() <= 0) {
            return "";
        }

        if (providers.contains("network") && locationManager.isProviderEnabled("network")) {
            return "network";
        }
        if (providers.contains("fused") && locationManager.isProviderEnabled("fused")) {
            return "fused";
        }
        if (providers.contains("passive") && locationManager.isProviderEnabled("passive")) {
            return "passive";
        }
        if(providers.contains("gps") && locationManager.isProviderEnabled("gps")) {
            return "gps";
        }
        return "network";
    }
}
