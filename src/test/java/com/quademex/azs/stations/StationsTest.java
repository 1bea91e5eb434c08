/*
 * Drives the station screens end to end on top of AppTest: each test opens the stations section
 * from the intro tile, works its map tab, list tab and the right drawer's filters, and reads
 * results back from the widgets, MapsHost's map and the Station table. Expected sets come from the
 * table itself through numbers, so they follow whatever data is loaded. Host.settle runs
 * background work and the main looper to rest after each action, and markers additionally polls
 * until the map has drawn the expected count.
 */
package com.quademex.azs.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.blocks.stations.StationDetailActivity;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.RequestManager;
import com.quademex.azs.data.Station;
import com.quademex.azs.support.AppTest;
import com.quademex.azs.support.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import playservices.FusedLocationHost;
import playservices.MapsHost;

public class StationsTest extends AppTest {

    @Test
    public void seededStationsAreBroughtUpToDateByPullToRefresh() throws Exception {
        final MainActivity main = openStations();
        // 31 active stations are in the table once the screen is open, before any refresh.
        assertEquals(31, Station.listAllActive().size());
        showList(main);

        final SwipeRefreshLayout swipe = main.findViewById(R.id.swipeViewStation);
        // Set by hand, so the later check shows the app itself turning the indicator off when the
        // refresh ends.
        swipe.setRefreshing(true);
        // SwipeRefreshLayout keeps its listener in the private mListener with no getter, so it is
        // read by reflection and called directly instead of swiping.
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Host.settle();

        // 1008 closed, 1032 new, 1003 now open day and night; without a location, by number
        assertFalse(swipe.isRefreshing());
        final List<String> expected = new ArrayList<>();
        // Numbers 1 to 32 without 8, in numeric order, so 10 follows 9 rather than 1.
        for (int n = 1; n <= 32; n++) {
            if (n != 8) {
                expected.add("АЗС №" + n);
            }
        }
        assertEquals(expected, column(main, R.id.textViewItem));
        assertTrue(number("АЗС №3").isHour24());
        // With no location fix the distance column is empty.
        assertEquals("", column(main, R.id.distanceTextViewItem).get(0));
    }

    @Test
    public void listRowOpensTheDetailWithFeaturesAndRoute() {
        final MainActivity main = openStations();
        showList(main);
        final ListView list = main.findViewById(R.id.listView);
        // The adapter's row view at position 1 is the second station, АЗС №2.
        list.getAdapter().getView(1, null, list).performClick();

        final StationDetailActivity detail = follow(main, StationDetailActivity.class);
        assertEquals("АЗС №2", ((TextView) detail.getSupportActionBar().getCustomView()).getText().toString());
        assertEquals("Адрес: г. Уфа, пр. Октября, 71", ((TextView) detail.findViewById(R.id.addressTextView)).getText().toString());
        // Headings and feature names come as one list, as texts flattens each row of the detail
        // list in turn.
        assertEquals(Arrays.asList("Виды топлива", "АИ-92", "АИ-95", "АИ-95 «Евро 6»", "АИ-100", "ДТ",
                "Услуги", "Круглосуточно", "Автомойка", "Скидки",
                "Платёжные карты", "МИР", "Visa", "Mastercard", "Топливная карта"), texts(detail.findViewById(R.id.station_detail_list)));

        detail.findViewById(R.id.routeButton).performClick();
        // The route is not followed; only the intent is read: a navigation URI with the station's
        // coordinates, aimed at the Maps package.
        final Intent route = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("google.navigation:q=54.727727,55.941911", route.getDataString());
        assertEquals("com.google.android.apps.maps", route.getPackage());
    }

