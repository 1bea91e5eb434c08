/*
 * Binds an array of stations to list rows. Each row shows the station number, its address and,
 * when a user location is known, the distance to it in kilometres. Tapping a row opens the station
 * detail screen, passing the number as "station_id". getView and getCount both read mData, so
 * after setData the caller must call notifyDataSetChanged, as the list fragment does.
 */
package com.quademex.azs.blocks.stations.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quademex.azs.R;
import com.quademex.azs.blocks.stations.StationDetailActivity;
import com.quademex.azs.data.Station;
import com.quademex.azs.data.UserLocation;

public class StationListAdapter extends ArrayAdapter<Station>{

    /*
    PROPERTIES
     */

    Station[] mData;
    /**
     * Must be an Activity: getView casts it to inflate rows, and a plain Context would throw
     * ClassCastException there.
     */
    Context mContext;
    /**
     * Row layout. It must contain textViewItem, detailTextViewItem and distanceTextViewItem, or
     * the lookups in getView return null.
     */
    int mResourceId;

    /*
    CONSTRUCTOR
     */

    public StationListAdapter(Context context, int resourceId, Station[] data) {
        super(context, resourceId, data);
        this.mContext = context;
        this.mResourceId = resourceId;
        this.mData = data;
    }

    public void setData(Station[] data) {
        this.mData = data;

    }

    /*
    OVERRIDE
     */

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Получаем рабочий View
        View workingView = convertView;

        if(workingView == null){
            // Inflation happens only when there is no recycled row; a recycled row keeps its
            // layout and is only rebound below.
            LayoutInflater layoutInflater = ((Activity) this.mContext).getLayoutInflater();
            workingView = layoutInflater.inflate(this.mResourceId, parent, false);
        }

        // Получаем ячейку для настройки
        final Station station = this.mData[position];

        // Настраиваем ячейку
        TextView textViewItem = workingView.findViewById(R.id.textViewItem);
        textViewItem.setText(station.getNumber());
        TextView detailTextViewItem = workingView.findViewById(R.id.detailTextViewItem);
        detailTextViewItem.setText(station.getAddress());
        TextView distanceTextViewItem = workingView.findViewById(R.id.distanceTextViewItem);
        Location locationUser = UserLocation.getInstance().getLocation();
        if (locationUser != null) {
            // distanceTo gives metres, so 1534 m becomes 1.534 km and prints as "1.53" in the
            // default locale's format.
            double kmDistance = station.getLocation().distanceTo(locationUser) * 0.001;
            distanceTextViewItem.setText(String.format("%.2f", kmDistance) + " " + mContext.getString(R.string.bn_km));
        } else {
            // A recycled row may still show the previous station's distance, so it is cleared
            // here.
            distanceTextViewItem.setText("");
        }

        // The listener is replaced on each bind so that a recycled row opens its current station,
        // not the one it showed before.
        workingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, StationDetailActivity.class);
                intent.putExtra("station_id", station.getNumber());
                mContext.startActivity(intent);
            }
        });

        return workingView;
    }

    @Override
    public int getCount() {
        // The count follows the array last given to setData, so it always matches what getView
        // indexes.
        return this.mData.length;
    }
}
