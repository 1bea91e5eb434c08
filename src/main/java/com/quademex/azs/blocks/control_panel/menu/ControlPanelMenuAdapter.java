/*
 * Builds the control-panel menu list from the "menu" array of a raw JSON resource, turning each
 * entry into a ControlPanelMenuObject. It then drops the lock and unblock rows according to the
 * current user's card status. Each row is bound to a title string and an icon, and taps are handed
 * to the IControlPanelMenu callback. reloadData runs inside the constructor, so mData is filled
 * before the list first asks for getCount.
 */
package com.quademex.azs.blocks.control_panel.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_utils.BnUtils;

import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlPanelMenuAdapter extends ArrayAdapter<String> {

    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    private final Context mContext;
    private final IControlPanelMenu mCallback;
    /**
     * Compared by equals against the user's card status in reloadData; when it matches, both the
     * unblock and the lock rows are removed.
     */
    private final String NOT_UNBLOCK_STATUS_CARD = "заблокирована\n\nДля разблокировки карты необходимо оставить заявку по телефону Горячей линии 8-800-000-00-00";

    /**
     * Replaced as a whole by each successful reloadData; getView and getCount read it by position.
     */
    private List<ControlPanelMenuObject> mData;

    //region getters
    public List<ControlPanelMenuObject> getData() {
        return mData;
    }
    //endregion

    @Override
    public int getCount() {
        // The row count comes from mData rather than from ArrayAdapter's own storage, since the
        // super constructor is given no list.
        return mData.size();
    }

    public ControlPanelMenuAdapter(Context context, IControlPanelMenu callback) {
        super(context, R.layout.control_panel_menu_row);
        mContext = context;
        mCallback = callback;
        reloadData();
    }

    /**
     * Worked example for a verified user, where the shift is 0: status "активна" removes index 7,
     * which keeps lock and drops unblock. Any other status removes only index 6, which keeps
     * unblock. The status equal to NOT_UNBLOCK_STATUS_CARD removes 7 and then 6, dropping both.
     */
    public void reloadData() {
        InputStream inputStream = mContext.getResources().openRawResource(R.raw.control_panel_menu);
        try {
            JSONObject json = new JSONObject(BnUtils.convertStreamToString(inputStream));
            mData = ControlPanelMenuObject.getObjectsFromJSON(json.getJSONArray("menu"));

            User currentUser = User.getInstance();
            // The indexes refer to the parsed list: lock is 6 and unblock 7 for verified users,
            // whose first entry is skipped during parsing, one more for the others. Removing the
            // unblock row before the lock row keeps the lock index pointing at the same item.
            int shift = currentUser.isVerified() ? 0 : 1;
            // Calling equals on the card status throws NullPointerException if getStatusCard
            // returns null.
            if (currentUser.getStatusCard().equals("активна")) {
                mData.remove(7 + shift);
            } else {
                if (currentUser.getStatusCard().equals(NOT_UNBLOCK_STATUS_CARD)) {
                    mData.remove(7 + shift);
                }
                mData.remove(6 + shift);
            }

        } catch (JSONException ignored) { }

        // Tells an attached list view to re-read the count and rows after mData changes.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) { //Если ListView пытается отобразить новую ячейку
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater(); //Создаем инфлейтор
            // attachToRoot is false because the list view attaches the row itself; parent is
            // passed only so the row's layout params resolve.
            convertView = inflater.inflate(R.layout.control_panel_menu_row, parent, false);
        }

        TextView titleTextView = convertView.findViewById(R.id.menuTitleTextView);
        final ControlPanelMenuObject menuObject = mData.get(position);
        // The stored title is a resource name, turned into an R.string id by
        // BnUtils.getResourceId.
        titleTextView.setText(BnUtils.getResourceId(menuObject.getTitle(), R.string.class));

        ImageView imageView = convertView.findViewById(R.id.menuImageView);
        imageView.setImageResource(menuObject.getIconResourceId());

        // A new listener is set on every bind, so a recycled row reports the item now at its
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.menuItemSelected(menuObject);
            }
        });

        return convertView;
    }
}
