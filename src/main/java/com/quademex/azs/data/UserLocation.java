/*
 * Delivers periodic device locations through one shared instance, using the Google Play services
 * fused location provider. startUpdating must run first. It stores the context, then builds the
 * settings client, location client, callback, request and settings request, in that order because
 * the settings request wraps the location request. startUpdatesLocation checks the device location
 * settings and, on success, registers the callback. Each result is stored as the last location and
 * posted to observers under NOTIFICATION_USER_LOCATION_UPDATED. stopLocationUpdates unregisters
 * the same callback.
 */
package com.quademex.azs.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class UserLocation {

    public static final String NOTIFICATION_USER_LOCATION_UPDATED = "kUserLocationUpdatedNotification";
    private static final String TAG = UserLocation.class.getSimpleName();

    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    private Location mCurrentLocation;
    /**
     * Set by startUpdating, and it must be an Activity because startUpdatesLocation casts it to
     * scope its task listeners to that Activity.
     */
    private static Context mContext;

    private SettingsClient mSettingsClient;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    private LocationSettingsRequest mLocationSettingsRequest;
    private Location mLastLocation;

    private final boolean mRequestingLocationUpdates;
    private final boolean mPendingRequestLocationUpdates;

    /**
     * Calling this again replaces the context and rebuilds the clients and the callback. A
     * callback registered earlier is then no longer the one stopLocationUpdates removes.
     */
    public static void startUpdating(Context context) {
        mContext = context;
        getInstance().mSettingsClient = LocationServices.getSettingsClient(mContext);
        getInstance().mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        getInstance().createLocationCallback();
        getInstance().createLocationRequest();
        getInstance().buildLocationSettingsRequest();
    }

    /**
     * Holder idiom: the JVM creates the instance once, thread-safely, when getInstance first
     * touches this class.
     */
    public static class SingletonHolder {
        public static final UserLocation HOLDER_INSTANCE = new UserLocation();
    }


    public UserLocation() {
        mRequestingLocationUpdates = false;
        mPendingRequestLocationUpdates = false;
    }

    public static UserLocation getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }


    /**
     * Requires startUpdating to have run first; otherwise the location client is null and this
     * throws NullPointerException.
     */
    public void stopLocationUpdates() {
        mFusedLocationClient
                .removeLocationUpdates(mLocationCallback);
    }

    /**
     * Bridges the callback to observers, and stores mLastLocation, which getLocation returns.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            mLastLocation = location;
            BnObservingService.getInstance().postNotification(NOTIFICATION_USER_LOCATION_UPDATED, location);
        }
    };

    /**
     * Returns null until the first location result arrives.
     */
    public Location getLocation() {
        return mLastLocation;
    }

    public void startUpdatesLocation() {
        mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(
                        (Activity) mContext,
                        new OnSuccessListener<LocationSettingsResponse>() {
                            @SuppressLint("MissingPermission")
                            @Override
                            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                                // Looper.myLooper() is the looper of the thread running this
                                // listener; Activity-scoped task listeners run on the main thread.
                                mFusedLocationClient
                                        .requestLocationUpdates(
                                                mLocationRequest,
                                                mLocationCallback,
                                                Looper.myLooper()
                                        );
                            }
                        }
                ).addOnFailureListener((Activity) mContext, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure the settings problem is only logged: no updates are requested and no
                // resolution dialog is shown.
                Log.i(
                        TAG,
                        "Location settings are not satisfied. Attempting to upgrade location settings "
                );
            }
        });
    }

    private void buildLocationSettingsRequest() {

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest location of a delivered batch is used; earlier ones in the same
                // result are dropped.
                mCurrentLocation = locationResult.getLastLocation();
                mLocationListener.onLocationChanged(mCurrentLocation);

            }
        };
    }

    private void createLocationRequest() {

        // Requests high-accuracy updates every 10 s, no faster than 10 s, with batched delivery
        // delayed by at most 5 s. The first fix is not held back waiting for accuracy.
        LocationRequest.Builder locationRequestBuilder =
                new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest = locationRequestBuilder
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setMaxUpdateDelayMillis(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

}