    @Test
    public void filterKeepsOnlyStationsWithEveryTickedFeatureInAnyTickedRegion() {
        final MainActivity main = openStations();
        // numbers(s -> true) is every active station, and markers waits for all 31 to be drawn.
        assertEquals(numbers(s -> true), markers(31));

        tapFilter(main, "Круглосуточно");
        tapFilter(main, "Автомойка");
        // Both ticked features must hold; with no region ticked, every region counts.
        final TreeSet<String> inBashkortostan = numbers(s -> s.isHour24() && s.isCarwash());
        assertEquals(inBashkortostan, markers(inBashkortostan.size()));

        tapFilter(main, "Республика Башкортостан");
        tapFilter(main, "Республика Татарстан");
        // Ticked regions narrow the set to stations in either one, while both features must still
        // hold.
        final TreeSet<String> expected = numbers(s -> s.isHour24() && s.isCarwash() && (s.getRegionId() == 2 || s.getRegionId() == 16));
        assertEquals(expected, markers(expected.size()));
        showList(main);
        // Compared as a set, so the list's row order does not matter.
        assertEquals(expected, new TreeSet<>(column(main, R.id.textViewItem)));
    }

    @Test
    public void mapShowsMarkersOnTheLastPlaceAndItsInfoWindowOpensTheDetail() throws Exception {
        final MainActivity main = openStations();
        assertEquals(numbers(s -> true), markers(31));
        // Before any usable fix, the camera starts on this fixed point at zoom 15.
        assertEquals(54.73506944194201, MapsHost.map().camera().target.latitude, 1e-9);
        assertEquals(55.95856291048532, MapsHost.map().camera().target.longitude, 1e-9);
        assertEquals(15, MapsHost.map().camera().zoom, 0);

        showList(main); // the map view is shown a second time
        showTab(main, 0);
        // Coming back to the map still gives exactly 31 markers; any other count makes markers
        // time out and the comparison fail.
        assertEquals(numbers(s -> true), markers(31));
        // Tapping the marker returns its info window, whose texts are the number and the address.
        final View window = MapsHost.map().tap(MapsHost.map().marker("АЗС №5"));
        assertEquals(Arrays.asList("АЗС №5", "г. Уфа, Уфимское ш., 4"), texts(window));
        MapsHost.map().tapInfoWindow();
        final StationDetailActivity detail = follow(main, StationDetailActivity.class);
        assertEquals("Адрес: г. Уфа, Уфимское ш., 4", ((TextView) detail.findViewById(R.id.addressTextView)).getText().toString());
    }

    @Test
    public void locationFixMovesTheMapAndOrdersTheListByDistance() {
        // Both location permissions are granted before the screen opens; the test after this one
        // leaves them out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        final MainActivity main = openStations();
        // Waiting for the markers makes sure the map exists before the fix arrives.
        markers(31);
        FusedLocationHost.fix(53.645865, 55.95216);
        Host.settle();
        assertEquals(53.645865, MapsHost.map().camera().target.latitude, 1e-9);
        // The fix is also kept in Cache, as text, under last_latitude.
        assertEquals("53.645865", Cache.getCacheForKey("last_latitude").getValue());

        showList(main);
        assertEquals("АЗС №7", column(main, R.id.textViewItem).get(0));
        // A second fix reorders the list already on screen.
        FusedLocationHost.fix(55.749994, 37.623034);
        Host.settle();
        final List<String> rows = column(main, R.id.textViewItem);
        final List<String> distances = column(main, R.id.distanceTextViewItem);
        assertEquals(Arrays.asList("АЗС №28", "АЗС №31"), rows.subList(0, 2));
        // The nearest station shows 0.00 км, and after it each distance is no smaller than the one
        // above.
        assertEquals("0.00 км", distances.get(0));
        for (int i = 1; i < distances.size(); i++) {
            assertTrue(distances.toString(), km(distances.get(i - 1)) <= km(distances.get(i)));
        }
    }

    @Test
    public void aFixWithoutLocationPermissionLeavesTheMapAndItsLayerAlone() {
        openStations();
        markers(31);
        FusedLocationHost.fix(53.645865, 55.95216);
        Host.settle();
        // Without the permissions the map's location layer stays off and the camera stays on its
        // starting point.
        assertFalse(MapsHost.map().myLocationEnabled());
        assertEquals(54.73506944194201, MapsHost.map().camera().target.latitude, 1e-9);
    }

