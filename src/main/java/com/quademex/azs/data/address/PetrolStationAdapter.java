package com.quademex.azs.data.address;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quademex.azs.data.Station;

import java.util.List;

/**
 * Spinner rows show the station number and, when known, its address. The context must be an
 * Activity because rows are inflated through it.
 */
public class PetrolStationAdapter extends ArrayAdapter<Station> {
    private final Context mContext;

    public PetrolStationAdapter(Context context, List<Station> data) {
        super(context, android.R.layout.simple_spinner_item, data);

        mContext = context;
    }

    @Override
    public View getView(int position, View cView, ViewGroup parent) {
        return makeView(android.R.layout.simple_spinner_item, position, cView, parent);
    }

    @Override
    public View getDropDownView(int position, View cView, ViewGroup parent) {
        return makeView(android.R.layout.simple_spinner_dropdown_item, position, cView, parent);
    }

    private View makeView(int layout, int position, View cView, ViewGroup parent) {
        View retView = cView;

        if(retView == null) {
            retView = ((Activity)mContext).getLayoutInflater().inflate(layout, parent, false);
        }

        TextView txt = (TextView)retView.findViewById(android.R.id.text1);

        // Station has no toString, so the text is built here.
        Station station = getItem(position);
        if(!TextUtils.isEmpty(station.getAddress())) {
            txt.setText(station.getNumber() + ", " + station.getAddress());
        } else {
            txt.setText(station.getNumber());
        }

        return retView;
    }
}
