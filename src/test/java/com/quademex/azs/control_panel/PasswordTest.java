/*
 * Drives the control panel's password flows against the gateway. Signing in with the weak password
 * opens the change-password screen while the user stays signed out, and a strong replacement leads
 * to the dashboard. A restore sends a password by mail, which GatewayProcess.lastCode reads back
 * from the mail log for the next sign-in. Both change tests alter a shared account, so each ends
 * in a finally block that sets the weak password back. Two tests take the latch from Host.hold to
 * let screens change or close before a held reply is handled.
 */
package com.quademex.azs.control_panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.google.android.material.textfield.TextInputLayout;
import com.quademex.azs.R;
import com.quademex.azs.blocks.control_panel.change.ControlPanelChangePasswordActivity;
import com.quademex.azs.blocks.control_panel.cp.dashboard.ControlPanelDashboardFragment;
import com.quademex.azs.blocks.control_panel.login.ControlPanelLoginFragment;
import com.quademex.azs.blocks.control_panel.restore.ControlPanelRestorePasswordActivity;
import com.quademex.azs.data.User;
import com.quademex.azs.support.GatewayProcess;
import com.quademex.azs.support.Host;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The forced password change, the password restore and the forced logout after a password change elsewhere. */
public class PasswordTest extends PanelTest {
    /**
     * The password the change tests start from and restore in their finally blocks.
     */
    private static final String WEAK = "qwerty12";
    private static final String MARIA = "maria.lebedeva@example.ru";

    /**
     * Returns the change screen the weak password forces; the user must still be signed out at
     * that point, which the tests rely on.
     */
    private ControlPanelChangePasswordActivity signInWithTheWeakPassword() {
        openPanel();
        signIn("7000000000048", WEAK);
        final ControlPanelChangePasswordActivity change = follow(main, ControlPanelChangePasswordActivity.class);
        assertFalse(User.getInstance().loggedIn());
        return change;
    }

    /** Puts the seeded weak password back, so the account starts as data.xml has it next time. */
    private static void putTheWeakPasswordBack(String current) {
        final User user = User.getInstance();
        // After a refused change the user may still be signed out, so it signs in with current
        // before changing back; the empty callbacks ignore both results.
        if (!user.loggedIn()) {
            user.setLogin("7000000000048");
            user.login((a, b, c) -> { }, current);
            Host.settle();
        }
        user.changePassword((a, b, c) -> { }, WEAK, current);
        Host.settle();
    }

    @Test
    public void aWeakPasswordIsChangedToAStrongOneThatSignsIn() {
        final ControlPanelChangePasswordActivity change = signInWithTheWeakPassword();
        try {
            type(change, R.id.passwordTextField, "annapopova");
            // A password of lowercase letters only gets a field error and keeps the change button
            // off.
            assertNotNull(((TextInputLayout) change.findViewById(R.id.password_layout)).getError());
            assertFalse(change.findViewById(R.id.changeButton).isEnabled());

            type(change, R.id.passwordTextField, "AnnaPopova1");
            click(change, R.id.changeButton);
            assertEquals(string(R.string.change_password_success), dialogText());
            pressOk();
            // The change screen is an activity started for a result; returnFrom delivers that
            // result to the main activity, after which the panel shows the dashboard.
            returnFrom(change);

            assertTrue(shown() instanceof ControlPanelDashboardFragment);
            assertTrue(User.getInstance().loggedIn());
        } finally {
            putTheWeakPasswordBack("AnnaPopova1");
        }
    }

    @Test
    public void aChangeTheGatewayRefusesShowsItsErrorAndStaysSignedOut() {
        final ControlPanelChangePasswordActivity change = signInWithTheWeakPassword();
        try {
            type(change, R.id.passwordTextField, "AnnaPopova1");
            click(change, R.id.changeButton);
            // the user dismisses the success message with back and sends another password: the
            // gateway refuses it, as the old password no longer holds
            ShadowDialog.getLatestDialog().onBackPressed();
            type(change, R.id.passwordTextField, "AnnaPopova2");
            click(change, R.id.changeButton);

            // The gateway's own error text is shown as it arrives, not as a resource string.
            assertEquals("Неверный текущий пароль", dialogText());
            assertFalse(User.getInstance().loggedIn());
        } finally {
            putTheWeakPasswordBack("AnnaPopova1");
        }
    }

