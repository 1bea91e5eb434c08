/*
 * Hosts the stations block as two tabs, a map and a station list, and gives the activity's action
 * bar a title, a filter icon for the right button, and the station filter adapter as its menu.
 * Location updates run only between onResume and onPause.
 */
package com.quademex.azs.blocks.stations;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTabHost;

import com.quademex.azs.IActionBar;
import com.quademex.azs.R;
import com.quademex.azs.blocks.BlockFragment;
import com.quademex.azs.blocks.stations.list.StationListFragment;
import com.quademex.azs.blocks.stations.map.MapFragment;
import com.quademex.azs.data.UserLocation;
import com.quademex.azs.lib.bn_utils.BnUtils;

public class StationFragment extends BlockFragment implements IActionBar {


    private FragmentTabHost mTabHost;
    private View mView;
    /**
     * Stays null until the first onCreateView call with a container, so getMenuAdapter returns
     * null before then.
     */
    private StationFilterAdapter mFilterAdapter;

    public StationFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Without a container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null;
        }

        // The view, tab host and filter adapter are built once and reused on later calls, so the
        // tabs and the filter selections survive the view being recreated.
        if (mView == null) {

            // Inflate the layout containing the tab host.
            mView = inflater
                    .inflate(R.layout.station_view, container, false);

            mTabHost = mView.findViewById(android.R.id.tabhost);
            mTabHost.setup(requireActivity(), getChildFragmentManager(), android.R.id.tabcontent);
            mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.petrol_map)).
                            setIndicator(getString(R.string.petrol_map)),
                    MapFragment.class, null);

            mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.petrol_list)).
                            setIndicator(getString(R.string.petrol_list)),
                    StationListFragment.class, null);

            mFilterAdapter = new StationFilterAdapter(getActivity());
        }

        // Styling runs on every call, including when the cached view is returned.
        BnUtils.stylizeFragmentTabHost(getActivity(), mTabHost);
        return mView;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_menu_petrol_station);
    }

    @Override
    public Drawable getRightButtonIcon() {
        return ContextCompat.getDrawable(requireActivity(), R.drawable.filter_icon);
    }

    @Override
    public void onResume() {
        // Location updates start before super.onResume and stop in onPause, which ties them to the
        // fragment being visible.
        UserLocation.getInstance().startUpdatesLocation();
        super.onResume();
    }

    @Override
    public void onPause() {
        UserLocation.getInstance().stopLocationUpdates();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public ArrayAdapter<?> getMenuAdapter() {
        return mFilterAdapter;
    }

    @Override
    public boolean rightButtonEnabled() {
        return true;
    }
}
