/*
 * Checks Station's data rules without a screen: JSON rows given to synchronizeDataFromJSONArray
 * seed the table, SOAP items given to parseResponse update it, and applyFilters with getFiltered
 * queries it. Each test builds its input with the station and update helpers, then compares
 * station numbers through numbers, so storage order never matters.
 */
package com.quademex.azs.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quademex.azs.data.Station;
import com.quademex.azs.support.AppTest;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.ksoap2.serialization.SoapObject;

/** The rules the station jobs rest on: the seed and update parsers and the filter's query. */
public class StationRulesTest extends AppTest {
    /**
     * Every flag column a seed row carries; station sets each one to "0" first, so a row lacks a
     * key only when an override passes null.
     */
    private static final String[] KEYS = {"TECH_BREAK", "AI100", "AI98", "AI95", "AI95E6", "AI92", "DT", "GAZ", "HOUR24",
            "SHOP", "CAFE", "WC", "CARWASH", "ATM", "WIFI", "TERMINAL", "AUTO_STATION", "PROMOTIONS", "DISCOUNTS", "MIR",
            "VISA", "MASTERCARD", "FUEL_CARD", "YANDEX_GAS_STATION", "GEO_X", "GEO_Y", "PHONE", "ATUM92", "ATUM95", "ATUM95E6"};

    @Test
    public void seedReadsEveryFlagButZeroAsTrueSkipsRowsWithoutIdOrNumberAndStopsAtAMissingKey() throws Exception {
        // Rows 2 and 3 blank the id or the number and are skipped; row 6 passes PHONE as null,
        // which JSONObject.put turns into removing the key, so row 6 has a missing key and row 7
        // after it is never stored either.
        seed(station(1, 1, 2, "AUTO_STATION", "1", "FUEL_CARD", ""),
                station(2, 1, 2).put("AZS_ID", ""),
                station(3, 1, 2).put("NUMBER", ""),
                station(4, 0, 2, "HOUR24", "1"),
                station(5, 1, 16),
                station(6, 1, 16, "PHONE", null),
                station(7, 1, 16));

        // Row 4 is stored although inactive; rows 6 and 7 are lost at the missing key.
        assertEquals(List.of("АЗС №1", "АЗС №4", "АЗС №5"), numbers(Station.listAll(Station.class)));
        final Station first = Station.listAll(Station.class).get(0);
        assertTrue(first.isAutoStation());
        // FUEL_CARD was the empty string, not "0", and still reads as true.
        assertTrue(first.isFuelCard());
        assertFalse(first.isHour24());
        assertEquals(List.of("АЗС №1", "АЗС №5"), numbers(Station.listAllActive()));
    }

    @Test
    public void filterNeedsEveryTickedFeatureAndAnyTickedRegionAndAnOpenStation() throws Exception {
        // Station 5 matches autoStation and fuelCard but is inactive, so no query below returns
        // it.
        seed(station(1, 1, 2, "AUTO_STATION", "1", "FUEL_CARD", "1"),
                station(2, 1, 2, "AUTO_STATION", "1", "AI95E6", "1"),
                station(3, 1, 16, "FUEL_CARD", "1", "YANDEX_GAS_STATION", "1", "AI95E6", "1"),
                station(4, 1, 77, "YANDEX_GAS_STATION", "1"),
                station(5, 0, 2, "AUTO_STATION", "1", "FUEL_CARD", "1"));

        assertEquals(List.of("АЗС №1", "АЗС №2", "АЗС №3", "АЗС №4"), filtered());
        assertEquals(List.of("АЗС №1", "АЗС №2"), filtered("autoStation"));
        // Both ticked features must hold: station 2 lacks FUEL_CARD, so only 1 remains.
        assertEquals(List.of("АЗС №1"), filtered("autoStation", "fuelCard"));
        assertEquals(List.of("АЗС №2", "АЗС №3"), filtered("ai95e6"));
        // Region ids share the array with feature keys; two regions widen the result to stations
        // in either.
        assertEquals(List.of("АЗС №1", "АЗС №2", "АЗС №3"), filtered("2", "16"));
        assertEquals(List.of("АЗС №3", "АЗС №4"), filtered("yandexGasStation", "16", "77"));
        // fuelCard holds for 1 and 3, neither of them in region 77, so nothing is left.
        assertEquals(List.of(), filtered("fuelCard", "77"));
    }

