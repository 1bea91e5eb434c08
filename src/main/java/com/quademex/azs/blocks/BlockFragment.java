/*
 * Base fragment that gives each block default action-bar answers and turns button presses into
 * notifications posted through the BnObservingService singleton. Buttons and drawers are disabled
 * by default, the icon and menu adapter are null and the title is empty, so subclasses override
 * only what they change.
 */
package com.quademex.azs.blocks;

import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import com.quademex.azs.IActionBar;
import com.quademex.azs.lib.bn_observer.BnObservingService;

public class BlockFragment extends Fragment implements IActionBar {
    /**
     * These notification names are shared with subclasses; ControlPanelViewFragment also posts the
     * left-menu one when a menu item is chosen.
     */
    public static final String NOTIFICATION_TOGGLE_LEFT_MENU = "kToggleLeftMenuNotification";
    public static final String NOTIFICATION_TOGGLE_RIGHT_MENU = "kToggleRightMenuNotification";
    public static final String NOTIFICATION_RELOAD_ROOT_FRAGMENT = "kReloadRootFragmentNotification";

    @Override
    public void onResume() {
        super.onResume();
        // Every resume posts the reload notification with this fragment as its object.
        reloadFragment();
    }

    public void reloadFragment() {
        BnObservingService.getInstance().postNotification(NOTIFICATION_RELOAD_ROOT_FRAGMENT, this);
    }

    @Override
    public boolean leftButtonEnabled() {
        return false;
    }

    @Override
    public void leftButtonPressed() {
        BnObservingService.getInstance().postNotification(NOTIFICATION_TOGGLE_LEFT_MENU, null);
    }

    @Override
    public boolean rightButtonEnabled() {
        return false;
    }

    @Override
    public Drawable getRightButtonIcon() {
        return null;
    }

    @Override
    public void rightButtonPressed() {
        BnObservingService.getInstance().postNotification(NOTIFICATION_TOGGLE_RIGHT_MENU, null);
    }

    @Override
    public ArrayAdapter<?> getMenuAdapter() {
        return null;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean leftDrawerEnabled() {
        // Drawers follow their buttons, so a subclass that enables a button also enables its
        // drawer unless it overrides this too.
        return leftButtonEnabled();
    }

    @Override
    public boolean rightDrawerEnabled() {
        return rightButtonEnabled();
    }
}
