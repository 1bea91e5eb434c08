/*
 * Backs the promotions expandable list with one group per promotion. Each group has a header row
 * (title, bonus icon and validity period) and exactly one child row (image and formatted text).
 * Group positions index straight into the promotion list, which reloadData swaps before notifying
 * the view. Binding a child calls updateAknowledged on its promotion, so expanding a group does
 * more than draw it.
 */
package com.quademex.azs.blocks.promotions;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.data.Promotion;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PromotionExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Must be an Activity, because row inflation casts it to get a layout inflater.
     */
    private final Context mContext;
    private List<Promotion> mPromotions;
    private final boolean mArchive;

    public PromotionExpandableListAdapter(Context context, List<Promotion> list, boolean archive) {
        super();
        mContext = context;
        mPromotions = list;
        mArchive = archive;
    }

    /**
     * The list is held by reference. Any change the caller makes to it afterwards shows on the
     * next redraw, which notifyDataSetChanged starts here.
     */
    public void reloadData(List<Promotion> list) {
        mPromotions = list;
        notifyDataSetChanged();
    }


    //region << BaseExpandableListAdapter >>
    @Override
    public View getChildView(int groupNumber, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate(R.layout.promotions_list_detail_row, parent, false);
        }
        // The group index picks the promotion, since each group has one child; childPosition is
        // therefore always 0.
        Promotion promotionEntry = mPromotions.get(groupNumber);
        // Runs on every bind, including redraws of an already open group, not only on the first
        // expansion.
        promotionEntry.updateAknowledged();

        ImageView logoView = view.findViewById(R.id.imageView);
        // A null or blank URL hides the image. Setting visibility in both branches stops a
        // recycled row from keeping a stale state.
        if (promotionEntry.getImageUrl() != null && promotionEntry.getImageUrl().trim().length() > 0) {
            logoView.setVisibility(View.VISIBLE);
            Picasso.get().load(promotionEntry.getImageUrl()).placeholder(R.drawable.placeholder_promotion).into(logoView);
        } else {
            logoView.setVisibility(View.GONE);
        }
        TextView textView = view.findViewById(R.id.detailTextView);
        textView.setText(promotionEntry.getFormattedText());
        return view;
    }

    @Override
    public View getGroupView(int groupNumber, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate(R.layout.promotions_list_header_row, parent, false);
        }
        Promotion header = mPromotions.get(groupNumber);
        TextView headerView = view.findViewById(R.id.titleView);
        headerView.setText(header.getTitle());
        ImageView bonusImageView = view.findViewById(R.id.personalImageView);
        // Personal and special promotions share one marker icon. It is hidden otherwise so
        // recycled headers do not keep it.
        if (header.isPersonal() || header.isSpecial()) {
            bonusImageView.setVisibility(View.VISIBLE);
        } else {
            bonusImageView.setVisibility(View.GONE);
        }
        TextView validTextView = (TextView) view.findViewById(R.id.validTextView);
        validTextView.setText(header.getValidPeriodString(mContext));
        return view;
    }

    @Override
    public int getGroupCount() {
        return mPromotions.size();
    }

    @Override
    public Object getChild(int groupNumber, int childPosition) {
        return mPromotions.get(groupNumber);
    }

    @Override
    public Object getGroup(int groupNumber) {
        return mPromotions.get(groupNumber);
    }

    /**
     * Ids are the positions themselves. The child id reuses the group number because there is
     * exactly one child per group.
     */
    @Override
    public long getChildId(int groupNumber, int childPosition) {
        return groupNumber;
    }

    @Override
    public int getChildrenCount(int groupNumber) {
        // Fixed at one, matching the single detail row drawn in getChildView.
        return 1;
    }

    @Override
    public long getGroupId(int groupNumber) {
        return groupNumber;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupNumber, int childNumber) {
        return true;
    }
    //endregion
}
