/*
 * Checks two member screens reached from the menu after sign-in: the rules screen loads a bundled
 * HTML asset into a WebView, and the partners screen shows an expandable list that keeps one group
 * open at a time. Both tests read views and adapters directly rather than through a rendered
 * screen.
 */
package com.quademex.azs.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.support.Host;

import java.io.InputStream;

import org.junit.Test;

public class RulesAndPartnersTest extends MemberTest {

    @Test
    public void theRulesShowTheBundledPage() throws Exception {
        signIn("7000000000017", PASSWORD);
        open(R.string.control_panel_menu_rules);

        final WebView page = main.findViewById(R.id.rulesWebView);
        // Robolectric does not render the page, so the test checks the last URL the WebView was
        // asked to load and then reads the asset itself as UTF-8 to confirm its heading.
        assertEquals("file:///android_asset/control_panel_rules.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream asset = main.getAssets().open("control_panel_rules.html")) {
            assertTrue(new String(asset.readAllBytes(), "UTF-8").contains("Правила программы лояльности"));
        }
    }

    @Test
    public void thePartnersListOpensOneAtATime() {
        signIn("7000000000017", PASSWORD);
        open(R.string.control_panel_menu_partners);
        assertFalse(shown(R.id.noPartnerTextView));

        final ExpandableListView list = main.findViewById(R.id.partnerExpandableListView);
        final ExpandableListAdapter partners = list.getExpandableListAdapter();
        assertEquals(3, partners.getGroupCount());
        // Group and child rows are built straight from the adapter with a null convert view, so
        // their texts are checked without the list laying them out.
        assertEquals("Автомойка «Блеск»", text(partners.getGroupView(1, false, null, list), R.id.titleView));
        assertTrue(list.isGroupExpanded(0));
        assertEquals("Скидка 10% на горячие блюда и напитки по карте гостя кафе.",
                text(partners.getChildView(0, 0, true, null, list), R.id.detailTextView));

        // Expanding group 2 must collapse group 0, which was open at the start.
        list.expandGroup(2);
        Host.settle();
        assertTrue(list.isGroupExpanded(2));
        assertFalse(list.isGroupExpanded(0));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
