/*
 * A cluster item for one station. It is built from the station's geoX and geoY, with marker
 * options whose title and snippet are the station number and whose icon is the gas_station
 * drawable.
 */
package com.quademex.azs.blocks.stations.map;

import android.content.Context;

import com.quademex.azs.R;
import com.quademex.azs.data.Station;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class StationMarker extends AbstractMarker {



    public StationMarker(Context context, Station station) {

        // The marker position below is read back through getLatitude and getLongitude from the
        // values passed here.
        super(station.getGeoX(), station.getGeoY());

        setMarker(new MarkerOptions()
                .position(new LatLng(getLatitude(), getLongitude()))
                .title(station.getNumber())
                .snippet(station.getNumber())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.gas_station)));

    }

    @Override
    public String toString() {
        return "Station";
    }

    /**
     * Both getters return null, so the renderer takes the title and snippet from the stored marker
     * options instead.
     */
    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

}
