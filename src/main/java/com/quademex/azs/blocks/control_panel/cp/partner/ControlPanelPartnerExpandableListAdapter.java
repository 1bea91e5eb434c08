/*
 * Presents stored partners as an expandable list in which each partner is a group showing its
 * name, with exactly one child row showing its image and description. Group and child lookups both
 * return the same Partner from the list, and both ids are taken from the group position. Rows are
 * inflated only when the list passes no convertView to reuse, and the context must be an Activity
 * because its inflater is used.
 */
package com.quademex.azs.blocks.control_panel.cp.partner;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.data.Partner;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ControlPanelPartnerExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final List<Partner> mPartners;


    public ControlPanelPartnerExpandableListAdapter(Context context, List<Partner> partners) {
        this.mContext = context;
        this.mPartners = partners;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getGroupCount() {
        return this.mPartners.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each partner has a single detail row, so childPosition is always 0 and getChild and
        // getChildId ignore it.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mPartners.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.mPartners.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id is the position itself, so together with hasStableIds the identity of a row is
        // tied to the order of the list.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {

            // Casting to Activity throws ClassCastException if the adapter was built with a
            // context that is not an Activity.
            LayoutInflater inflater = ((Activity) this.mContext).getLayoutInflater();
            convertView = inflater.inflate(R.layout.control_panel_partner_list_header_row, parent, false);
        }

        Partner partner = this.mPartners.get(groupPosition);

        TextView titleView = (TextView) convertView.findViewById(R.id.titleView);
        titleView.setText(partner.getName());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {

            LayoutInflater inflater = ((Activity) this.mContext).getLayoutInflater();
            convertView = inflater.inflate(R.layout.control_panel_partner_list_detail_row, parent, false);
        }

        Partner partner = this.mPartners.get(groupPosition);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        // Picasso fetches the image off the main thread and binds it to this ImageView, replacing
        // any earlier request for the same view when rows are reused.
        Picasso.get().load(partner.getImageUrl()).into(imageView);

        TextView detailView = (TextView) convertView.findViewById(R.id.detailTextView);
        detailView.setText(partner.getDesc());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
