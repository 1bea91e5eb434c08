/*
 * Drives the control-panel sign-in from the panel's first screen against the gateway and checks
 * where each outcome lands. A card number with the right password reaches the dashboard with the
 * client's data, and an unverified e-mail account reaches the e-mail check. A wrong password or a
 * malformed login gets an error dialog, and one account goes through an SMS step whose code comes
 * from GatewayProcess.lastCode. Each test calls openPanel before signing in.
 */
package com.quademex.azs.control_panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.blocks.control_panel.cp.dashboard.ControlPanelDashboardFragment;
import com.quademex.azs.blocks.control_panel.cp.verify.ControlPanelVerifyFragment;
import com.quademex.azs.blocks.control_panel.login.ControlPanelLoginFragment;
import com.quademex.azs.blocks.control_panel.login.ControlPanelSMSCodeActivity;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.Promotion;
import com.quademex.azs.data.User;
import com.quademex.azs.support.GatewayProcess;

import org.junit.Test;

public class SignInTest extends PanelTest {

    @Test
    public void cardNumberAndPasswordOpenTheDashboardWithTheClientData() {
        openPanel();
        assertTrue(shown() instanceof ControlPanelLoginFragment);

        signIn("7000000000017", "Qwerty123");

        assertTrue(shown() instanceof ControlPanelDashboardFragment);
        assertEquals("Петров Иван Сергеевич", ((TextView) main.findViewById(R.id.userTextView)).getText().toString());
        // Besides the visible name, signing in must also leave stored promotions and a cache entry
        // under CALC_NUMBERS_UPDATED.
        assertTrue(Promotion.count(Promotion.class) > 0);
        assertNotNull(Cache.getCacheForKey(Cache.CALC_NUMBERS_UPDATED));
    }

    @Test
    public void anUnverifiedAccountSignedInByEmailStartsAtTheEmailCheck() {
        openPanel();
        signIn("olga.smirnova@example.ru", "Qwerty123");

        assertTrue(shown() instanceof ControlPanelVerifyFragment);
        assertFalse(User.getInstance().isVerified());
    }

    @Test
    public void aWrongPasswordShowsTheGatewayMessageAndStaysSignedOut() {
        openPanel();
        signIn("7000000000017", "Wrong1234");

        assertEquals("Неверный номер карты, e-mail или пароль", dialogText());
        // A refused password leaves the User singleton signed out and the login form still on
        // screen.
        assertFalse(User.getInstance().loggedIn());
        assertTrue(shown() instanceof ControlPanelLoginFragment);
    }

    @Test
    public void theButtonWaitsForBothFieldsAndALoginOfNeitherKindIsNotSent() {
        openPanel();
        type(main, R.id.loginTextField, "7000000000017");
        assertFalse(main.findViewById(R.id.loginButton).isEnabled());

        signIn("ivan petrov", "Qwerty123");

        // The expected text is the invalid-format template with its %s replaced by the login
        // field's label with every '*' removed, so a label ending in '*' goes in without it.
        assertEquals(string(R.string.bn_invalid_format).replace("%s", string(R.string.control_panel_login_email_or_card).replace("*", "")), dialogText());
        // A login that is neither an e-mail nor a card number is not stored, so getLogin stays
        // null.
        assertNull(User.getInstance().getLogin());
    }

    @Test
    public void theSmsStepTakesTheCodeTheGatewaySentAndRefusesAWrongOne() {
        openPanel();
        signIn("7000000000031", "Qwerty123");
        final ControlPanelSMSCodeActivity sms = follow(main, ControlPanelSMSCodeActivity.class);
        final String code = GatewayProcess.lastCode("sms.log", "9170000031");

        // Whatever code was sent, the typed one differs from it: 2222 when the real code is 1111,
        // otherwise 1111.
        type(sms, R.id.loginSMSCodeTextField, code.equals("1111") ? "2222" : "1111");
        click(sms, R.id.sendButton);
        assertEquals("Неверный код из SMS", dialogText());
        // After a refused code the SMS screen stays open, so the right code can be typed into the
        // same field.
        assertFalse(sms.isFinishing());

        type(sms, R.id.loginSMSCodeTextField, code);
        click(sms, R.id.sendButton);
        assertTrue(sms.isFinishing());
        returnFrom(sms);
        assertTrue(shown() instanceof ControlPanelDashboardFragment);
        assertEquals("Кузнецов Сергей Петрович", ((TextView) main.findViewById(R.id.userTextView)).getText().toString());
    }
}
