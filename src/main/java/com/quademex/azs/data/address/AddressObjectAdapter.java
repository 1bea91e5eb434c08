/*
 * Feeds IAddress items to a spinner-style list, each row one TextView showing the item's long name
 * or, when that is empty, its full name. updateData swaps the list in place so one adapter can
 * follow changing suggestions.
 */
package com.quademex.azs.data.address;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class AddressObjectAdapter extends ArrayAdapter<IAddress> {
    private final Context mContext;

    private List<IAddress> mData;

    public AddressObjectAdapter(Context context, List<IAddress> data) {
        super(context, android.R.layout.simple_spinner_dropdown_item, data);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mData = data;
        mContext = context;
    }

    /**
     * Counts mData, so the row count follows the list set by updateData.
     */
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public View getView(int position, View cView, ViewGroup parent) {
        View retView = cView;

        // Reuses a recycled row when given one; inflating a new row needs mContext to be an
        // Activity.
        if(retView == null) {
            retView = ((Activity)mContext).getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null);
        }

        TextView txt = (TextView)retView.findViewById(android.R.id.text1);

        IAddress ad = mData.get(position);

        if(!TextUtils.isEmpty(ad.longname())) {
            txt.setText(ad.longname());
        } else {
            txt.setText(ad.fullname());
        }

        return retView;
    }

    /**
     * notifyDataSetChanged makes attached views redraw from the new list.
     */
    public void updateData(List<IAddress>data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public IAddress getItem(int position) {
        return mData.get(position);
    }

    public List<IAddress> getData() {
        return mData;
    }
}
