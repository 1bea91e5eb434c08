/*
 * Renders a prepared list of section headers and entries for the station detail screen, choosing
 * the header layout or the entry layout for each row and showing only the item's title.
 */
package com.quademex.azs.blocks.stations.detail;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.lib.ui.sectioned_list_view.ISectionedListItem;
import com.quademex.azs.lib.ui.sectioned_list_view.SectionedListEntryItem;
import com.quademex.azs.lib.ui.sectioned_list_view.SectionedListSectionItem;

import java.util.ArrayList;

public class StationDetailSectionedAdapter extends ArrayAdapter<ISectionedListItem> {

    private final ArrayList<ISectionedListItem> mItems;
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    public StationDetailSectionedAdapter(Context context, ArrayList<ISectionedListItem> items) {

        // Passing items to the superclass lets the inherited getCount and getItem work from the
        // same list; the context must be an Activity for the inflater cast.
        super(context, 0, items);
        this.mContext = context;
        this.mItems = items;
        this.mLayoutInflater = ((Activity) context).getLayoutInflater();
    }

    /**
     * Получение View для ListView: заголовок раздела или пункт.
     * @param position Позиция в списке
     * @param convertView Конвертируемый View
     * @param parent Родительский View
     * @return Для ListView View
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated for each non-null item, so convertView is returned unchanged only
        // when the item is null.
        View rowView = convertView;
        ISectionedListItem item = mItems.get(position);
        if (item != null) {
            if (item.isSection()) {

                final SectionedListSectionItem sectionItem = (SectionedListSectionItem) item;
                // Inflating with a null parent means the root's layout parameters from the XML are
                // not applied.
                rowView = mLayoutInflater.inflate(R.layout.sectioned_list_item_section, null);
                final TextView titleView = rowView.findViewById(R.id.list_item_section_text);
                titleView.setText(sectionItem.getTitle());

            } else {

                final SectionedListEntryItem entryItem = (SectionedListEntryItem) item;
                rowView = mLayoutInflater.inflate(R.layout.sectioned_list_item, null);
                final TextView titleView = rowView.findViewById(R.id.list_item_entry_title);
                titleView.setText(entryItem.getTitle());
            }
        }

        return rowView;
    }

}
