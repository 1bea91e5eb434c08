/*
 * Holds one street record: its own id, owning city id, short and long names, postal code and type,
 * all defaulting to empty strings. toJSON and fromJSON convert it to and from a JSON object keyed
 * CITYID, ID, NAME, NAMELONG, ZIPCODE and TYPE, so one reads back what the other writes. fullname
 * and toString give the short name, longname the long one.
 */
package com.quademex.azs.data.address;

import org.json.JSONException;
import org.json.JSONObject;

public class Street extends IAddress {
    private String mCityId = "";
    private String mId = "";
    private String mName = "";
    private String mLongName = "";
    private String mZipcode = "";
    private String mType = "";

    public String getCityId() {
        return mCityId;
    }

    public void setCityId(String cityId) {
        mCityId = cityId;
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

    public String getZipcode() {
        return mZipcode;
    }

    public void setZipcode(String zipcode) {
        mZipcode = zipcode;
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
                    .put("CITYID", getCityId())
                    .put("ID", getId())
                    .put("NAME", getName())
                    .put("NAMELONG", getLongName())
                    .put("ZIPCODE", getZipcode())
                    .put("TYPE", getType())
                    .toString();
        }
        catch (JSONException e) {
            // Encoding failure yields an empty string, not an exception.
            return "";
        }
    }

    public static Street fromJSON(String streetInJSON) {
        try {
            JSONObject jsonObject = new JSONObject(streetInJSON);
            Street street = new Street();
            // Absent keys come back from optString as empty strings, so a sparse object still
            // produces a usable Street.
            street.setCityId(jsonObject.optString("CITYID"));
            street.setId(jsonObject.optString("ID"));
            street.setName(jsonObject.optString("NAME"));
            street.setLongName(jsonObject.optString("NAMELONG"));
            street.setZipcode(jsonObject.optString("ZIPCODE"));
            street.setType(jsonObject.optString("TYPE"));
            return street;
        }
        catch (JSONException e) {
            // Input that does not parse as a JSON object returns null, so callers must check for
            // it.
            return null;
        }
    }

    @Override
    public String fullname() {
        return mName;
    }

    @Override
    public String longname() { return mLongName; }

    @Override
    public String toString() {
        return fullname();
    }
}
