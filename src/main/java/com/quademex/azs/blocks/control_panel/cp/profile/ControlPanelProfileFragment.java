/*
 * Hosts the profile screen as a tab host with three tabs (personal data, contacts and program),
 * each backed by its own fragment class created through the child fragment manager without
 * arguments. The host is set up before the tabs are added, and BnUtils styles it after all three
 * exist.
 */
package com.quademex.azs.blocks.control_panel.cp.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.quademex.azs.R;
import com.quademex.azs.lib.bn_utils.BnUtils;

public class ControlPanelProfileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {

            return null;
        }

        View view = inflater.inflate(R.layout.control_panel_profile, container, false);

        final FragmentTabHost tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        // Removes the dividers drawn between tab indicators.
        tabHost.getTabWidget().setDividerDrawable(null);

        // The tag strings identify the tabs within the host and must differ from each other.
        tabHost.addTab(tabHost.newTabSpec("profile").setIndicator(
                getString(R.string.control_panel_profile_tab_personal_data)),
                ControlPanelProfilePersonalDataFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator(
                getString(R.string.control_panel_profile_tab_contact)),
                ControlPanelProfileContactFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("program").setIndicator(
                getString(R.string.control_panel_profile_tab_program)),
                ControlPanelProfileProgramFragment.class, null);

        // Stylize
        BnUtils.stylizeFragmentTabHost(getActivity(), tabHost);

        return view;
    }
}
