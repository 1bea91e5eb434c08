/*
 * Draws each unclustered station item with the icon, title and snippet stored in its marker
 * options, and leaves cluster drawing to DefaultClusterRenderer.
 */
package com.quademex.azs.blocks.stations.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class StationIconRenderer extends DefaultClusterRenderer<AbstractMarker> {



    public StationIconRenderer(Context context, GoogleMap map, ClusterManager<AbstractMarker> clusterManager) {
        super(context, map, clusterManager);
    }


    @Override
    protected void onBeforeClusterItemRendered(AbstractMarker item, MarkerOptions markerOptions) {
        // The values come from the stored options because StationMarker returns null for its own
        // title and snippet. The snippet carries the station number that the info window and its
        // click use.
        markerOptions.icon(item.getMarker().getIcon());
        markerOptions.title(item.getMarker().getTitle());
        markerOptions.snippet(item.getMarker().getSnippet());
    }
}
