/*
 * Builds the region filter menu as one flat list of section headers and entries taken from
 * Promotion.getFilterData. A parallel Boolean array marks which row shows a star. The star starts
 * on every entry whose value matches the cached custom_region. Tapping an entry moves the star to
 * that row, saves the region id under custom_region, and posts
 * NOTIFICATION_PROMOTION_FILTERS_CHANGED with the Region. PromotionFragment observes that
 * notification to refetch promotions.
 */
package com.quademex.azs.blocks.promotions;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.Promotion;
import com.quademex.azs.data.Region;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.quademex.azs.lib.ui.sectioned_list_view.ISectionedListItem;
import com.quademex.azs.lib.ui.sectioned_list_view.SectionedListEntryItem;
import com.quademex.azs.lib.ui.sectioned_list_view.SectionedListSectionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

class PromotionFilterAdapter extends ArrayAdapter<ISectionedListItem> {
    /**
     * Public so PromotionFragment can register for filter changes under the same name.
     */
    public final static String NOTIFICATION_PROMOTION_FILTERS_CHANGED = "kPromotionFiltersChangedNotification";

    private final ArrayList<ISectionedListItem> mItems;
    /**
     * Same length and order as mItems, with one slot per header (false) and one per entry, so a
     * list position indexes both.
     */
    private final Boolean[] mSelectedItems;
    Context mContext;

    public PromotionFilterAdapter(Context context) {
        super(context, 0);
        mContext = context;
        String selectedRegionNumber = "";
        if (Cache.getCacheForKey("custom_region") != null) {
            selectedRegionNumber = Objects.requireNonNull(Cache.getCacheForKey("custom_region")).getValue();
            // One leading zero is dropped before comparing: "05" compares as "5", while "005"
            // becomes "05". The empty check keeps charAt(0) from throwing.
            if (!selectedRegionNumber.equals("") && selectedRegionNumber.charAt(0) == '0') {
                selectedRegionNumber = selectedRegionNumber.substring(1);
            }
        }
        mItems = new ArrayList<>();
        ArrayList<Boolean> checkedItems = new ArrayList<>();
        for (HashMap<String, Object> section : Promotion.getFilterData(context)) {
            mItems.add(new SectionedListSectionItem((String) section.get("header")));
            checkedItems.add(false);
            // value and name are read in step by index, so every section must give both arrays the
            // same length.
            String[] valueArray = (String[]) section.get("value");
            String[] captionArray = (String[]) section.get("name");
            for (int index = 0; index < valueArray.length; index++) {
                mItems.add(new SectionedListEntryItem(captionArray[index], "", valueArray[index]));
                // The same value in several sections starts checked in each of them.
                if (valueArray[index].equals(selectedRegionNumber)) {
                    checkedItems.add(true);
                } else {
                    checkedItems.add(false);
                }
            }
        }
        mSelectedItems = checkedItems.toArray(new Boolean[checkedItems.size()]);
    }

    private void toggleCheckMark(ImageView checkView, int position) {
        // Starts at 1, so slot 0, the first section header, is left alone. Only the array changes
        // here; stars refresh the next time getView binds each row.
        for (int index = 1; index < mSelectedItems.length; index++) {
            mSelectedItems[index] = index == position;
        }
    }

    private void initCheckMark(ImageView checkView, int position) {
        // Resource id 0 clears the image, so unchecked rows show no star.
        if (mSelectedItems[position]) {
            checkView.setImageResource(R.drawable.star);
        } else {
            checkView.setImageResource(0);
        }
    }

    //region << ArrayAdapter >>
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final ISectionedListItem item = mItems.get(position);
        // Every call inflates a fresh row and ignores convertView, so section and entry layouts
        // never get swapped through recycling.
        if (item.isSection()) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate(R.layout.sectioned_list_item_section, parent, false);
            SectionedListSectionItem section = (SectionedListSectionItem) item;
            TextView titleView = view.findViewById(R.id.list_item_section_text);
            titleView.setText(section.getTitle());
        } else {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate(R.layout.sectioned_list_item, parent, false);
            SectionedListEntryItem entry = (SectionedListEntryItem) item;
            TextView titleView = view.findViewById(R.id.list_item_entry_title);
            titleView.setText(entry.getTitle());
            ImageView checkView = view.findViewById(R.id.checkmark_view);
            initCheckMark(checkView, position);
            //region << ToggleCheckmark >>
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageView checkmarkView = view.findViewById(R.id.checkmark_view);
                    // position is the one this row was bound with in the enclosing getView call.
                    toggleCheckMark(checkmarkView, position);
                    // Each entry value must resolve to a region, because both its id string and
                    // the Region itself are used next.
                    Region region = Region.findById(((SectionedListEntryItem) item).value);
                    Cache.updateOrCreate("custom_region", region.getIdString());
                    // The Region is the notification object, which PromotionFragment's observer
                    // casts back to read its id and title.
                    BnObservingService.getInstance().postNotification(NOTIFICATION_PROMOTION_FILTERS_CHANGED, region);
                }
            });
            //endregion
        }
        return view;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }
    //endregion
}
