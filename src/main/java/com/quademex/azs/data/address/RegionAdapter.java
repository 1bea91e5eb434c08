/*
 * Backs a region spinner in which getCount, getItem and both row views all index into mData, so
 * once updateData notifies the observers, the spinner reads only the new list.
 */
package com.quademex.azs.data.address;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quademex.azs.data.Region;

import java.util.List;

/**
 * Spinner rows show the region title. Items are read from mData, not the list given to
 * ArrayAdapter, so updateData can swap the list. The context must be an Activity because rows are
 * inflated through it.
 */
public class RegionAdapter extends ArrayAdapter<Region> {
    private final Context mContext;

    private List<Region> mData;

    public RegionAdapter(Context context, List<Region> data) {
        // The superclass keeps its own reference to this first list, so ArrayAdapter calls such as
        // add, remove or getFilter act on that list and not on mData.
        super(context, android.R.layout.simple_spinner_item, data);

        mData = data;
        mContext = context;
    }

    @Override
    public int getCount() {
        // mData must not be null, since every count and row lookup reads it; an empty list gives
        // zero rows.
        return mData.size();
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
            // Only a missing convertView is inflated; a recycled row is reused and just gets its
            // text replaced.
            retView = ((Activity)mContext).getLayoutInflater().inflate(layout, parent, false);
        }

        TextView txt = (TextView)retView.findViewById(android.R.id.text1);
        // When a NothingSelectedSpinnerAdapter wraps this adapter, position is already shifted
        // back, e.g. spinner position 3 arrives here as 2.
        txt.setText(mData.get(position).getTitle());

        return retView;
    }

    public void updateData(List<Region> data) {
        mData = data;
        // This tells the registered observers to read getCount again and redraw the rows.
        notifyDataSetChanged();
    }

    @Override
    public Region getItem(int position) {
        return mData.get(position);
    }

    public List<Region> getData() {
        return mData;
    }
}
