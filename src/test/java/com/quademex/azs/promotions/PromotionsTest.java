/*
 * Tests the promotions tab end to end and the Promotion store directly. The screen tests sign in
 * through the login form or start from the intro screen, open tab 2, and inspect the expandable
 * list, its tab badge, the region menu and the gateway's request log. The store tests save
 * Promotion rows, or feed SoapObject tables to Promotion.parseResponse, and read the rows back
 * through findAllActive, findAllArchived, getNewCount and listAll. Helpers build those tables,
 * format Russian dates, list group titles and imitate a pull to refresh.
 */
package com.quademex.azs.promotions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.Promotion;
import com.quademex.azs.data.User;
import com.quademex.azs.support.Host;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;

public class PromotionsTest extends AppSteps {
    /**
     * One day in milliseconds; the L makes the product a long, so expressions such as days * DAY
     * stay in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void memberSeesHerPromotionsFirstAndOpeningOneAcknowledgesIt() throws Exception {
        final MainActivity main = signIn("7000000000400");
        tab(main, 2);
        final ExpandableListView list = main.findViewById(R.id.promotionExpandableListView);
        // Her region's promotions (her profile's region 02), her personal one first.
        assertEquals(List.of("Литр в подарок", "Карта в подарок", "Кофе в подарок"), titles(list.getExpandableListAdapter()));
        final TextView valid = list.getChildAt(0).findViewById(R.id.validTextView);
        // Both dates are computed from today in date()'s format: four days back and twenty days
        // ahead.
        assertEquals("с " + date(-4) + " по " + date(20), valid.getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.personalImageView).getVisibility());

        // The first promotion is open at start: its picture (the link fails here, the placeholder
        // stays) and text show, and it is acknowledged on the MOBILE channel.
        assertTrue(list.isGroupExpanded(0));
        // getChildAt counts laid-out rows, not groups, so with group 0 expanded, row 1 is that
        // group's child row.
        final ImageView picture = list.getChildAt(1).findViewById(R.id.imageView);
        assertTrue(picture.isShown());
        assertNotNull(picture.getDrawable());
        assertEquals("Каждый десятый литр АИ-92 в подарок.",
                ((TextView) list.getChildAt(1).findViewById(R.id.detailTextView)).getText().toString());
        // Opening the first promotion is acknowledged on the MOBILE channel, and the gateway logs
        // the member, the campaign and the channel.
        assertFalse(gatewayLog("acknowledged: 7000000000400 C-00000557 MOBILE").isEmpty());
        assertFalse(Promotion.findAllActive().get(0).isPending());
        final TextView badge = ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget()
                .getChildTabViewAt(2).findViewById(R.id.badgeTextView);
        // One unread promotion is left after the first was acknowledged, so the badge reads 1.
        assertEquals("1", badge.getText().toString());

        list.expandGroup(2);
        Host.settle();
        // A layout pass is run by hand and settled again, so the list's rows reflect the expansion
        // before the checks.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        Host.settle();
        // Opening group 2 closes group 0 and acknowledges the last unread promotion, which empties
        // the badge; reading leaves the order of titles unchanged.
        assertFalse(list.isGroupExpanded(0));
        assertEquals(List.of("Литр в подарок", "Карта в подарок", "Кофе в подарок"), titles(list.getExpandableListAdapter()));
        assertEquals("", badge.getText().toString());
        assertFalse(gatewayLog("acknowledged: 7000000000400 C-00000552 MOBILE").isEmpty());

        // A pull to refresh reloads the list and keeps what was read.
        final SwipeRefreshLayout swipe = main.findViewById(R.id.swipeView);
        final long pulled = System.currentTimeMillis();
        pull(swipe);
        Host.settle();
        assertFalse(swipe.isRefreshing());
        // promotion_updated holds a time in milliseconds; it must be at or after the moment taken
        // before the pull, which shows that the refresh really fetched again.
        assertTrue(Long.parseLong(Cache.getCacheForKey("promotion_updated").getValue()) >= pulled);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("", badge.getText().toString());
    }

    @Test
    public void anExpiredSessionIsRenewedAndThePromotionsFetchedAgain() {
        final MainActivity main = signIn("7000000000400");
        User.getInstance().setAccessToken("expired");
        tab(main, 2);
        // The log must hold a getPromoData answer with code 403 for this app's token, which shows
        // the expired token was sent before it was renewed.
        assertTrue(gatewayLog("[APPCID " + User.getInstance().getToken() + "]").stream()
                .anyMatch(line -> line.contains("getPromoData -> <STAT><item><CODE>403")));
        assertTrue(User.getInstance().loggedIn());
        assertFalse("expired".equals(User.getInstance().getAccessToken()));
        final ExpandableListView list = main.findViewById(R.id.promotionExpandableListView);
        assertEquals(List.of("Литр в подарок", "Карта в подарок", "Кофе в подарок"), titles(list.getExpandableListAdapter()));
    }

    @Test
    public void pickingARegionLoadsItsPromotionsAndStarsIt() {
        final MainActivity main = openFromIntro(R.id.promotionButtonLinearLayout);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Host.settle();
        final ListView regions = main.findViewById(R.id.rightMenuListView);

        // The row's view is built from the adapter and clicked directly; the chosen region is then
        // cached under custom_region as "16", and its name becomes the action bar title.
        final int row = rowOf(regions.getAdapter(), "Республика Татарстан");
        regions.getAdapter().getView(row, null, regions).performClick();
        Host.settle();
        assertEquals("16", Cache.getCacheForKey("custom_region").getValue());
        assertEquals("Республика Татарстан", ((TextView) main.getSupportActionBar().getCustomView()).getText().toString());
        final ExpandableListView list = main.findViewById(R.id.promotionExpandableListView);
        final List<String> titles = titles(list.getExpandableListAdapter());
        assertTrue(titles.contains("Скидка на мойку"));
        assertFalse(titles.contains("Кофе в подарок"));

        final ListAdapter menu = regions.getAdapter();
        // Rows from position 1 on are checked; a row with no checkmark view is passed over, and
        // only the picked row may carry a drawable.
        for (int position = 1; position < menu.getCount(); position++) {
            final ImageView star = menu.getView(position, null, regions).findViewById(R.id.checkmark_view);
            if (position == row) {
                assertNotNull(star.getDrawable());
            } else if (star != null) {
                assertNull(star.getDrawable());
            }
        }
    }

    @Test
    public void currentListsPersonalThenSpecialThenOtherAndCountsUnreadOnes() {
        final long now = System.currentTimeMillis();
        // Seven promotions cover the cases: current ones of all three types, one with both bounds
        // 0, one that has ended, one that has not begun and one already read.
        save("other", Promotion.TYPE_OTHER, now - DAY, now + DAY, false);
        save("special", Promotion.TYPE_SPECIAL, now - DAY, now + DAY, true);
        save("open-ended", Promotion.TYPE_OTHER, 0, 0, false);
        save("personal", Promotion.TYPE_PERSONAL, now - DAY, now + DAY, false);
        save("ended", Promotion.TYPE_PERSONAL, now - 9 * DAY, now - DAY, false);
        save("not begun", Promotion.TYPE_OTHER, now + DAY, now + 9 * DAY, false);
        save("read", Promotion.TYPE_OTHER, now - DAY, now + DAY, true);

        final List<String> current = new ArrayList<>();
        for (Promotion promotion : Promotion.findAllActive()) {
            current.add(promotion.getTitle());
        }
        // Bounds of 0 and 0 count as current, the ended and not-yet-begun ones are left out, and
        // the ended one alone is archived.
        assertEquals(List.of("personal", "special", "other", "open-ended", "read"), current);
        assertEquals("ended", Promotion.findAllArchived().get(0).getTitle());
        assertEquals(1, Promotion.findAllArchived().size());
        // Unread current ones are counted: personal, other and open-ended make 3, while special
        // and read are already acknowledged.
        assertEquals(3, Promotion.getNewCount());
    }

    @Test
    public void aRefreshSkipsARowThatDoesNotParseAndSavesTheOthers() {
        Promotion.parseResponse(promotions(row("1", "Первая", ""), row("2", "Вторая", "")));
        // After this second response only "Вторая" remains: "Первая" from the first response is
        // gone, the row numbered "x" is skipped, and the row with barcode type EAN is not stored
        // either.
        Promotion.parseResponse(promotions(row("x", "Первая", ""), row("2", "Вторая", "1"), row("3", "Третья", "EAN")));

        final List<String> stored = new ArrayList<>();
        for (Promotion promotion : Promotion.listAll(Promotion.class)) {
            stored.add(promotion.getTitle());
        }
        assertEquals(List.of("Вторая"), stored);
    }

    /**
     * Builds a PROMO_TAB table with one "item" property per row, the shape that parseResponse
     * receives.
     */
    private static SoapObject promotions(SoapObject... rows) {
        final SoapObject table = new SoapObject("", "PROMO_TAB");
        for (SoapObject row : rows) {
            table.addProperty("item", row);
        }
        return table;
    }

