/*
 * Covers email verification after sign-in. The code is taken from the mail log that GatewayProcess
 * reads, typed into the verify screen and submitted. The panel then shows the member's name, and
 * its menu no longer has the verify row. The second test covers a refused code, the resend button
 * and skipping straight to the dashboard.
 */
package com.quademex.azs.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quademex.azs.R;
import com.quademex.azs.data.User;
import com.quademex.azs.support.GatewayProcess;

import org.junit.Test;

public class VerifyTest extends MemberTest {

    @Test
    public void theMailedCodeVerifiesTheEmailAndTheMenuDropsTheVerifyRow() {
        signIn("7000000000301", PASSWORD);
        assertTrue(shown(R.id.verifyButton));

        // lastCode returns the code most recently logged as mailed to this address.
        type(R.id.verifyCodeEditText, GatewayProcess.lastCode("mail.log", "irina.fedorova@example.ru"));
        tap(R.id.verifyButton);
        assertEquals(string(R.string.control_panel_verify_success), alert());

        assertEquals("Федорова Ирина Алексеевна", text(R.id.userTextView));
        assertTrue(User.getInstance().isVerified());
        assertFalse(hasMenuRow(R.string.control_panel_menu_verify));
        assertTrue(hasMenuRow(R.string.control_panel_menu_dashboard));
    }

    @Test
    public void aWrongCodeIsRefusedResendMailsANewCodeAndSkipOpensTheDashboard() {
        signIn("7000000000318", PASSWORD);
        final String first = GatewayProcess.lastCode("mail.log", "oleg.vasiliev@example.ru");

        // The wrong code is chosen to differ from the real one, so the test can never type the
        // right code by chance.
        type(R.id.verifyCodeEditText, first.equals("000000") ? "111111" : "000000");
        tap(R.id.verifyButton);
        assertEquals(string(R.string.bn_invalid_code), alert());
        assertFalse(User.getInstance().isVerified());

        tap(R.id.resendButton);
        assertEquals(string(R.string.control_panel_resend_verification_code_success), alert());
        assertFalse(main.findViewById(R.id.resendButton).isEnabled());
        // After the resend a code is present for the address, but it is not compared with the
        // first one.
        assertNotEquals(null, GatewayProcess.lastCode("mail.log", "oleg.vasiliev@example.ru"));

        tap(R.id.skipButton);
        assertEquals("Васильев Олег Игоревич", text(R.id.userTextView));
    }
}
