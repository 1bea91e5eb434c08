/*
 * Keeps looked-up address data in memory for the whole process. One map holds every kind of entry,
 * told apart by key prefix. Each requestX method reads back what the matching setRequestDataForX
 * stored, and returns null on a miss.
 */
package com.quademex.azs.data.address;

import java.util.HashMap;
import java.util.List;

public class AddressFetcherCache {
    /**
     * These keys index the per-zipcode map passed to setRequestDataForZipcode, not the outer
     * cache.
     */
    public static final String AF_REGION_KEY = "REGIONS";
    public static final String AF_CITY_KEY = "CITIES";
    public static final String AF_STREET_KEY = "STREETS";
    public static final String AF_HOUSE_KEY = "HOUSES";

    private static  AddressFetcherCache mInstance;
    private final HashMap<String, Object> mCache;

    private AddressFetcherCache() {
        mCache = new HashMap<>();
    }

    /**
     * Created lazily on first call; all callers then share one cache.
     */
    public static AddressFetcherCache getInstance() {
        if(mInstance == null) {
            mInstance = new AddressFetcherCache();
        }

        return mInstance;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> requestDataForZipcode(String zipcode) {
        return (HashMap<String, Object>)mCache.get(zipcode);
    }

    @SuppressWarnings("unchecked")
    public List<IAddress> requestCitiesForString(String cityName) {
        return (List<IAddress>)mCache.get("CITY" + cityName);
    }

    @SuppressWarnings("unchecked")
    public List<IAddress> requestStreetsForCity(String cityId, String streetName) {
        // Keys are plain concatenation and lookups are exact, so city "12" with text "Len" reads
        // "STREET12Len" and never matches an entry stored for "Lena".
        return (List<IAddress>)mCache.get("STREET" + cityId + streetName);
    }

    @SuppressWarnings("unchecked")
    public List<IAddress> requestHousesForStreet(String streetId) {
        return (List<IAddress>)mCache.get("HOUSE" + streetId);
    }

    public void setRequestDataForCity(List<City> cities, String cityName) {
        mCache.put("CITY" + cityName, cities);
    }

    public void setRequestDataForStreet(List<Street> streets, String cityId, String streetName) {
        mCache.put("STREET" + cityId + streetName, streets);
    }

    public void setRequestDataForHouse(List<House> houses, String streetId) {
        mCache.put("HOUSE" + streetId, houses);
    }

    public void setRequestDataForZipcode(HashMap<String, Object> data, String zipcode) {
        mCache.put(zipcode, data);
    }
}
