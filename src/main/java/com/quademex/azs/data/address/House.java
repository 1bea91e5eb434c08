/*
 * Holds one house entry: the house number, its street id, block, building and postal code. toJSON
 * and fromJSON share one key mapping in which BUILD carries the block and HOUSE2 carries the
 * building, so changing either side alone breaks round trips. fullname builds the display label
 * from the number plus any non-empty block and building, and toString reuses it.
 */
package com.quademex.azs.data.address;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class House extends IAddress {
    private String mHouse = "";
    private String mStreetId = "";
    private String mBlock = "";
    private String mZipcode = "";
    private String mBuilding = "";

    public String getHouse() {
        return mHouse;
    }

    public void setHouse(String house) {
        mHouse = house;
    }

    public String getStreetId() {
        return mStreetId;
    }

    public void setStreetId(String streetId) {
        mStreetId = streetId;
    }

    public String getBlock() {
        return mBlock;
    }

    public void setBlock(String block) {
        mBlock = block;
    }

    public String getZipcode() {
        return mZipcode;
    }

    public void setZipcode(String zipcode) {
        mZipcode = zipcode;
    }

    public String getBuilding() {
        return mBuilding;
    }

    public void setBuilding(String building) {
        mBuilding = building;
    }

    @Override
    public String toJSON() {
        try {
            return new JSONObject()
                    .put("HOUSE", getHouse())
                    .put("POSTC", getZipcode())
                    .put("STREETID", getStreetId())
                    .put("BUILD", getBlock())
                    .put("HOUSE2", getBuilding())
                    .toString();
        }
        catch (JSONException e) {
            // Encoding failure returns an empty string instead of throwing.
            return "";
        }
    }

    public static House fromJSON(String houseInJSON) {
        try {
            JSONObject jsonObject = new JSONObject(houseInJSON);
            House house = new House();
            house.setStreetId(jsonObject.optString("STREETID"));
            house.setZipcode(jsonObject.optString("POSTC"));
            house.setHouse(jsonObject.optString("HOUSE"));
            house.setBlock(jsonObject.optString("BUILD"));
            house.setBuilding(jsonObject.optString("HOUSE2"));
            return house;
        }
        catch (JSONException e) {
            // Malformed JSON yields null; missing keys instead leave empty strings via optString.
            return null;
        }
    }

    @Override
    public String fullname() {
        // The house number always goes first, even when empty; block and building are added only
        // when non-empty, each with its own prefix. Example: house "12", block "3", building ""
        // gives "12, к. 3"; with building "1" it gives "12, к. 3, стр. 1".
        List<String> components = new ArrayList<>();
        components.add(mHouse);
        if (mBlock.length() > 0) {
            components.add("к. " + mBlock);
        }
        if (mBuilding.length() > 0) {
            components.add("стр. " + mBuilding);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < components.size(); i++) {
            builder.append(components.get(i));
            // The separator goes between items only, so there is no trailing comma.
            if (i < components.size() - 1) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return fullname();
    }
}
