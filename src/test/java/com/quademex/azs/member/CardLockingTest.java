/*
 * Locks and then unblocks a member card through the SMS step reached from the drawer. It checks
 * the card status, which of the two menu rows is offered and whether the locking rules are shown.
 * The confirm helper reads the code for one fixed phone number, so it fits only the account the
 * first test signs in. The second test derives a wrong code itself.
 */
package com.quademex.azs.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quademex.azs.R;
import com.quademex.azs.support.GatewayProcess;

import org.junit.Test;

public class CardLockingTest extends MemberTest {

    @Test
    public void theSmsCodeLocksTheCardAndThenUnblocksIt() {
        signIn("7000000000062", PASSWORD);
        // An active card offers locking only, with no unblocking row in the menu.
        assertFalse(hasMenuRow(R.string.control_panel_card_unblocking));

        open(R.string.control_panel_card_locking);
        assertEquals(string(R.string.control_panel_card_locking), text(R.id.cardLockingButton));
        confirm(R.string.card_locking_success);
        assertEquals("заблокирована", text(R.id.cardStatusTextView));

        open(R.string.control_panel_card_unblocking);
        assertFalse(hasMenuRow(R.string.control_panel_card_locking));
        // The rules text is shown only on the locking screen.
        assertFalse(shown(R.id.rulesCardLockingTextView));
        confirm(R.string.card_unblocking_success);
        assertEquals("активна", text(R.id.cardStatusTextView));
        open(R.string.control_panel_card_locking);
        assertTrue(shown(R.id.rulesCardLockingTextView));
    }

    @Test
    public void aWrongSmsCodeIsRefused() {
        signIn("7000000000055", PASSWORD);
        open(R.string.control_panel_card_unblocking);
        tap(R.id.receiveSMSButton);
        assertEquals(string(R.string.card_locking_sms), alert());

        final String code = GatewayProcess.lastCode("sms.log", "9170000055");
        // Swapping the first digit between 1 and 2 always yields a different code: 1234 becomes
        // 2234, and 5678 becomes 1678.
        type(R.id.smsCodeTextField, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        tap(R.id.cardLockingButton);
        assertEquals("Неверный код из SMS", alert());
        // A refused code leaves the card as it was, so the button still offers unblocking.
        assertEquals(string(R.string.control_panel_card_unblocking), text(R.id.cardLockingButton));
    }

    /** Requests the SMS code, types it and confirms the lock or unblock; OK leads to the dashboard. */
    private void confirm(int success) {
        tap(R.id.receiveSMSButton);
        assertEquals(string(R.string.card_locking_sms), alert());
        type(R.id.smsCodeTextField, GatewayProcess.lastCode("sms.log", "9170000062"));
        tap(R.id.cardLockingButton);
        assertEquals(string(success), alert());
    }
}
