package com.quademex.azs.blocks.stations.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Map item for the cluster manager. It keeps its coordinates and the MarkerOptions that the
 * renderer copies icon, title and snippet from. equals and hashCode stay Object's, because the
 * renderer keys its markers by item instance.
 */
public abstract class AbstractMarker implements ClusterItem {

    private final double latitude;
    private final double longitude;
    private MarkerOptions marker;

    public AbstractMarker(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public MarkerOptions getMarker() {
        return marker;
    }

    public void setMarker(MarkerOptions marker) {
        this.marker = marker;
    }

    /**
     * The renderer places the marker here.
     */
    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    /**
     * null keeps the renderer's default z-index.
     */
    @Override
    public Float getZIndex() {
        return null;
    }
}
