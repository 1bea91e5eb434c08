package com.quademex.azs.control_panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.blocks.control_panel.ControlPanelViewFragment;
import com.quademex.azs.support.AppTest;
import com.quademex.azs.support.Host;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** The control-panel tab opened from the intro screen, and the steps a signed-out user takes on it. */
abstract class PanelTest extends AppTest {
    protected MainActivity main;

    protected void openPanel() {
        main = openFromIntro(R.id.cpButtonLinearLayout);
    }

    protected ControlPanelViewFragment panel() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ControlPanelViewFragment) {
                return (ControlPanelViewFragment) f;
            }
        }
        throw new AssertionError("no control panel");
    }

    /** The screen the panel shows: the sign-in form or a member screen. */
    protected Fragment shown() {
        return panel().getChildFragmentManager().findFragmentById(R.id.layout_placeholder);
    }

    protected static void type(Activity on, int id, String text) {
        ((EditText) on.findViewById(id)).setText(text);
    }

    protected static void click(Activity on, int id) {
        on.findViewById(id).performClick();
        Host.settle();
    }

    protected void signIn(String login, String password) {
        signIn(main, login, password);
    }

    /** The text of the dialog shown last, or null when it is closed. */
    protected static String dialogText() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void pressOk() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.settle();
    }

    /** Opens the member menu with the left action-bar button: the titles of its rows. */
    protected List<String> openMenu() {
        final List<String> titles = new ArrayList<>();
        for (View row : openMenu(main)) {
            titles.add(titleOf(row));
        }
        return titles;
    }

    protected void pickMenuRow(int title) {
        openMenu(main);
        tapMenuRow(title);
        Host.settle();
    }

    /** Taps the member menu's row {@code title}; the new screen shows, what it asks for may still wait. */
    protected void tapMenuRow(int title) {
        for (View row : menuRows(main)) {
            if (titleOf(row).equals(main.getString(title))) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + main.getString(title));
    }

    /** Hands the result {@code child} finished with to the panel that started it, as Android does. */
    protected void returnFrom(Activity child) {
        shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.settle();
    }
}