    /**
     * Every row gets the same validity, type Z010 and empty image link, and its PROMOID is the
     * number prefixed with "C-", so only the number, the title and the barcode type vary.
     */
    private static SoapObject row(String number, String title, String barcodeType) {
        return new SoapObject("", "item").addProperty("NUM", number).addProperty("LTEXT", title).addProperty("STEXT", title)
                .addProperty("VALIDFROM", "20240101").addProperty("VALIDTO", "20991231").addProperty("PROMOID", "C-" + number)
                .addProperty("IMGLINK", "").addProperty("TYPE", "Z010").addProperty("BARCODETYPE", barcodeType);
    }

    /**
     * Writes straight to the store with no gateway call; read sets the acknowledged flag.
     */
    private static void save(String title, int type, long from, long to, boolean read) {
        final Promotion promotion = new Promotion();
        promotion.setTitle(title);
        promotion.setText(title);
        promotion.setType(type);
        promotion.setValidFrom(from);
        promotion.setValidTo(to);
        promotion.setAknowledged(read);
        promotion.save();
    }

    static List<String> titles(ExpandableListAdapter adapter) {
        final List<String> titles = new ArrayList<>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            titles.add(((Promotion) adapter.getGroup(group)).getTitle());
        }
        return titles;
    }

    private static int rowOf(ListAdapter adapter, String title) {
        for (int position = 0; position < adapter.getCount(); position++) {
            // Views are built with no parent; a row without the title view is skipped, and a title
            // that never matches fails the test.
            final TextView text = adapter.getView(position, null, null).findViewById(R.id.list_item_entry_title);
            if (text != null && title.contentEquals(text.getText())) {
                return position;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String date(int days) {
        return new SimpleDateFormat("dd MMMM yyyy", new Locale("ru", "RU")).format(System.currentTimeMillis() + days * DAY);
    }

    /** A pull far enough: the layout shows its spinner and tells its listener (the drag itself is drawn, not run here). */
    private static void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // The listener has no public getter, so the private field is read by reflection.
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing(true) shows the spinner but does not notify the listener, so onRefresh is
        // then called by hand.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
