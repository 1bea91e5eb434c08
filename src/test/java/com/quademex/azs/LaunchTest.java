/*
 * Checks that each intro tile opens MainActivity with the matching tab selected and the matching
 * title in the action bar.
 */
package com.quademex.azs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.quademex.azs.support.AppTest;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void eachIntroTileOpensItsTabWithItsTitle() {
        // The two arrays run in parallel, and the index is the expected tab, e.g. the third tile,
        // promotion, must select tab 2.
        final int[] tiles = {R.id.cpButtonLinearLayout, R.id.petrolStationButtonLinearLayout,
                R.id.promotionButtonLinearLayout, R.id.contactButtonLinearLayout, R.id.companyButtonLinearLayout};
        final int[] titles = {R.string.control_panel_action_bar_title, R.string.tab_menu_petrol_station,
                R.string.promotion_action_bar_title, R.string.company_contact, R.string.tab_menu_company};
        for (int tab = 0; tab < tiles.length; tab++) {
            // Each tile gets a fresh IntroActivity, so every click starts from the intro screen.
            final IntroActivity intro = launch();
            assertTrue(intro.findViewById(tiles[tab]).isShown());
            intro.findViewById(tiles[tab]).performClick();

            final MainActivity main = follow(intro, MainActivity.class);
            assertEquals(tab, ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
            // The title is read from the custom view that BnActivity sets on the action bar, not
            // from the activity's own title.
            assertEquals(string(titles[tab]), ((TextView) main.getSupportActionBar().getCustomView()).getText().toString());
        }
    }
}
