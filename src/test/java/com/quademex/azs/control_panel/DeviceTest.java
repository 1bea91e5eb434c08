/*
 * Checks the device token kept in the Cache table. A first launch stores a non-empty token and
 * records the version joined with that token as sent. A token the gateway no longer knows makes
 * the sign-in fail with the HTTP error dialog, leaves the user signed out and replaces the token,
 * and a second sign-in then reaches the dashboard.
 */
package com.quademex.azs.control_panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quademex.azs.R;
import com.quademex.azs.blocks.control_panel.cp.dashboard.ControlPanelDashboardFragment;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.User;

import org.junit.Test;

/** The device's registration with the gateway, which the member jobs send along. */
public class DeviceTest extends PanelTest {

    /**
     * Returns null when no cache row exists for the key, so the tests can assert on a missing
     * value instead of failing on it.
     */
    private static String stored(String key) {
        final Cache cache = Cache.getCacheForKey(key);
        return cache == null ? null : cache.getValue();
    }

    @Test
    public void theFirstStartRegistersTheDeviceAndItsInstallation() {
        launch();
        final String token = stored(Cache.TOKEN);
        assertTrue(token != null && !token.isEmpty());
        assertEquals("1.3.27:" + token, stored(Cache.CRM_SENT_VERSION_AND_TOKEN));
    }

    @Test
    public void aDeviceTheGatewayNoLongerKnowsIsSignedOutAndRegisteredAgain() {
        Cache.updateOrCreate(Cache.TOKEN, "device-the-gateway-forgot");
        openPanel();
        signIn("7000000000017", "Qwerty123");

        assertEquals(string(R.string.bn_http_error), dialogText());
        assertFalse(User.getInstance().loggedIn());
        final String token = stored(Cache.TOKEN);
        assertNotEquals("device-the-gateway-forgot", token);
        assertEquals("1.3.27:" + token, stored(Cache.CRM_SENT_VERSION_AND_TOKEN));

        pressOk();
        signIn("7000000000017", "Qwerty123");
        assertTrue(shown() instanceof ControlPanelDashboardFragment);
    }
}