    private ControlPanelRestorePasswordActivity openRestore() {
        openPanel();
        click(main, R.id.restorePasswordTextView);
        return follow(main, ControlPanelRestorePasswordActivity.class);
    }

    @Test
    public void aRestoredPasswordArrivesByMailAndSignsIn() {
        final ControlPanelRestorePasswordActivity restore = openRestore();
        type(restore, R.id.emailEditText, MARIA);
        click(restore, R.id.restoreButton);
        assertEquals(string(R.string.restore_password_success), dialogText());
        pressOk();
        // Pressing OK on the success dialog finishes the restore screen.
        assertTrue(restore.isFinishing());

        signIn(MARIA, GatewayProcess.lastCode("mail.log", MARIA));
        assertTrue(shown() instanceof ControlPanelDashboardFragment);
    }

    @Test
    public void anUnknownOrMalformedAddressGetsItsMessage() {
        final ControlPanelRestorePasswordActivity restore = openRestore();
        // The restore button is off until an address is typed. An unknown address then gets the
        // generic failure, and one without a domain gets the syntax message.
        assertFalse(restore.findViewById(R.id.restoreButton).isEnabled());
        type(restore, R.id.emailEditText, "nobody@example.ru");
        click(restore, R.id.restoreButton);
        assertEquals(string(R.string.bn_fail_unknown), dialogText());

        type(restore, R.id.emailEditText, "maria.lebedeva");
        click(restore, R.id.restoreButton);
        assertEquals(string(R.string.restore_password_fail_email_syntax), dialogText());
    }

    @Test
    public void aPasswordChangedElsewhereEndsTheSessionWithTheLogoutDialog() {
        openPanel();
        // When the mail log holds no code for this address yet, the sign-in falls back to
        // Qwerty123.
        final String password = GatewayProcess.lastCode("mail.log", MARIA);
        signIn(MARIA, password != null ? password : "Qwerty123");
        assertTrue(shown() instanceof ControlPanelDashboardFragment);
        // the password is restored from another device, which voids this device's session
        User.getInstance().restorePassword((a, b, c) -> { });
        Host.settle();

        // Picking the dashboard sends a request with the voided session; its answer brings the
        // password-changed dialog, and OK signs out to the sign-in form.
        pickMenuRow(R.string.control_panel_menu_dashboard);
        assertEquals(string(R.string.bn_http_error_password_changed), dialogText());
        pressOk();
        assertFalse(User.getInstance().loggedIn());
        assertTrue(shown() instanceof ControlPanelLoginFragment);

        // The same answer reaches a dashboard the member has already left for the rules.
        signIn(MARIA, GatewayProcess.lastCode("mail.log", MARIA));
        User.getInstance().restorePassword((a, b, c) -> { });
        Host.settle();
        // Both rows are tapped before gate is counted down, so the dashboard's request has not
        // been answered when the rules screen is opened.
        final CountDownLatch gate = Host.hold();
        tapMenuRow(R.string.control_panel_menu_dashboard);
        tapMenuRow(R.string.control_panel_menu_rules);
        gate.countDown();
        Host.settle();
        assertEquals(string(R.string.bn_http_error_password_changed), dialogText());
        pressOk();
        assertFalse(User.getInstance().loggedIn());
    }

    @Test
    public void aRestoreAnsweredAfterTheScreenIsClosedShowsNothing() {
        openPanel();
        click(main, R.id.restorePasswordTextView);
        final ActivityController<ControlPanelRestorePasswordActivity> restore =
                Robolectric.buildActivity(ControlPanelRestorePasswordActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        type(restore.get(), R.id.emailEditText, "nobody@example.ru");
        final CountDownLatch gate = Host.hold();
        restore.get().findViewById(R.id.restoreButton).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        // Destroying the screen closes its progress dialog before the held reply is released.
        restore.pause().stop().destroy();
        assertFalse(progress.isShowing());
        gate.countDown();
        Host.settle();
        // The late reply opens no new dialog: the latest one is still the progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
