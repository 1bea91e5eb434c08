/*
 * Shows the filtered stations as clustered markers on a Google map. The camera is kept on the
 * user's location, or failing that on the last coordinates saved in Cache, which onCreate seeds.
 * onActivityCreated and onResume request the map; the first onMapReady builds mMap, the cluster
 * manager and the info window handling once, adds one StationMarker per station, and then moves
 * the camera. While the view exists, location and filter notifications move the camera or rebuild
 * the markers. mMarkers mirrors the items in the cluster manager so that a rebuild can remove
 * them.
 */
package com.quademex.azs.blocks.stations.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quademex.azs.R;
import com.quademex.azs.blocks.stations.StationDetailActivity;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.Station;
import com.quademex.azs.data.UserLocation;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.collections.MarkerManager;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Zoom used for every camera move, whether to the live location or to the saved one.
     */
    private static final int DEFAULT_ZOOM = 15;
    private final static String TAG = "LOCATION";
    private final boolean mOfflineOnce = false;
    private final boolean mOnlineOnce = false;
    /**
     * Null until the first onMapReady. The marker rebuild paths rely on it, so they also need the
     * map to be ready.
     */
    private ClusterManager<AbstractMarker> mClusterManager;
    private GoogleMap mMap;
    private View mView;
    private SupportMapFragment mMapView;
    private List<Station> mData;
    /**
     * Created in onCreate. It holds exactly the markers added to the cluster manager, and setUpMap
     * adds markers only while it is empty.
     */
    private ArrayList<StationMarker> mMarkers;
    private GoogleMap mLatestMap;
    /**
     * Last location read from UserLocation, replaced on each update and on each camera move.
     */
    private Location mOldLocation;

    public MapFragment() {
    }

    private final Observer mUserLocationUpdateObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            mOldLocation = UserLocation.getInstance().getLocation();
            // Before the map is ready, onMapReady moves the camera itself.
            if (mMap != null) moveCurrentLocation();
        }
    };

    //update fragment sets
    private final Observer mFilterChangedObserver = new Observer() {
        // Rebuilds the markers. Each one is removed from the cluster manager and the list is
        // cleared, because setUpMap adds nothing while mMarkers is non-empty. cluster() then
        // redraws. Before onMapReady has set mMap and mClusterManager, only the data is kept:
        // onMapReady puts it on the map.
        @Override
        public void update(Observable o, Object arg) {
            mData = (List<Station>) arg;
            if (mMap == null) return;
            mMap.clear();
            for (StationMarker marker : mMarkers){
                mClusterManager.removeItem(marker);
            }
            mMarkers.clear();
            setUpMap();
            mClusterManager.cluster();

        }
    };

    /**
     * Registered as a field initializer, so registration happens before the fragment is created,
     * as registerForActivityResult requires.
     */
    ActivityResultLauncher<String[]> locationPermissionRequest =
            registerForActivityResult(new ActivityResultContracts
                            .RequestMultiplePermissions(), result -> {
                Boolean fineLocationGranted = null;
                // getOrDefault exists only from API 24 on. On older versions both flags stay null
                // and the result falls into the last branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fineLocationGranted = result.getOrDefault(
                            Manifest.permission.ACCESS_FINE_LOCATION, false);
                }
                Boolean coarseLocationGranted = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    coarseLocationGranted = result.getOrDefault(
                            Manifest.permission.ACCESS_COARSE_LOCATION, false);
                }
                if (fineLocationGranted != null && fineLocationGranted) {
                } else if (coarseLocationGranted != null && coarseLocationGranted) {
                } else {
                    // No location access granted.
                }
            }
    );

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view or map callback, because setUpMap and both rebuild paths read
        // it.
        mMarkers = new ArrayList<>();
        // Seeds the fallback coordinates that cameraMoveToLastLocation reads when no location fix
        // exists yet.
        saveCacheLatLng();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The map is a child fragment of the inflated layout. getMapAsync calls onMapReady once
        // the map can be used.
        mMapView = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.mapView);
        mMapView.onResume();
        mMapView.getMapAsync(this);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The permission request is launched on every onCreateView, before the container check.
        locationPermissionRequest.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        });
        // With no container, no view is returned and no observers are registered.
        if (container == null) {
            return null;
        }
        // Fresh filtered data on each view creation, used by setUpMap both now and in onMapReady.
        mData = Station.getFiltered();

        // mView is kept when the view is recreated. On a reuse, the else branch rebuilds the
        // markers from the fresh data, which assumes onMapReady has already set mMap and
        // mClusterManager.
        if (mView == null) {
            mView = inflater.inflate(R.layout.station_map_subview, container, false);

        } else {
            mMap.clear();
            for (StationMarker marker : mMarkers) {
                mClusterManager.removeItem(marker);
            }
            mMarkers.clear();
            setUpMap();

            mClusterManager.cluster();

        }

        // Added on each onCreateView and removed in onDestroyView, so notifications only arrive
        // while the view exists.
        BnObservingService.getInstance().addObserver("kUserLocationUpdatedNotification", this.mUserLocationUpdateObserver);
        BnObservingService.getInstance().addObserver("kStationFiltersChangedNotification", this.mFilterChangedObserver);

        return mView;
    }

    /*
    OVERRIDE
    */

    @Override
    public void onDestroyView() {
        BnObservingService.getInstance().removeObserver("kUserLocationUpdatedNotification", this.mUserLocationUpdateObserver);
        BnObservingService.getInstance().removeObserver("kStationFiltersChangedNotification", this.mFilterChangedObserver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Each resume asks for the map again. After the first setup, onMapReady then only moves
        // the camera, because setUpMapIfNeeded skips once mMap is set.
        mMapView.getMapAsync(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // mLatestMap holds the latest map object; mMap takes it only on first setup.
        mLatestMap = googleMap;
        // Setup must run first, because moveCurrentLocation uses mMap.
        setUpMapIfNeeded();
        moveCurrentLocation();
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            mMap = mLatestMap;
            // The application context is used, so the cluster manager does not keep a reference to
            // the activity.
            mClusterManager = new ClusterManager<>(requireActivity().getApplicationContext(), mMap);
            mClusterManager.setRenderer(new StationIconRenderer(requireActivity().getApplicationContext(), mMap, mClusterManager));
            // Markers are grouped by grid cells on the screen instead of by distance between
            // items.
            mClusterManager.setAlgorithm(new GridBasedAlgorithm());
            // The cluster manager re-clusters when the camera stops after a pan or zoom.
            mMap.setOnCameraIdleListener(mClusterManager);

            // Only fine location is checked here. moveCurrentLocation turns on the my-location
            // layer with coarse location too.
            if (checkPermission()) {
                mMap.setMyLocationEnabled(true);
            }
            MarkerManager.Collection markerCollection = mClusterManager.getMarkerCollection();
            markerCollection.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker arg0) {
                    // Returning null keeps the default window frame and fills it from
                    // getInfoContents.
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // The snippet holds the station number set by StationMarker and copied by the
                    // renderer. Markers without a snippet get the default contents.
                    if (marker.getSnippet() != null) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        @SuppressLint({"InflateParams", "SetTextI18n"}) View v = inflater.inflate(R.layout.station_map_marker_info, null);
                        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                        TextView titleTextView = v.findViewById(R.id.titleTextView);
                        titleTextView.setText(marker.getTitle());

                        // Finds the stored station whose number equals the marker snippet, so that
                        // its address can be shown.
                        Station station = Select
                                .from(Station.class)
                                .where(Condition.prop("number").eq(marker.getSnippet()))
                                .first();

                        TextView detailTextView = v.findViewById(R.id.detailTextView);
                        detailTextView.setText(station.getAddress());

                        return v;
                    } else {
                        return null;
                    }
                }
            });
            markerCollection.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @SuppressLint("LongLogTag")
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // The station number is passed as "station_id", the same extra the list
                    // adapter sends.
                    String stationID = marker.getSnippet();
                    Intent intent = new Intent(getActivity(), StationDetailActivity.class);
                    intent.putExtra("station_id", stationID);
                    startActivity(intent);
                }
            });
            // The first markers are placed from the data read in onCreateView.
            setUpMap();
        }
    }

    /*
    PRIVATE
    */
    private void setUpMap() {
        // Nothing is added while markers exist, so repeated calls add no duplicates. To rebuild,
        // remove the markers and clear the list first.
        if (mData != null && mMarkers.size() == 0) {
            StationMarker stationMarker;
            for (Station station : mData) {
                stationMarker = new StationMarker(getActivity(), station);
                mMarkers.add(stationMarker);
                // Each marker goes both into mMarkers and into the cluster manager, because only
                // the list lets the rebuild paths remove them later.
                mClusterManager.addItem(stationMarker);
            }
        }
    }

    @SuppressLint("LongLogTag")
    public void moveCurrentLocation() {
        // Does nothing if the map is already set up. Otherwise the map handed to onMapReady is
        // built first.
        setUpMapIfNeeded();
        mOldLocation = UserLocation.getInstance().getLocation();
        if (mOldLocation != null) {
            Log.d(TAG, "moveCurrentLocation" + mOldLocation);
            // Without either location permission the map stays where it is; with one, the
            // my-location layer is shown.
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mMap.setMyLocationEnabled(true);
            LatLng curLocation = new LatLng(mOldLocation.getLatitude(), mOldLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(curLocation).zoom(DEFAULT_ZOOM).build()));
            // Saves the coordinates as strings, which cameraMoveToLastLocation parses back when no
            // fix is available.
            Cache.updateOrCreate("last_latitude", String.valueOf(mOldLocation.getLatitude()));
            Cache.updateOrCreate("last_longitude", String.valueOf(mOldLocation.getLongitude()));
            Cache.updateOrCreate("save_location", "true");
        } else {
            // No fix yet, so the camera goes to the saved or seeded coordinates.
            cameraMoveToLastLocation();

        }
    }

    public void cameraMoveToLastLocation() {
        // Both keys are written by moveCurrentLocation or by saveCacheLatLng. If either is
        // missing, requireNonNull throws NullPointerException.
        double latitude = Double.parseDouble(Objects.requireNonNull(Cache.getCacheForKey("last_latitude")).getValue());
        double longitude = Double.parseDouble(Objects.requireNonNull(Cache.getCacheForKey("last_longitude")).getValue());
        LatLng curLocation = new LatLng(latitude, longitude);
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(curLocation).zoom(DEFAULT_ZOOM).build()));
    }


    public void saveCacheLatLng() {
        // Only the longitude key is tested. Both are written only when it is absent, so saved
        // coordinates are never overwritten.
        if (Cache.getCacheForKey("last_longitude") == null) {
            Cache.updateOrCreate("last_latitude", "54.73506944194201");

            Cache.updateOrCreate("last_longitude", "55.95856291048532");
        }
    }

    //check permission for location
    public Boolean checkPermission() {
        // Checks fine location only, while coarse location is left to moveCurrentLocation's own
        // check.
        return ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    }

}
