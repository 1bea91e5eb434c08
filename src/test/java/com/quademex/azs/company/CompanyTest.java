/*
 * Opens the company tab from the intro screen and checks three things: its web view loaded the
 * bundled about page, that asset is not empty, and the version label reads the version string, a
 * tab and the version number. Four clicks on the label start nothing, and the fifth starts the
 * debug screen. Its text field shows the sent version with the cached device token, the token
 * again, and the two lines reporting the failed push registration.
 */
package com.quademex.azs.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.blocks.company.DebugInfo;
import com.quademex.azs.data.Cache;
import com.quademex.azs.promotions.AppSteps;

import org.junit.Test;

public class CompanyTest extends AppSteps {

    @Test
    public void companyTabShowsTheAboutPageAndFiveTapsOnTheVersionOpenTheDebugScreen() throws Exception {
        final MainActivity main = openFromIntro(R.id.companyButtonLinearLayout);
        assertEquals("file:///android_asset/company_about.html", shadowOf((WebView) main.findViewById(R.id.aboutWebView)).getLastLoadedUrl());
        assertFalse(new String(main.getAssets().open("company_about.html").readAllBytes(), "UTF-8").isEmpty());
        final TextView version = main.findViewById(R.id.version);
        assertEquals(string(R.string.version) + "\t1.3.27", version.getText().toString());

        // Four taps must not be enough: the assertion right after the loop checks that no activity
        // has been started yet.
        for (int tap = 0; tap < 4; tap++) {
            version.performClick();
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        version.performClick();
        final DebugInfo debug = follow(main, DebugInfo.class);

        // The device registered with the gateway at start; the host gives no push token.
        final String device = Cache.getCacheForKey("token").getValue();
        assertFalse(gatewayLog("register device -> " + device).isEmpty());
        assertEquals(string(R.string.debug_info), ((TextView) debug.getSupportActionBar().getCustomView()).getText().toString());
        assertEquals("1.3.27:" + device + "\n\n" + device + "\n\nСбой отправки\nНет PushID",
                ((EditText) debug.findViewById(R.id.debugEditText)).getText().toString());
    }
}
