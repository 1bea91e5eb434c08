package com.quademex.azs.lib.bn_nothing_selected_spinner_adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a spinner adapter and puts a "nothing selected" row at position 0, so the wrapped item k
 * is at position k + 1 and the selected item is null until the user picks one.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    private final SpinnerAdapter mAdapter;
    private final int mNothingSelectedLayout;
    private final Context mContext;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context) {
        mAdapter = spinnerAdapter;
        mNothingSelectedLayout = nothingSelectedLayout;
        mContext = context;
    }

    public SpinnerAdapter getSpinnerAdapter() {
        return mAdapter;
    }

    @Override
    public int getCount() {
        // The placeholder row is there even when the wrapped adapter is empty.
        return mAdapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : mAdapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? -1 : mAdapter.getItemId(position - 1);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return LayoutInflater.from(mContext).inflate(mNothingSelectedLayout, parent, false);
        }
        // Rows are never recycled: a recycled view may be the placeholder row.
        return mAdapter.getView(position - 1, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The placeholder is not offered in the drop-down list.
        if (position == 0) {
            return new View(mContext);
        }
        return mAdapter.getDropDownView(position - 1, null, parent);
    }

    /**
     * One type only, because Spinner refuses adapters with more.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }

    /**
     * Observers go to the wrapped adapter, so its notifyDataSetChanged reaches the spinner.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }
}
