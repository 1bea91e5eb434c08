package com.quademex.azs.member;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quademex.azs.IntroActivity;
import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.support.AppTest;
import com.quademex.azs.support.Host;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

/** Member screens are reached as a user reaches them: the intro tile, the login form, the drawer. */
abstract class MemberTest extends AppTest {
    static final String PASSWORD = "Qwerty123";
    MainActivity main;

    /** On Android an activity's context has its display; the history popups measure it. */
    @Before
    public void displayContexts() {
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @After
    public void plainContexts() {
        System.clearProperty("robolectric.createActivityContexts");
    }

    void signIn(String login, String password) {
        final IntroActivity intro = launch();
        intro.findViewById(R.id.cpButtonLinearLayout).performClick();
        main = follow(intro, MainActivity.class);
        type(R.id.loginTextField, login);
        type(R.id.passwordTextField, password);
        tap(R.id.loginButton);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            fail("sign-in showed: " + shadowOf(dialog).getMessage());
        }
    }

    /** Opens the left drawer with the home button and taps the row titled {@code title}. */
    void open(int title) {
        shadowOf(main).clickMenuItem(android.R.id.home);
        Host.settle();
        final ListView menu = main.findViewById(R.id.leftMenuListView);
        final ListAdapter rows = menu.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            final View row = rows.getView(i, null, menu);
            if (string(title).equals(((TextView) row.findViewById(R.id.menuTitleTextView)).getText().toString())) {
                row.performClick();
                Host.settle();
                return;
            }
        }
        fail("no menu row " + string(title));
    }

    boolean hasMenuRow(int title) {
        final ListView menu = main.findViewById(R.id.leftMenuListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            final View row = menu.getAdapter().getView(i, null, menu);
            if (string(title).equals(((TextView) row.findViewById(R.id.menuTitleTextView)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    void type(int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
        Host.settle();
    }

    void tap(int id) {
        main.findViewById(id).performClick();
        Host.settle();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return main.findViewById(id).isShown();
    }

    /** The message of the newest alert, which is then closed with its positive button. */
    static String alert() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        ShadowAlertDialog.reset();
        return message;
    }
}
