/*
 * Runs the checkAddress request that looks up cities, streets or houses from whatever query fields
 * the caller set, then stores the parsed results in AddressFetcherCache. Callers fill in the
 * setters before the request runs; prepareRequest sends only the fields that were set, and
 * postExecute reads the status code, parses each returned table through parseCities, parseStreets
 * and parseHouses, and picks a cache slot by how many tables came back non-empty. The status code
 * is returned unchanged, so a code other than 100 skips parsing and leaves the cache untouched.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.Region;
import com.quademex.azs.data.User;
import com.quademex.azs.data.address.AddressFetcherCache;
import com.quademex.azs.data.address.City;
import com.quademex.azs.data.address.House;
import com.quademex.azs.data.address.Street;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class AddressRequestAsyncTask extends BnRequestTask implements IRequestProcess {

    /**
     * Status code that triggers parsing of the returned tables; any other code is passed back
     * without touching the cache.
     */
    public static final int ADDRESS_REQUEST_SUCCESS = 100;
    public static final int ADDRESS_REQUEST_EMPTY = 101;

    /**
     * Query fields stay null until set; a null field is left out of the request, and the same
     * values later key the cache entries.
     */
    private String mZipcode;
    /**
     * 0 means no region filter; any other value is sent zero-padded.
     */
    private int mRegionId = 0;
    private String mCityName;
    private String mCityId;
    private String mStreetName;
    private String mStreetId;

    private Object mData;

    public Object getResponseData() {
        return mData;
    }

    /**
     * The token is read from User once, when the task is built.
     */
    public AddressRequestAsyncTask(IUserCallback callback) {
        super(callback, "checkAddress", User.getInstance().getToken());
    }

    public void setZipcode(String zipcode) {
        mZipcode = zipcode;
    }
    public void setRegionId(int regionId) {
        mRegionId = regionId;
    }
    public void setCityName(String cityName) { mCityName = cityName; }
    public void setCityId(String cityId) { mCityId = cityId; }
    public String getCityId() { return mCityId; }
    public void setStreetName(String streetName) { mStreetName = streetName; }
    public void setStreetId(String streetId) { mStreetId = streetId; }
    public String getStreetId() { return mStreetId; }

    @Override
    public void prepareRequest(SoapObject soapObject) {
        // Region codes are sent as at least two digits: 7 becomes "07", while 77 or 123 go as is.
        if (mRegionId != 0) {
            String regionC = Integer.toString(mRegionId);
            if (regionC.length() == 1) {
                regionC = "0" + regionC;
            }
            soapObject.addProperty("REGIONC", regionC);
        }
        if (mZipcode != null) {
            soapObject.addProperty("POSTC", mZipcode);
        }
        if (mCityName != null) {
            soapObject.addProperty("CITYN", mCityName);
        }
        if (mCityId != null) {
            soapObject.addProperty("CITYID", mCityId);
        }
        if (mStreetId != null) {
            soapObject.addProperty("STREETID", mStreetId);
        }
        if (mStreetName != null) {
            soapObject.addProperty("STREETN", mStreetName);
        }
    }

    /**
     * Turns each row of CITYTAB into a City; rows lacking ID or NAME are dropped, and optional
     * fields are copied only when present so the City defaults stay in place.
     */
    private List<City> parseCities(SoapObject soapObject) {
        List<City> cities = new ArrayList<>();
        for (int i = 0; i < soapObject.getPropertyCount(); i++) {
            SoapObject addressItem = (SoapObject)soapObject.getProperty(i);

            String cityId = (String)addressItem.getPrimitivePropertySafely("ID");
            String cityName = (String)addressItem.getPrimitivePropertySafely("NAME");
            if (cityId == null || cityName == null) {
                continue;
            }

            City city = new City();

            city.setId(cityId);
            city.setName(cityName);

            String areaName = (String)addressItem.getPrimitivePropertySafely("AREAN");
            if (areaName != null) {
                city.setAreaname(areaName);
            }

            String regionCode = (String)addressItem.getPrimitivePropertySafely("REGIONC");
            if (regionCode != null) {
                // The code text is parsed as a decimal int, so "05" becomes 5; a non-numeric code
                // throws NumberFormatException out of postExecute.
                city.setRegionCode(Integer.valueOf(regionCode));
            }

            String regionName = (String)addressItem.getPrimitivePropertySafely("REGIONN");
            if (regionName != null) {
                city.setRegionName(regionName);
            }

            String type = (String)addressItem.getPrimitivePropertySafely("TYPE");
            if (type != null) {
                city.setType(type);
            }

            String longName = addressItem.getPrimitivePropertySafelyAsString("NAMELONG");
            if (longName != null) {
                city.setLongName(longName);
            }

            cities.add(city);
        }
        return cities;
    }

    /**
     * Same row rules as parseCities: ID and NAME are required, the rest optional.
     */
    private List<Street> parseStreets(SoapObject soapObject) {
        List<Street> streets = new ArrayList<>();
        for (int i = 0; i < soapObject.getPropertyCount(); i++) {
            SoapObject addressItem = (SoapObject)soapObject.getProperty(i);

            String streetId = (String)addressItem.getPrimitivePropertySafely("ID");
            String streetName = (String)addressItem.getPrimitivePropertySafely("NAME");
            if (streetId == null || streetName == null) {
                continue;
            }

            Street street = new Street();

            street.setId(streetId);
            street.setName(streetName);

            String cityId = (String)addressItem.getPrimitivePropertySafely("CITYID");
            if (cityId != null) {
                street.setCityId(cityId);
            }

            String zipcode = (String)addressItem.getPrimitivePropertySafely("POSTC");
            if (zipcode != null) {
                street.setZipcode(zipcode);
            }

            String type = (String)addressItem.getPrimitivePropertySafely("TYPE");
            if (type != null) {
                street.setType(type);
            }

            String longName = addressItem.getPrimitivePropertySafelyAsString("NAMELONG");
            if (longName != null) {
                street.setLongName(longName);
            }

            streets.add(street);
        }
        return streets;
    }

    /**
     * A house row is kept only when HOUSE is present and non-empty; the street id and other fields
     * are optional. Example: rows with HOUSE "5" and HOUSE "" give a one-item list.
     */
    private List<House> parseHouses(SoapObject soapObject) {
        List<House> houses = new ArrayList<>();
        for (int i = 0; i < soapObject.getPropertyCount(); i++) {
            SoapObject addressItem = (SoapObject)soapObject.getProperty(i);

            String streetId = (String)addressItem.getPrimitivePropertySafely("STREETID");

            String houseNum = (String)addressItem.getPrimitivePropertySafely("HOUSE");
            if (houseNum == null) {
                continue;
            }
            if (houseNum.length() == 0) {
                continue;
            }

            House house = new House();
            house.setHouse(houseNum);

            if (streetId != null) {
                house.setStreetId(streetId);
            }

            String block = (String)addressItem.getPrimitivePropertySafely("BUILD");
            if (block != null) {
                house.setBlock(block);
            }

            String building = (String)addressItem.getPrimitivePropertySafely("HOUSE2");
            if (building != null) {
                house.setBuilding(building);
            }

            String zipcode = (String)addressItem.getPrimitivePropertySafely("POSTC");
            if (zipcode != null) {
                house.setZipcode(zipcode);
            }

            houses.add(house);
        }
        return houses;
    }

    /**
     * Builds one Region per distinct region name, in first-seen order, using the map purely as a
     * set of names already handled. The region code of the first city with each name is the one
     * looked up, e.g. cities in regions ("A", 77), ("A", 77), ("B", 50) give findById(77) then
     * findById(50).
     */
    private List<Region> getRegionsFromCities(List<City> cities) {
        List<Region> regions = new ArrayList<>();
        Map<String, String> regionNames = new HashMap<>();

        for (City city: cities) {
            if (regionNames.get(city.getRegionName()) == null) {
                regionNames.put(city.getRegionName(), city.getRegionName());
                regions.add(Region.findById(city.getRegionCode()));
            }
        }

        return regions;
    }

    @Override
    public int postExecute(SoapObject soapObject) {
        // Only the first row of the STAT table is read for the status; a non-numeric CODE throws
        // NumberFormatException.
        SoapObject etStat = (SoapObject) soapObject.getProperty("STAT");
        SoapObject result = (SoapObject) etStat.getProperty(0);
        String code = result.getPrimitivePropertyAsString("CODE").trim();
        int codeAsInt = Integer.valueOf(code);
        if (codeAsInt == ADDRESS_REQUEST_SUCCESS) {
            // counts how many address levels (cities, streets, houses) came back non-empty
            int wholeAddressFlag = 0;
            SoapObject cityTab = (SoapObject) soapObject.getProperty("CITYTAB");
            List<City> cities = null;
            List<Region> regions = null;
            if (cityTab != null) {
                List<City> parsedCities = parseCities(cityTab);
                // An empty table is treated the same as a missing one: the list stays null and the
                // count is not raised.
                if (parsedCities.size() > 0) {
                    cities = parsedCities;
                    // Regions are derived only when cities exist, so regions stays null otherwise.
                    regions = getRegionsFromCities(cities);
                    wholeAddressFlag += 1;
                }
            }
            SoapObject streetTab = (SoapObject) soapObject.getProperty("STREETTAB");
            List<Street> streets = null;
            if (streetTab != null) {
                List<Street> parsedStreets = parseStreets(streetTab);
                if (parsedStreets.size() > 0) {
                    streets = parsedStreets;
                    wholeAddressFlag += 1;
                }
            }
            SoapObject houseTab = (SoapObject) soapObject.getProperty("HOUSETAB");
            List<House> houses = null;
            if (houseTab != null) {
                List<House> parsedHouses = parseHouses(houseTab);
                if (parsedHouses.size() > 0) {
                    houses = parsedHouses;
                    wholeAddressFlag += 1;
                }
            }
            // With exactly one non-empty level, that list is cached under the query fields for its
            // level: city name for cities, city id and street name for streets, street id for
            // houses. Only one of the three branches can fire here.
            if (wholeAddressFlag == 1) {
                if (cities != null && cities.size() > 0) {
                    AddressFetcherCache.getInstance().setRequestDataForCity(cities, mCityName);
                }
                if (streets != null && streets.size() > 0) {
                    AddressFetcherCache.getInstance().setRequestDataForStreet(streets, mCityId, mStreetName);
                }
                if (houses != null && houses.size() > 0) {
                    AddressFetcherCache.getInstance().setRequestDataForHouse(houses, mStreetId);
                }
            }
            else if (wholeAddressFlag > 1) {

                // Two or more levels go into one map keyed REGIONS, CITIES, STREETS and HOUSES,
                // cached under the zipcode; levels that came back empty are stored as null values.
                // With zero levels nothing is cached.
                HashMap<String, Object> wholeAddressData = new HashMap<>();
                wholeAddressData.put("REGIONS", regions);
                wholeAddressData.put("CITIES", cities);
                wholeAddressData.put("STREETS", streets);
                wholeAddressData.put("HOUSES", houses);

                AddressFetcherCache.getInstance().setRequestDataForZipcode(wholeAddressData, mZipcode);
            }
        }
        // The raw status code is returned whether or not anything was parsed or cached.
        return codeAsInt;
    }
}
