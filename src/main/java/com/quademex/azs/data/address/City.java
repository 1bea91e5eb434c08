/*
 * Holds one city record with string fields and a numeric region code, each defaulting to empty or
 * zero so getters never start out null. toJSON and fromJSON map the fields to and from the
 * upper-case keys AREANAME, ID, NAME, NAMELONG, REGIONC, REGIONN and TYPE, so a string written by
 * one reads back through the other. fullname, longname and toString expose the short and long
 * names for display through the IAddress base.
 */
package com.quademex.azs.data.address;

import org.json.JSONException;
import org.json.JSONObject;

public class City extends IAddress {
    private String mAreaName = "";
    private String mId = "";
    private String mName = "";
    private String mLongName = "";
    /**
     * Stays 0 unless set; fromJSON also yields 0 when REGIONC is missing or not a number, via
     * optInt.
     */
    private int mRegionCode = 0;
    private String mRegionName = "";
    private String mType = "";

    public String getAreaName() {
        return mAreaName;
    }

    public void setAreaname(String areaname) {
        mAreaName = areaname;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLongName() {
        return mLongName;
    }

    public void setLongName(String longName) {
        mLongName = longName;
    }

    public int getRegionCode() {
        return mRegionCode;
    }

    public void setRegionCode(int regionCode) {
        mRegionCode = regionCode;
    }

    public String getRegionName() {
        return mRegionName;
    }

    public void setRegionName(String regionName) {
        mRegionName = regionName;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public String toJSON() {
        try {
            return new JSONObject()
                    .put("AREANAME", getAreaName())
                    .put("ID", getId())
                    .put("NAME", getName())
                    .put("NAMELONG", getLongName())
                    .put("REGIONC", getRegionCode())
                    .put("REGIONN", getRegionName())
                    .put("TYPE", getType())
                    .toString();
        }
        catch (JSONException e) {
            // Any JSONException collapses to an empty string rather than propagating, so callers
            // must treat "" as a failed encoding.
            return "";
        }
    }

    public static City fromJSON(String cityInJSON) {
        try {
            JSONObject jsonObject = new JSONObject(cityInJSON);
            City city = new City();
            // optString gives "" for an absent key, so a partial object still builds a City with
            // empty fields.
            city.setAreaname(jsonObject.optString("AREANAME"));
            city.setId(jsonObject.optString("ID"));
            city.setName(jsonObject.optString("NAME"));
            city.setLongName(jsonObject.optString("NAMELONG"));
            city.setRegionCode(jsonObject.optInt("REGIONC"));
            city.setRegionName(jsonObject.optString("REGIONN"));
            city.setType(jsonObject.optString("TYPE"));
            return city;
        }
        catch (JSONException e) {
            // Text that does not parse as a JSON object ends up here; callers get null instead of
            // an exception.
            return null;
        }
    }

    @Override
    public String fullname() {
        return mName;
    }

    @Override
    public String longname() {
        return mLongName;
    }

    @Override
    public String toString() {
        return fullname();
    }
}
