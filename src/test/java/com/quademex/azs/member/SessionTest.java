/*
 * Puts an expired access token in place by hand and checks two paths that renew it: a background
 * refresh of the calculator figures, and a screen opened from the menu.
 */
package com.quademex.azs.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.quademex.azs.R;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.Calc;
import com.quademex.azs.data.RequestManager;
import com.quademex.azs.data.User;
import com.quademex.azs.support.Host;

import org.junit.Test;

/** An access token the gateway no longer knows (403) is renewed by a silent sign-in, and the request repeated. */
public class SessionTest extends MemberTest {

    @Test
    public void anExpiredSessionSignsInAgainAndRepeatsTheRequest() {
        signIn("7000000000093", PASSWORD);

        // A stale cached value and an update time of "0" make updateCalcFigures fetch; once the
        // token is renewed, the gateway's 0.3 replaces 0.5 and Calc.shouldUpdate turns false.
        Cache.updateOrCreate(Cache.CALC_STIU, "0.5");
        Cache.updateOrCreate(Cache.CALC_NUMBERS_UPDATED, "0");
        User.getInstance().setAccessToken("EXPIRED");
        RequestManager.getInstance().updateCalcFigures();
        Host.settle();
        assertNotEquals("EXPIRED", User.getInstance().getAccessToken());
        assertEquals("0.3", Cache.getCacheForKey(Cache.CALC_STIU).getValue());
        assertFalse(Calc.shouldUpdate());

        User.getInstance().setAccessToken("EXPIRED");
        // Opening the order history must renew the token the same way; this member has no
        // operations, so the repeated request ends in the empty-history alert.
        open(R.string.control_panel_menu_order_history);
        assertNotEquals("EXPIRED", User.getInstance().getAccessToken());
        assertEquals(string(R.string.control_panel_order_history_no_operation_body), alert());
    }
}
