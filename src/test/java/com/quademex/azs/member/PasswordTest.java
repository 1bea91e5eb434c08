/*
 * Changes the member password on the drawer's change-password screen and checks the gateway's
 * answer and the password kept on the User singleton. The successful test signs in again with the
 * new password, then changes it back to PASSWORD, which every MemberTest sign-in here uses.
 */
package com.quademex.azs.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.quademex.azs.R;
import com.quademex.azs.data.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PasswordTest extends MemberTest {
    private static final String NEW_PASSWORD = "Morozov2024";

    @Test
    public void theNewPasswordSignsIn() {
        signIn("7000000000079", PASSWORD);
        change(PASSWORD, NEW_PASSWORD);
        assertEquals(string(R.string.change_password_success), alert());
        assertEquals(NEW_PASSWORD, User.getInstance().getPassword());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings menu item raises an alert, and its positive button is clicked before
        // signing in again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signIn("7000000000079", NEW_PASSWORD);
        assertEquals("Морозов Павел Ильич", text(R.id.userTextView));

        change(NEW_PASSWORD, PASSWORD);
        assertEquals(string(R.string.change_password_success), alert());
    }

    @Test
    public void aWrongOldPasswordIsRefused() {
        signIn("7000000000079", PASSWORD);
        change("Wrong1234", NEW_PASSWORD);
        assertEquals("Неверный текущий пароль", alert());
        // A refused change leaves the stored password as it was.
        assertNotEquals(NEW_PASSWORD, User.getInstance().getPassword());
    }

    /**
     * Leaves the resulting alert open for the caller to read and close with alert.
     */
    private void change(String old, String password) {
        open(R.string.control_panel_menu_change_password);
        type(R.id.oldPasswordEditText, old);
        type(R.id.passwordTextField, password);
        tap(R.id.changeButton);
    }
}
