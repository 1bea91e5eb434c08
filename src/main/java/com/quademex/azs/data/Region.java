/*
 * Keeps the region table in step with a JSON array and answers lookups on it.
 * synchronizeDataFromJSONArray replaces every row. listAllUsed joins with the station table to
 * keep regions that have active stations, and Promotion.getFilterData uses it to build its region
 * filter.
 */
package com.quademex.azs.data;

import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region extends SugarRecord {

    /**
     * regionId is the external region number, separate from Sugar's own row id; raw SQL refers to
     * it as region_id.
     */
    long regionId;
    String title;

    public void setId_(long id) {
        this.regionId = id;
    }

    public long getId_() {
        return this.regionId;
    }

    public String getIdString() {
        // Pads to two digits: 7 gives "07", while 12 stays "12" and 123 stays "123".
        String result = Long.toString(regionId);
        if (result.length() == 1) result = '0' + result;
        return result;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public static void synchronizeDataFromJSONArray(JSONArray jsonArray) {
        // Every existing row is deleted first, so an empty array leaves the table empty. Entries
        // missing id or title are skipped, and the rest are saved in one transaction.
        Region.deleteAll(Region.class);
        Collection<Region> regions = new ArrayList<>();
        for (int i=0; i<jsonArray.length(); i++) {
            try {
                JSONObject jsonRegion = jsonArray.getJSONObject(i);
                Region region = new Region();
                region.setId_(jsonRegion.getLong("id"));
                region.setTitle(jsonRegion.getString("title"));
                regions.add(region);
            } catch (JSONException e) {
                // некорректная запись пропускается
            }
        }
        Region.saveInTx(regions);
    }

    public static List<Region> listAllUsed() {
        // Returns each region referenced by at least one active station once, sorted by title. It
        // selects the columns Sugar needs to build Region objects.
        return Region.findWithQuery(Region.class, "SELECT DISTINCT region.title, region.region_id, region.id " +
                "FROM Region INNER JOIN Station ON region.region_id = station.region_id WHERE station.active = 1 ORDER BY region.title");
    }

    public static Region findByTitle(String title) {
        // The title is passed as a bound parameter. The method returns the first match, or null
        // when there is none.
        List<Region> regions = Select.from(Region.class).where("title = ?", new String[]{title}).list();
        if (regions.size() > 0) return regions.get(0);
        return null;
    }

    public static Region findById(String regionId) {
        // regionId must be numeric text, or Integer.valueOf throws. Returns the first match, or null.
        List<Region> regions = Select.from(Region.class).where("region_id = " + Integer.valueOf(regionId)).list();
        if (regions.size() > 0) return regions.get(0);
        return null;
    }

    public static Region findById(int regionId) {
        // Same lookup as the String overload, taking the number directly.
        List<Region> regions = Select.from(Region.class).where("region_id = " + regionId).list();
        if (regions.size() > 0) return regions.get(0);
        return null;
    }

    /** Дефолтное отображение значения для адаптера */
    @Override
    public String toString() {
        return title;
    }

}
