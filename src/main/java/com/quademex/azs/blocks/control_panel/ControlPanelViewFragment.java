/*
 * Hosts the control panel: reloadView swaps the child fragment in R.id.layout_placeholder, showing
 * a login fragment when the user is logged out and the selected menu entry's fragment otherwise.
 * The selected entry (mCurrentMenuObject) and a lazily built menu adapter are shared by the menu
 * callback, the action-bar buttons and three observers. The observers are registered in
 * onCreateView and removed in onDestroyView. Each reload ends by posting the root reload
 * notification.
 */
package com.quademex.azs.blocks.control_panel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quademex.azs.R;
import com.quademex.azs.blocks.BlockFragment;
import com.quademex.azs.blocks.control_panel.login.ControlPanelLoginFragment;
import com.quademex.azs.blocks.control_panel.login.IControlPanelLogin;
import com.quademex.azs.blocks.control_panel.menu.ControlPanelMenuAdapter;
import com.quademex.azs.blocks.control_panel.menu.ControlPanelMenuObject;
import com.quademex.azs.blocks.control_panel.menu.IControlPanelMenu;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.quademex.azs.lib.bn_utils.BnUtils;

import java.util.Observable;
import java.util.Observer;

public class ControlPanelViewFragment extends BlockFragment {

    /**
     * Built on the first getMenuAdapter call, and set back to null after a login so the next call
     * builds it again.
     */
    private ControlPanelMenuAdapter mMenuAdapter;
    private ControlPanelMenuObject mCurrentMenuObject;

    /**
     * On the verify-skip notification this selects the entry at index 1 of the adapter data. The
     * data is reloaded only if the user is already verified, and then the child fragment is
     * replaced.
     */
    private final Observer mSkipVerifyObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            mCurrentMenuObject = ((ControlPanelMenuAdapter)getMenuAdapter()).getData().get(1);

            if (User.getInstance().isVerified()) {
                mMenuAdapter.reloadData();
            }

