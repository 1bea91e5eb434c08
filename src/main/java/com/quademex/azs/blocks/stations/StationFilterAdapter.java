/*
 * Backs the station filter menu: it flattens Station.getFilterData into one list of section
 * headers and checkable entries, keeps a checked flag per row, and on each tap turns every checked
 * entry's value into a filter. The tap applies the filters to Station and posts
 * NOTIFICATION_STATION_FILTERS_CHANGED through BnObservingService with the filtered stations, so
 * observers can refresh. Selections live only in this adapter instance.
 */
package com.quademex.azs.blocks.stations;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.data.Station;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.quademex.azs.lib.ui.sectioned_list_view.ISectionedListItem;
import com.quademex.azs.lib.ui.sectioned_list_view.SectionedListEntryItem;
import com.quademex.azs.lib.ui.sectioned_list_view.SectionedListSectionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StationFilterAdapter extends ArrayAdapter<ISectionedListItem> {

    /**
     * Observers subscribe to this key to receive Station.getFiltered() after each filter tap.
     */
    public static final String NOTIFICATION_STATION_FILTERS_CHANGED = "kStationFiltersChangedNotification";

    Context mContext;

    private final ArrayList<ISectionedListItem> mItems;
    /**
     * Holds one flag per row of mItems, headers included, so a list position indexes both; only
     * entry rows get a click listener, so header flags stay false.
     */
    private final Boolean mSelectedItems[];

    public StationFilterAdapter(Context context) {

        super(context, 0);
        this.mContext = context;

        this.mItems = new ArrayList<>();

        List<Boolean> selectedItemsList = new ArrayList<>();

        List<HashMap<String, Object>> filterCollectionList = Station.getFilterData(context);
        for (HashMap<String, Object> section : filterCollectionList) {
            mItems.add(new SectionedListSectionItem((String) section.get("header")));
            selectedItemsList.add(false);

            String[] valueList = (String[]) section.get("value");
            String[] nameList = (String[]) section.get("name");
            // Names and values are paired by index and valueList sets the count, so each section's
            // name array needs at least as many entries as its value array.
            for (int i = 0; i < valueList.length; ++i) {
                mItems.add(new SectionedListEntryItem(nameList[i],"",valueList[i]));
                selectedItemsList.add(false);
            }
        }

        // Two sections with two entries and one entry give five rows and five false flags.
        mSelectedItems = selectedItemsList.toArray(new Boolean[selectedItemsList.size()]);
    }

    /**
     * Переключание метки в пункте меню
     * @param view ImageView метки пункта
     * @param pos позиция пункта в меню
     */
    private void toggleCheckMark(ImageView view, int pos) {

        mSelectedItems[pos] = !mSelectedItems[pos];
        initCheckMark(view, pos);
    }

    /**
     * Инициализация метки в пункте меню
     * @param view ImageView метки пункта
     * @param pos позиция пункта в меню
     */
    private void initCheckMark(ImageView view, int pos) {

        if (mSelectedItems[pos]) {
            view.setImageResource(R.drawable.checkmark);
        } else {
            view.setImageResource(0);
        }
    }

    /**
     * Получение View для ListView; нажатие на пункт переключает фильтр.
     * @param position Позиция в списке
     * @param convertView Конвертируемый View
     * @param parent Родительский View
     * @return Для ListView View
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call rather than reusing convertView, and the check
        // mark is redrawn from mSelectedItems, so a row scrolled back into view still shows its
        // state; mContext must be an Activity for the inflater cast.
        final View rowView;
        ISectionedListItem item = mItems.get(position);
        if (item.isSection()) {

            rowView = ((Activity)mContext).getLayoutInflater()
                    .inflate(R.layout.sectioned_list_item_section, parent, false);

            SectionedListSectionItem sectionItem = (SectionedListSectionItem) item;
            final TextView titleView = rowView.findViewById(R.id.list_item_section_text);
            titleView.setText(sectionItem.getTitle());

        } else {
            rowView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.sectioned_list_item, parent, false);

            SectionedListEntryItem entryItem = (SectionedListEntryItem) item;
            final TextView titleView = rowView.findViewById(R.id.list_item_entry_title);
            titleView.setText(entryItem.getTitle());

            initCheckMark(rowView.findViewById(R.id.checkmark_view),position);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ImageView img = v.findViewById(R.id.checkmark_view);
                    toggleCheckMark(img, position);
                    List<String> filterList = new ArrayList<>();
                    // The filter list is rebuilt from all flags, not just the tapped row; with
                    // rows header, a, b, header, c and rows b and c checked, it holds the values
                    // of b and c in list order.
                    for (int i = 0; i < mSelectedItems.length; ++i) {
                        if (mSelectedItems[i]) {
                            filterList.add(((SectionedListEntryItem) mItems.get(i)).getValue());
                        }
                    }

                    Station.applyFilters(filterList.toArray(new String[filterList.size()]));
                    BnObservingService.getInstance().postNotification(NOTIFICATION_STATION_FILTERS_CHANGED, Station.getFiltered());
                }
            });

        }
        return rowView;
    }

    /**
     * The superclass was given no items, so the count must come from mItems.
     */
    @Override
    public int getCount(){
        return mItems.size();
    }

}
