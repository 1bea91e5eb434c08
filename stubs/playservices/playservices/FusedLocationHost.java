package playservices;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the fused location provider of Google Play services, which Robolectric lacks. It
 * takes the place of LocationServices' clients: the location settings are always satisfied, and
 * the callbacks registered for updates get each fix given to {@link #fix} on their looper, as the
 * provider delivers them. Named in robolectric.properties.
 */
@Implements(LocationServices.class)
public class FusedLocationHost {
    private static final Map<LocationCallback, Looper> sCallbacks = new LinkedHashMap<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return MapsHost.proxy(FusedLocationProviderClient.class, (p, method, args) -> {
            if (method.getName().equals("requestLocationUpdates") && args.length == 3 && args[1] instanceof LocationCallback) {
                sCallbacks.put((LocationCallback) args[1], (Looper) args[2]);
            } else if (method.getName().equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                sCallbacks.remove(args[0]);
            } else {
                throw new UnsupportedOperationException(method.getName());
            }
            return Tasks.forResult(null);
        });
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        return MapsHost.proxy(SettingsClient.class, (p, method, args) -> {
            if (!method.getName().equals("checkLocationSettings")) {
                throw new UnsupportedOperationException(method.getName());
            }
            return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS,
                    new LocationSettingsStates(true, true, true, true, true, true))));
        });
    }

    /** The provider gets a fix: every registered callback hears of it on its looper. */
    public static void fix(double latitude, double longitude) {
        final Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        for (Map.Entry<LocationCallback, Looper> entry : new LinkedHashMap<>(sCallbacks).entrySet()) {
            new Handler(entry.getValue()).post(() ->
                    entry.getKey().onLocationResult(LocationResult.create(Collections.singletonList(location))));
        }
    }

    @Resetter
    public static void reset() {
        sCallbacks.clear();
    }
}
