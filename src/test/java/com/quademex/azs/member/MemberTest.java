package com.quademex.azs.member;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.support.AppTest;
import com.quademex.azs.support.Host;

import org.robolectric.shadows.ShadowAlertDialog;

/** Member screens are reached as a user reaches them: the intro tile, the login form, the drawer. */
abstract class MemberTest extends AppTest {
    static final String PASSWORD = "Qwerty123";
    MainActivity main;

    void signIn(String login, String password) {
        main = openFromIntro(R.id.cpButtonLinearLayout);
        signIn(main, login, password);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            fail("sign-in showed: " + shadowOf(dialog).getMessage());
        }
    }

    /** Opens the left drawer with the home button and taps the row titled {@code title}. */
    void open(int title) {
        for (View row : openMenu(main)) {
            if (string(title).equals(titleOf(row))) {
                row.performClick();
                Host.settle();
                return;
            }
        }
        fail("no menu row " + string(title));
    }

    boolean hasMenuRow(int title) {
        for (View row : menuRows(main)) {
            if (string(title).equals(titleOf(row))) {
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
