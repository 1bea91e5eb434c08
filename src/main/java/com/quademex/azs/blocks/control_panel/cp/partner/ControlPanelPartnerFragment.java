/*
 * Shows every stored partner in an expandable list, or leaves the no-partner text visible when
 * none are stored. The inflated view is cached in mView, and the adapter is rebuilt from storage
 * on each onCreateView. An expand listener keeps at most one group open by collapsing the one
 * expanded before it.
 */
package com.quademex.azs.blocks.control_panel.cp.partner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quademex.azs.R;
import com.quademex.azs.data.Partner;

import java.util.List;

public class ControlPanelPartnerFragment extends Fragment {

    private TextView mNoPartnerTextView;
    private ExpandableListView mPartnerExpandableListView;
    private View mView;
    /**
     * Position of the group currently open, starting at 0 because group 0 is expanded during
     * setup.
     */
    private int mPreviousGroup = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {

            // Without a container there is nothing to attach the layout to, so no view is created.
            return null;
        }

        if (mView == null) {

            mView = inflater.inflate(R.layout.control_panel_partners, container, false);
        }

        this.mNoPartnerTextView = mView.findViewById(R.id.noPartnerTextView);
        this.mPartnerExpandableListView = mView.findViewById(R.id.partnerExpandableListView);

        List<Partner> partners = Partner.listAll(Partner.class);

        if (partners != null && partners.size() > 0) {

            // Прячем TextView
            this.mNoPartnerTextView.setVisibility(View.GONE);

            // Выводим
            ControlPanelPartnerExpandableListAdapter controlPanelPartnerListAdapter = new ControlPanelPartnerExpandableListAdapter (getActivity(), partners);
            this.mPartnerExpandableListView.setAdapter(controlPanelPartnerListAdapter);

            // Раскрываем первый элемент
            this.mPartnerExpandableListView.expandGroup(0);
        }

        mPartnerExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

                // Example: group 0 is open and the user expands group 3, so group 0 collapses and
                // 3 becomes the previous group. Re-expanding the same group collapses nothing.
                if (groupPosition != mPreviousGroup) {

                    mPartnerExpandableListView.collapseGroup(mPreviousGroup);
                }

                mPreviousGroup = groupPosition;
            }
        });

        return mView;
    }
}