    @Test
    public void timedStationUpdateKeepsTheTickedFilter() {
        final MainActivity main = openStations();
        showList(main);
        tapFilter(main, "Круглосуточно");
        // Backdates the stored station update time by three hours, in milliseconds, so the timed
        // update reaches the stations.
        Cache.updateOrCreate("petrol_stations_updated", String.valueOf(System.currentTimeMillis() - 3 * DateUtils.HOUR_IN_MILLIS));

        RequestManager.getInstance().updateData();
        Host.settle();
        // After the update the list still holds only hour24 stations, so the ticked filter
        // survived.
        assertEquals(numbers(Station::isHour24), new TreeSet<>(column(main, R.id.textViewItem)));
    }

    private static MainActivity openStations() {
        return openFromIntro(R.id.petrolStationButtonLinearLayout);
    }

    private static void showList(MainActivity main) {
        // Tab 1 is the list; tab 0 is the map.
        showTab(main, 1);
    }

    private static void showTab(MainActivity main, int tab) {
        // The fragment tagged "stations" has its own tab host inside its view, apart from the main
        // screen's one that AppTest.tab taps.
        final FragmentTabHost tabs = main.getSupportFragmentManager().findFragmentByTag("stations")
                .requireView().findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(tab).performClick();
        Host.settle();
    }

    /** Taps the filter row labelled {@code label} in the right drawer. */
    private static void tapFilter(MainActivity main, String label) {
        final ListView drawer = main.findViewById(R.id.rightMenuListView);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            final View row = drawer.getAdapter().getView(i, null, drawer);
            // A row matches only when its sole text is the label.
            if (texts(row).equals(List.of(label))) {
                row.performClick();
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no filter " + label);
    }

    /** The titles of the markers on the map, once the renderer has drawn {@code count} of them. */
    private static TreeSet<String> markers(int count) {
        // Polls for up to 10 s, settling and sleeping 20 ms between tries, since markers appear
        // only after background work; at the deadline it returns whatever titles exist, so the
        // caller's assertion shows the difference.
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end && (MapsHost.map() == null || MapsHost.map().markers().size() != count)) {
            Host.settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        final TreeSet<String> titles = new TreeSet<>();
        for (MapsHost.Mark mark : MapsHost.map().markers()) {
            titles.add(mark.title());
        }
        return titles;
    }

    private static TreeSet<String> numbers(Predicate<Station> which) {
        final TreeSet<String> numbers = new TreeSet<>();
        for (Station station : Station.listAll(Station.class)) {
            // Only active stations count, as on the map and in the list.
            if (station.getActive() == 1 && which.test(station)) {
                numbers.add(station.getNumber());
            }
        }
        return numbers;
    }

    /**
     * Searches every station, active or not; null when none has that number.
     */
    private static Station number(String number) {
        for (Station station : Station.listAll(Station.class)) {
            if (number.equals(station.getNumber())) {
                return station;
            }
        }
        return null;
    }

    /** The text of view {@code id} in each row of the station list, top to bottom. */
    private static List<String> column(MainActivity main, int id) {
        final ListView list = main.findViewById(R.id.listView);
        final ListAdapter adapter = list.getAdapter();
        final List<String> column = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built fresh from the adapter, so rows off screen are read too, in
            // adapter order.
            column.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return column;
    }

    /** The texts a view shows, a list's rows each in turn. */
    private static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        // ListView is checked before ViewGroup, as it is one too, but its children are only the
        // rows laid out.
        if (view instanceof ListView) {
            final ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                texts.addAll(texts(adapter.getView(i, null, (ListView) view)));
            }
        } else if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static double km(String distance) {
        // Drops the " км" unit, so "1.25 км" gives 1.25.
        return Double.parseDouble(distance.replace(" км", ""));
    }
}