            reloadView();
        }
    };

    /**
     * A verified user gets reloaded menu data and entry 0, and an unverified one gets entry 1. The
     * reload comes before picking entry 0 so the index refers to the fresh data.
     */
    private final Observer mGoToDashboard = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            if (User.getInstance().isVerified()) {
                mMenuAdapter.reloadData();
                mCurrentMenuObject = ((ControlPanelMenuAdapter)getMenuAdapter()).getData().get(0);
            } else {
                mCurrentMenuObject = ((ControlPanelMenuAdapter)getMenuAdapter()).getData().get(1);
            }

            reloadView();
        }
    };

    /**
     * Logs the user out, so reloadView sees loggedIn() as false and shows the login fragment.
     * Unlike the exit dialog, this keeps mCurrentMenuObject.
     */
    private final Observer mForceLogoutObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            User.getInstance().logOut();
            reloadView();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        if (parent == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.control_panel, parent, false);

        // The first child fragment is placed before the observers are registered.
        reloadView();

        BnObservingService.getInstance().addObserver("kNotificationControlPanelVerifySkip", mSkipVerifyObserver);
        BnObservingService.getInstance().addObserver("kNotificationControlPanelDashboard", mGoToDashboard);
        BnObservingService.getInstance().addObserver("kNotificationUserLogout", mForceLogoutObserver);

        return view;
    }

    /**
     * Falls back to the first adapter entry when nothing is selected, creating the adapter through
     * getMenuAdapter if needed. After a dialog logout, the next login therefore opens entry 0.
     */
    public ControlPanelMenuObject getCurrentMenuObject() {
        if (mCurrentMenuObject == null) {
            mCurrentMenuObject = ((ControlPanelMenuAdapter)getMenuAdapter()).getData().get(0);
        }

        return mCurrentMenuObject;
    }

    private void reloadView() {
        Fragment fragment;

        if (!User.getInstance().loggedIn()) {
            // The login callback drops the adapter so the menu is rebuilt. It then reloads, and
            // with loggedIn() now true the selected entry's fragment replaces the login form.
            fragment = ControlPanelLoginFragment.newInstance(new IControlPanelLogin() {
                @Override
                public void successfullyLoggedIn() {
                    mMenuAdapter = null;
                    reloadView();
                }
            });
        } else {
            ControlPanelMenuObject menuObject = getCurrentMenuObject();
            fragment = menuObject.getFragment();
        }

        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_placeholder, fragment).commit();
        // The title and button states depend on the login state and the current entry, so each
        // swap is followed by a reload notification.
        reloadFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The super call has already posted one reload notification, and reloadView posts another
        // after replacing the child fragment.
        reloadView();
    }

    @Override
    public String getTitle() {
        String title;

        if (!User.getInstance().loggedIn()) {
            title = getResources().getString(R.string.control_panel_action_bar_title);
        } else {
            // The menu object's title is a string resource name, which BnUtils resolves to an id
            // and getString turns into text.
            title = getActivity().getString(BnUtils.getResourceId(getCurrentMenuObject().getTitle(), R.string.class));
        }

        return title;
    }

    @Override
    public boolean rightDrawerEnabled() {
        return false;
    }

    /**
     * Both buttons appear only when logged in. The right drawer stays off regardless, so the right
     * button only opens the exit dialog.
     */
    @Override
    public boolean rightButtonEnabled() {
        return User.getInstance().loggedIn();
    }

    @Override
    public Drawable getRightButtonIcon() {
        return ContextCompat.getDrawable(getActivity(), R.drawable.exit);
    }

    @Override
    public void rightButtonPressed() {
        BnUtils.hideKeyboard(getActivity());

        TypedValue value = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, value, true);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.control_panel_exit_prompt_title)
                .setMessage(R.string.control_panel_exit_prompt_body)
                .setIcon(value.resourceId)
                .setPositiveButton(R.string.bn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Choosing yes logs out and clears the selection, so the next login starts
                        // from entry 0 through getCurrentMenuObject.
                        User.getInstance().logOut();
                        mCurrentMenuObject = null;
                        reloadView();
                    }
                })
                .setNegativeButton(R.string.bn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();

        dialog.show();
        BnUtils.makePrettyDialog(dialog);
    }

    @Override
    public boolean leftButtonEnabled() {
        return User.getInstance().loggedIn();
    }

    @Override
    public void leftButtonPressed() {
        BnUtils.hideKeyboard(getActivity());
        // The menu data is refreshed before the base class posts the left-menu toggle.
        mMenuAdapter.reloadData();
        super.leftButtonPressed();
    }

    @Override
    public ArrayAdapter<?> getMenuAdapter() {
        if (mMenuAdapter == null) {
            mMenuAdapter = new ControlPanelMenuAdapter(getActivity(), new IControlPanelMenu() {
                @Override
                public void menuItemSelected(ControlPanelMenuObject menuObject) {
                    BnObservingService.getInstance().postNotification(NOTIFICATION_TOGGLE_LEFT_MENU, null);

                    // Choosing the current entry again only closes the menu, while a different
                    // entry replaces the child fragment.
                    if (menuObject != mCurrentMenuObject) {
                        mCurrentMenuObject = menuObject;
                        reloadView();
                    }
                }
            });
        }

        return mMenuAdapter;
    }

    @Override
    public void onDestroyView() {
        // Removes the same three observer instances that onCreateView registered, under the same
        // names.
        BnObservingService.getInstance().removeObserver("kNotificationControlPanelVerifySkip", mSkipVerifyObserver);
        BnObservingService.getInstance().removeObserver("kNotificationControlPanelDashboard", mGoToDashboard);
        BnObservingService.getInstance().removeObserver("kNotificationUserLogout", mForceLogoutObserver);
        super.onDestroyView();
    }
}