    @Test
    public void updateTakesOnlyDaAsTrueClosesOnNOrNetAndDropsStationsItCannotPlace() throws Exception {
        // The update below changes 1, closes 2 and 3, drops 4 and 5, and adds 6.
        seed(station(1, 1, 2), station(2, 1, 2), station(3, 1, 2), station(4, 1, 2), station(5, 1, 2));
        final SoapObject stations = new SoapObject("", "PETROL_STATIONS");
        // The latitude uses a decimal comma and still parses; ai92 is a lowercase "да", which does
        // not count as true, and autost "Нет" clears that flag.
        stations.addProperty("item", update("АЗС №1", "azs_id", "1001", "paddr", "г. Уфа, ул. Новая, 1", "latitude", "54,75",
                "longitude", "55.96", "region", "16", "chdat", "20240501000000", "Status", "Y",
                "ai95", "Да", "ai92", "да", "cafe", "Да", "yaz", "Да", "autost", "Нет"));
        stations.addProperty("item", update("АЗС №2", "azs_id", "1002", "paddr", "x", "latitude", "1", "longitude", "1", "Status", "Нет"));
        stations.addProperty("item", update("АЗС №3", "azs_id", "1003", "paddr", "x", "latitude", "1", "longitude", "1", "Status", "N"));
        // A latitude that is not a number leaves station 4 unplaceable, so it is removed; station
        // 5 goes too, for lack of paddr.
        stations.addProperty("item", update("АЗС №4", "azs_id", "1004", "paddr", "x", "latitude", "север", "longitude", "1", "Status", "Y"));
        stations.addProperty("item", update("АЗС №5", "azs_id", "1005", "latitude", "1", "longitude", "1", "Status", "Y"));
        // With no Status, station 6 is stored but stays inactive.
        stations.addProperty("item", update("АЗС №6", "azs_id", "1006", "paddr", "x", "latitude", "1", "longitude", "1"));
        Station.parseResponse(stations);

        assertEquals(List.of("АЗС №1", "АЗС №2", "АЗС №3", "АЗС №6"), numbers(Station.listAll(Station.class)));
        assertEquals(List.of("АЗС №1"), numbers(Station.listAllActive()));
        final Station changed = Station.listAllActive().get(0);
        assertEquals("г. Уфа, ул. Новая, 1", changed.getAddress());
        // The latitude lands in geoX, "54,75" read as 54.75.
        assertEquals(54.75, changed.getGeoX(), 0);
        assertEquals(16, changed.getRegionId());
        assertEquals(20240501000000L, Station.getLastUpdatedAt());
        assertTrue(changed.isAi95() && changed.isCafe() && changed.isYandexGasStation());
        assertFalse(changed.isAi92() || changed.isAutoStation());
    }

    /**
     * Builds a seed row: id 1000 + n, number "АЗС №" + n, every KEYS flag "0", then flags read as
     * name, value pairs that overwrite those defaults.
     */
    private static JSONObject station(int n, int active, int region, String... flags) throws Exception {
        final JSONObject station = new JSONObject().put("ACTIVE", active).put("UPDATED_AT", 20240101000000L)
                .put("AZS_ID", String.valueOf(1000 + n)).put("NUMBER", "АЗС №" + n).put("REGION_ID", region).put("ADDRESS", "адрес " + n);
        for (String key : KEYS) {
            station.put(key, "0");
        }
        for (int i = 0; i < flags.length; i += 2) {
            station.put(flags[i], flags[i + 1]);
        }
        return station;
    }

    private static void seed(JSONObject... stations) {
        final JSONArray array = new JSONArray();
        for (JSONObject station : stations) {
            array.put(station);
        }
        Station.synchronizeDataFromJSONArray(array);
    }

    /**
     * SNUM holds the number and NAMEVAL one NAME, VALUE item per pair, the shape parseResponse
     * reads.
     */
    private static SoapObject update(String number, String... nameValues) {
        final SoapObject values = new SoapObject("", "NAMEVAL");
        for (int i = 0; i < nameValues.length; i += 2) {
            values.addProperty("item", new SoapObject("", "item").addProperty("NAME", nameValues[i]).addProperty("VALUE", nameValues[i + 1]));
        }
        return new SoapObject("", "item").addProperty("SNUM", number).addProperty("NAMEVAL", values);
    }

    /**
     * An empty array selects every active station, as the filter test shows.
     */
    private static List<String> filtered(String... filters) {
        Station.applyFilters(filters);
        return numbers(Station.getFiltered());
    }

    private static List<String> numbers(List<Station> stations) {
        final List<String> numbers = new ArrayList<>();
        for (Station station : stations) {
            numbers.add(station.getNumber());
        }
        // The TreeSet sorts and dedups; with one-digit numbers, its text order is also numeric
        // order.
        return new ArrayList<>(new TreeSet<>(numbers));
    }
}
