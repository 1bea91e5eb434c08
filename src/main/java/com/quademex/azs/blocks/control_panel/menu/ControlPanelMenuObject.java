/*
 * Describes one menu entry. It holds a title name, an icon name resolved to a drawable id when
 * constructed, and a fragment class name that is created by reflection on the first getFragment
 * call and then cached. getObjectsFromJSON builds the list the adapter shows. It skips the first
 * array element for verified users, and it skips any element lacking "title", "icon" or "class".
 */
package com.quademex.azs.blocks.control_panel.menu;

import androidx.fragment.app.Fragment;

import com.quademex.azs.R;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_utils.BnUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlPanelMenuObject {
    private final String mTitle;
    private final int mResourceId;
    /**
     * Stays null until a getFragment call succeeds; from then on the same instance is returned.
     */
    private Fragment mFragment;
    private final String mFragmentName;

    public String getTitle() { return mTitle; }
    public int getIconResourceId() { return mResourceId; }

    /**
     * The named class needs a public no-argument constructor. If any reflection step fails, null
     * is returned, and the next call tries again.
     */
    public Fragment getFragment() {
        if (mFragment == null) {
            try {
                Class fragmentClass = Class.forName(mFragmentName);
                mFragment = (Fragment) fragmentClass.getConstructor().newInstance();
            } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ignored) { }
        }

        return mFragment;
    }

    public ControlPanelMenuObject(String title, String icon, String fragmentName) {
        mTitle = title;
        mResourceId = BnUtils.getResourceId(icon, R.drawable.class);
        mFragmentName = fragmentName;
    }

    public static List<ControlPanelMenuObject> getObjectsFromJSON(JSONArray jsonObjectArray) {
        List<ControlPanelMenuObject> result = new ArrayList<>();
        ControlPanelMenuObject object;
        for (int i = 0; i < jsonObjectArray.length(); i++) {
            try {
                JSONObject objectJSON = jsonObjectArray.getJSONObject(i);
                // This skip moves every later entry down by one, and the adapter's removal indexes
                // rely on that shift.
                if (i == 0 && User.getInstance().isVerified()) continue;
                object = new ControlPanelMenuObject(
                        objectJSON.getString("title"),
                        objectJSON.getString("icon"),
                        objectJSON.getString("class"));
                result.add(object);
            } catch (JSONException ignored) { }
        }


        return result;
    }
}
