package com.quademex.azs.data.address;

import android.text.TextUtils;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.Region;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.AddressRequestAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Drives the cascading address form: zipcode, region, city, street, house, flat. Each public entry
 * point updates the selection and focus state, then ends by calling mCallback.updateState() so the
 * screen can re-read everything through the getters.
 */
public class AddressFetcher {

    private final IAddressFetcher mCallback;

    public static final int AF_NONE = 0;
    public static final int AF_ZIPCODE = 1;
    public static final int AF_CITY = 2;
    public static final int AF_STREET = 3;
    public static final int AF_HOUSE = 4;
    public static final int AF_FLAT = 5;

    /**
     * zipcodeUpdated ignores input longer than this. Only a value of exactly 6 characters starts a
     * zipcode lookup.
     */
    public static final int ZIPCODE_TRIGGER_LENGTH = 6;

    private boolean mBlockUI = false;
    private boolean mZipcodeTriggered = false;

    // active field on ui, it is has autocompletion, used to filter data
    private int mActiveField = AF_NONE;
    // current autocomplete field for processing db results on backend, 0 is no autocompete is active
    private int mAutocompleteField = AF_NONE;

    // last selected zipcode on ui (is a value of zipcode field)
    private String mZipcode;
    // last selected region on ui
    private Region mRegion;
    // last selected city on ui
    private City mCity;
    // last selected street on ui
    private Street mStreet;
    // last selected (full or from autocompletion) house on ui
    private House mHouse;
    // last entered full flat on ui
    private String mFlat;

    // current autocompletion data with applied filter (mFilterString)
    private List<IAddress> mAutocompetionData;
    // trigger value for search in autocompletion data or remote db
    private String mFilterString;

    // filled with data for one zipcode (mZipcode)
    private List<Object> mRegions;
    // true if mRegion is enabled for edit on activity
    private boolean mRegionEnabled = false;
    // true if mCity is enabled for edit on activity
    private boolean mCityEnabled = false;
    // true if mStreet is enabled for edit on activity
    private boolean mStreetEnabled = false;
    // true if mHouse is enabled for edit on activity
    private boolean mHouseEnabled = false;
    // true if mFlat is enabled for edit on activity
    private boolean mFlatEnabled = false;

    // throttling (only one request is active at time)
    private boolean mRequestingCities = false;
    // throttling (only one request is active at time)
    private boolean mRequestingStreets = false;

    /**
     * The form is prefilled from the stored user address. mZipcodeTriggered stays false, so the
     * prefilled fields behave as manual entry until a 6-character zipcode is typed.
     */
    public AddressFetcher(IAddressFetcher callback) {
        mCallback = callback;

        // start from the address stored for the user
        User user = User.getInstance();

        mRegionEnabled = true;

        if((!TextUtils.isEmpty(user.getZipCode()))) {
            mZipcode = user.getZipCode();
        }

        if(user.getRegion() != null) {
            mRegion = user.getRegion();
        }

        if(user.getLegacyTown() != null) {
            mCity = user.getLegacyTown();
        }

        if(user.getLegacyStreet() != null) {
            mStreet = user.getLegacyStreet();
        }

        if(user.getHouse() != null) {
            mHouse = user.getHouse();
        }

        if(!TextUtils.isEmpty(user.getFlat())) {
            mFlat = user.getFlat();
        }
    }

    @SuppressWarnings("unchecked")
    HashMap<String, Object> zipcodeData() {
        return AddressFetcherCache.getInstance().requestDataForZipcode(mZipcode);
    }

    // only reset region if it is not in available regions list after data hit from backend
    void checkRegion() {
        if(mRegion != null) {
            boolean found = false;
            for(Object reg: mRegions) {
                if (((Region)reg).getId_() == mRegion.getId_()) {
                    found = true;
                    break;
                }
            }

            if(!found) {
                mRegion = null;
            }
        }
    }

    /**
     * set flags and activate active field and also triggered by zipcode if zipcode contain 6 digits
     */
    @SuppressWarnings("unchecked")
    void processZipcodeData() {
        HashMap<String, Object> hash = zipcodeData();

        mActiveField = AF_NONE;

        mRegions = (List<Object>) hash.get(AddressFetcherCache.AF_REGION_KEY);

        checkRegion();

        if(mRegions.size() == 1) {
            mRegion = (Region)mRegions.get(0);

            mActiveField = AF_CITY;
            mRegionEnabled = false;
            // disabling region on ui, activate city dropdown

            List<City> cities = (List<City>)(List<?>)hash.get(AddressFetcherCache.AF_CITY_KEY);

            if(cities.size() == 1) {
                mCity = cities.get(0);

                mActiveField = AF_STREET;
                mCityEnabled = false;
                // disabling city on ui, activate street dropdown

                List<Street> streets = (List<Street>) (List<?>) hash.get(AddressFetcherCache.AF_STREET_KEY);

                if (streets.size() == 1) {
                    mStreet = streets.get(0);

                    mStreetEnabled = false;
                    mActiveField = AF_HOUSE;
                    mAutocompleteField = AF_HOUSE;
                    // disabling street on ui, activate house autocompletion
                } else {
                    mStreetEnabled = true;

                    mAutocompleteField = AF_STREET;
                    mFilterString = null;
                }
            } else {
                mCityEnabled = true;

                mAutocompleteField = AF_CITY;
                mFilterString = null;
            }
        } else {
            mRegionEnabled = true;
        }
    }

    /**
     * Each reset first clears every level below it. The level being reset becomes editable and the
     * next one is disabled until it is chosen again.
     */
    void resetRegion() {
        resetCity();

        mRegion = null;
        mRegions = null;
        mRegionEnabled = true;
        mCityEnabled = false;
    }

    void resetCity() {
        resetStreet();

        mCity = null;
        mCityEnabled = true;
        mStreetEnabled = false;
    }

    void resetStreet() {
        resetHouse();

        mStreet = null;
        mStreetEnabled = true;
        mHouseEnabled = false;
    }

    void resetHouse() {
        resetFlat();

        mHouse = null;
        mHouseEnabled = true;
        mFlatEnabled = false;
    }

    void resetFlat() {
        mFlat = null;
        mFlatEnabled = true;
    }

    private void triggerStateUpdate() {
        mCallback.updateState();
    }

    /**
     * Clears the block flag first, so a lookup still running for an earlier zipcode no longer
     * holds the UI.
     */
    public void zipcodeUpdated(final String value) {
        mActiveField = AF_ZIPCODE;
        mAutocompleteField = AF_NONE;

        mBlockUI = false;

        // A 7th character is refused. mZipcode keeps its previous value and only the screen is
        // refreshed.
        if(value.length() > ZIPCODE_TRIGGER_LENGTH) {
            triggerStateUpdate();
        } else {
            mZipcode = value;

            resetRegion();

            if(value.length() == ZIPCODE_TRIGGER_LENGTH) {
                mZipcodeTriggered = true;
                // triggering search for zipcode data in cache

                if (zipcodeData() != null) {
                    // cache hit for zipcode (process data)
                    mBlockUI = false;

                    processZipcodeData();

                    triggerStateUpdate();
                } else {
                    // cache miss for zipcode (request data from backend)
                    mBlockUI = true;

                    triggerStateUpdate();

                    AddressRequestAsyncTask task = new AddressRequestAsyncTask(
                            new IUserCallback() {
                                @Override
                                public void dataUpdated(int taskId, int status, String errorStr) {
                                    mBlockUI = false;

                                    // 100 means data arrived and is processed, unless the zipcode
                                    // has changed meanwhile. 101 only unblocks and keeps zipcode
                                    // mode. Any other status leaves zipcode mode, so the fields
                                    // fall back to manual lookup.
                                    if(status == AddressRequestAsyncTask.ADDRESS_REQUEST_SUCCESS || status == AddressRequestAsyncTask.ADDRESS_REQUEST_EMPTY) {
                                        if (status == AddressRequestAsyncTask.ADDRESS_REQUEST_SUCCESS && value.equals(mZipcode))
                                            processZipcodeData();
                                    } else {
                                        mZipcodeTriggered = false;
                                    }

                                    triggerStateUpdate();
                                }
                            }
                    );

                    task.setZipcode(value);

                    task.execute();
                }
            } else {
                // resetup zipcode
                mZipcodeTriggered = false;

                resetRegion();

                triggerStateUpdate();
            }
        }
    }

    // ensure that there is only one house
    void zipTriggeredOneHouse() {
        mAutocompleteField = AF_NONE;
        mActiveField = AF_FLAT;
        mFlatEnabled = true;

        mAutocompetionData = null;
        mFilterString = null;

        triggerStateUpdate();
    }

    @SuppressWarnings("unchecked")
    void zipTriggeredStreetLoadAutoCompletion() {
        if(zipcodeData() != null && mStreet != null) {
            List<House> houseList = (List<House>) (List<?>)
                    zipcodeData().get(AddressFetcherCache.AF_HOUSE_KEY);
            List<IAddress> retList = new ArrayList<>();

            for(IAddress ad: houseList) {
                House house = (House)ad;

                if (house.getStreetId().equals(mStreet.getId())) {
                    if(TextUtils.isEmpty(mFilterString) || house.getHouse().startsWith(mFilterString)) {
                        retList.add(ad);
                    }
                }
            }

            mAutocompetionData = retList;
        } else {
            mZipcodeTriggered = false;
        }
    }

    // ensure that there is only one street
    void zipTriggeredOneStreet() {
        zipTriggeredStreetLoadAutoCompletion();
        // need data load before

        if (mAutocompetionData.size() == 1) {
            mHouse = (House) mAutocompetionData.get(0);

            mHouseEnabled = false;
            zipTriggeredOneHouse();
        } else {
            mHouseEnabled = true;

            mAutocompleteField = AF_HOUSE;
            mActiveField = AF_HOUSE;
            mFilterString = null;

            // need autocompletion loader for house
            triggerStateUpdate();
        }
    }

    @SuppressWarnings("unchecked")
    void zipTriggeredCityLoadAutoCompletion() {
        if(zipcodeData() != null && mCity != null) {
            // need data load before

            List<Street> streetList = (List<Street>) (List<?>)
                    zipcodeData().get(AddressFetcherCache.AF_STREET_KEY);
            List<IAddress> retList = new ArrayList<>();

            for (IAddress ad : streetList) {
                Street street = (Street) ad;

                if (street.getCityId().equals(mCity.getId())) {
                    if(TextUtils.isEmpty(mFilterString) ||
                            street.getName().toLowerCase().contains(
                                    mFilterString.toLowerCase()
                    )) {
                        retList.add(ad);
                    }
                }
            }

            mAutocompetionData = retList;
        } else {
            mZipcodeTriggered = false;
        }
    }

    // ensure that there is only one city
    void zipTriggeredOneCity() {
        zipTriggeredCityLoadAutoCompletion();
        // need data load before

        if (mAutocompetionData.size() == 1) {
            mStreet = (Street) mAutocompetionData.get(0);

            mStreetEnabled = false;
            zipTriggeredOneStreet();
        } else {
            mStreetEnabled = true;

            mAutocompleteField = AF_STREET;
            mActiveField = AF_STREET;

            mFilterString = null;

            // need autocompletion loader for street
            triggerStateUpdate();
        }
    }

    @SuppressWarnings("unchecked")
    void zipTriggeredRegionLoadAutoCompletion() {
        if(zipcodeData() != null && mRegion != null) {
            // need data load before

            List<City> cityList = (List<City>) (List<?>)
                    zipcodeData().get(AddressFetcherCache.AF_CITY_KEY);
            List<IAddress> retList = new ArrayList<>();

            for (City city : cityList) {
                if (city.getRegionCode() == mRegion.getId_()) {
                    retList.add(city);
                    // need no filter
                }
            }

            mAutocompetionData = retList;
        } else {
            mZipcodeTriggered = false;
        }
    }

    /**
     * Picking the same region id again changes nothing below it and sends no state update.
     */
    public void regionSelected(Region reg) {
        mAutocompleteField = AF_NONE;
        if(mRegion != null && reg.getId_() == mRegion.getId_()) {
            // not new region selected
        } else {
            // region not same
            resetCity();

            mRegion = reg;

            if(mZipcodeTriggered) {
                // after zipcode trigger, upper field active, city dropdown active
                zipTriggeredRegionLoadAutoCompletion();
                // need data load before

                if (mAutocompetionData != null && mAutocompetionData.size() == 1) {
                    mCityEnabled = false;
                    mCity = (City) mAutocompetionData.get(0);
                    // ensure that there is only one city

                    zipTriggeredOneCity();
                } else {
                    mCityEnabled = true;

                    mFilterString = null;
                    mAutocompleteField = AF_CITY;
                    mActiveField = AF_CITY;
                    // need autocompletion and filterString is nil

                    // need autocompletion loader for city
                    triggerStateUpdate();
                }
            } else {
                mCityEnabled = true;

                mActiveField = AF_CITY;
                // need autocompletion loader for city

                triggerStateUpdate();
            }
        }
    }

    /**
     * Requires mStreet and, on a cache miss, mRegion and mCity to be non-null. On a hit, numbers
     * are filtered by prefix. On a miss, the UI is blocked, and the callback stores the whole
     * house list for the street without applying mFilterString. Unlike cities and streets, there
     * is no in-flight flag here.
     */
    void requestHouseCache() {
        final String streetId = mStreet.getId();
        List<IAddress> houseList = AddressFetcherCache.getInstance().
                requestHousesForStreet(streetId);

        if (houseList == null) {
            AddressRequestAsyncTask request = new AddressRequestAsyncTask(
                    new IUserCallback() {
                        @Override
                        public void dataUpdated(int taskId, int status, String errorStr) {
                            mBlockUI = false;

                            mAutocompetionData = AddressFetcherCache.getInstance().
                                    requestHousesForStreet(streetId);

                            triggerStateUpdate();
                        }
                    }
            );

            mBlockUI = true;

            request.setRegionId((int) mRegion.getId_());
            request.setCityId(mCity.getId());
            request.setStreetId(streetId);
            request.execute();

            triggerStateUpdate();
        } else {
            // cache hit for houses
            if(TextUtils.isEmpty(mFilterString)) {
                mAutocompetionData = houseList;
            } else {
                List<IAddress> filteredList = new ArrayList<>();

                for (IAddress house : houseList) {
                    if(((House)house).getHouse().startsWith(mFilterString)) {
                        filteredList.add(house);
                    }
                }

                mAutocompetionData = filteredList; // filter
            }
        }
    }

    /**
     * mAutocompleteField decides the type expected for obj. A mismatched object fails the cast.
     * With AF_NONE, only the filter is cleared.
     */
    public void autocompleteSelected(Object obj) {
        mFilterString = null;

        if(mAutocompleteField == AF_CITY) {
            mCity = (City)obj;

            mAutocompleteField = AF_NONE;

            mActiveField = AF_STREET;

            if (mZipcodeTriggered) {
                zipTriggeredOneCity();
            } else {
                // need autocompletion loader for street
                mStreetEnabled = true;
                triggerStateUpdate();
            }
        } else if(mAutocompleteField == AF_STREET) {
            mStreet = (Street)obj;

            mAutocompleteField = AF_NONE;

            mActiveField = AF_HOUSE;

            if(mZipcodeTriggered) {
                zipTriggeredOneStreet();
            } else {
                requestHouseCache();
                // need autocompletion loader for house

                mHouseEnabled = true;
                triggerStateUpdate();
            }
        } else if(mAutocompleteField == AF_HOUSE) {
            House house = (House)obj;

            mHouse = house;
            // A chosen house supplies its own zipcode, replacing whatever was typed.
            mZipcode = house.getZipcode();

            mActiveField = AF_FLAT;

            mAutocompleteField = AF_NONE;

            mFlatEnabled = true;

            triggerStateUpdate();
        }
    }

    /**
     * Typed text becomes a name-only City, which stays as the value until a suggestion is chosen.
     */
    public void cityUpdated(final String value) {
        if(!isAutoCompletionSelected(value)) {
            mActiveField = AF_CITY;
            mAutocompleteField = AF_CITY;

            mAutocompetionData = null;
            mFilterString = value;

            resetStreet();
            mStreetEnabled = false;

            mCity = new City();
            mCity.setName(value);

            if(mRegion != null) {
                if (!mZipcodeTriggered) {
                    // Lookup starts at 3 characters, and the cache key is the exact typed string.
                    if (value.length() >= 3) {
                        // can be in 3 - inf
                        List<IAddress> cityList = AddressFetcherCache.getInstance().
                                requestCitiesForString(value);

                        // An empty cached list counts as a miss, so a name with no matches is
                        // requested again.
                        if (cityList != null && cityList.size() > 0) {
                            mAutocompetionData = cityList;
                            // from cache
                        } else {
                            // cache miss
                            if (!mRequestingCities) {
                                mRequestingCities = true;
                                // need autocompletion loader for city

                                AddressRequestAsyncTask request = new AddressRequestAsyncTask(
                                        new IUserCallback() {
                                            @Override
                                            public void dataUpdated(int taskId, int status, String errorStr) {
                                                mRequestingCities = false;

                                                // Shown only while the city field still asks for
                                                // suggestions.
                                                if (status == AddressRequestAsyncTask.ADDRESS_REQUEST_SUCCESS && mAutocompleteField == AF_CITY) {
                                                    mAutocompetionData = AddressFetcherCache.getInstance().
                                                            requestCitiesForString(value);
                                                }

                                                triggerStateUpdate();
                                            }
                                        }
                                );

                                request.setRegionId((int) mRegion.getId_());
                                request.setCityName(value);

                                request.execute();
                            }
                        }
                    }
                } else {
                    // city triggered by zipcode: the region's cities from the zipcode data
                    zipTriggeredRegionLoadAutoCompletion();
                }
            }
            triggerStateUpdate();
        }
    }

    // was autocompletion selected before? (need for onTextChanged()->afterTextChanged() same trigger)
    private boolean isAutoCompletionSelected(String value) {
        List<IAddress> filtered = new ArrayList<>();
        if(mAutocompetionData != null && mAutocompetionData.size() > 0) {
            for(IAddress ad : mAutocompetionData) {
                if(ad.fullname().startsWith(value)) {
                    filtered.add(ad);
                }
            }
        }

        if(filtered.size() == 1 && filtered.get(0).fullname().compareTo(value) == 0) {
            autocompleteSelected(filtered.get(0));
            return true;
        }

        return false;
    }

    public void streetUpdated(final String value) {
        if(!isAutoCompletionSelected(value)) {
            mAutocompetionData = null;

            mActiveField = AF_STREET;
            mAutocompleteField = AF_STREET;
            mFilterString = value;

            resetHouse();
            mHouseEnabled = false;

            mStreet = new Street();
            mStreet.setName(value);

            // street lookup only if a city with a valid id is selected
            if (mCity != null && hasValidId(mCity.getId())) {
                if (!mZipcodeTriggered) {
                    if (value.length() >= 3) {
                        // can be in 3 - inf
                        List<IAddress> streetList = AddressFetcherCache.getInstance().
                                requestStreetsForCity(mCity.getId(), value);

                        // Only null counts as a miss here, so an empty cached list is shown as no
                        // suggestions without asking again.
                        if (streetList == null) {
                            // no street cache for city
                            if (!mRequestingStreets) {
                                mRequestingStreets = true;
                                // need autocompletion loader for street

                                final String cityId = mCity.getId();

                                AddressRequestAsyncTask request = new AddressRequestAsyncTask(
                                        new IUserCallback() {
                                            @Override
                                            public void dataUpdated(int taskId, int status, String errorStr) {
                                                mRequestingStreets = false;

                                                // Shown only while the street field still asks for
                                                // suggestions.
                                                if (status == AddressRequestAsyncTask.ADDRESS_REQUEST_SUCCESS && mAutocompleteField == AF_STREET) {
                                                    mAutocompetionData = AddressFetcherCache.getInstance().
                                                            requestStreetsForCity(cityId, value);
                                                }

                                                triggerStateUpdate();
                                            }
                                        }
                                );

                                request.setRegionId((int) mRegion.getId_());
                                request.setCityId(cityId);
                                request.setStreetName(value);

                                request.execute();
                            }
                        } else {
                            // cache hit for street
                            mAutocompetionData = streetList;
                        }
                    }
                } else {
                    // street is zipcode triggered
                    zipTriggeredCityLoadAutoCompletion();
                }
            }
            triggerStateUpdate();
        }
    }

    public void houseUpdated(final String value) {
        if(!isAutoCompletionSelected(value)) {
            mActiveField = AF_HOUSE;
            mAutocompleteField = AF_HOUSE;
            mAutocompetionData = null;

            mFilterString = value;

            resetFlat();

            mHouse = new House();
            mHouse.setHouse(value);

            mFlatEnabled = false;

            // House lookup needs a street with an id taken from the data. A typed street name
            // alone shows no suggestions.
            if(mStreet != null && hasValidId(mStreet.getId())) {
                if(!mZipcodeTriggered) {
                    requestHouseCache();
                } else {
                    zipTriggeredStreetLoadAutoCompletion();
                }
            }
            triggerStateUpdate();
        }
    }

    /**
     * The flat is free text and never validated or autocompleted.
     */
    public void flatUpdated(String value) {
        mActiveField = AF_FLAT;
        mAutocompleteField = AF_NONE;
        mFilterString = null;
        mFlat = value;

        triggerStateUpdate();
    }

    @SuppressWarnings("unchecked")
    public List<Region> getRegions() {
        if(mRegions != null) {
            List<Region> regions = new ArrayList<>();

            for (Object reg: mRegions) {
                regions.add((Region)reg);
            }

            return regions;
        }

        List<Region> regions = Region.listAllUsed();

        if(regions.size() == 0) {
            // no used regions yet, fall back to all regions
            return Region.listAll(Region.class);
        }

        return regions;
    }

    public boolean isBlockUI() {
        return mBlockUI;
    }

    public String getZipcode() {
        return mZipcode;
    }

    public Region getRegion() {
        return mRegion;
    }

    public City getCity() {
        return mCity;
    }

    public Street getStreet() {
        return mStreet;
    }

    /**
     * Returns an empty string rather than null when there is neither a street nor a street filter.
     */
    public String getStreetString() {
        if(mStreet != null) {
            return mStreet.fullname();
        } else if(mActiveField == AF_STREET && mFilterString != null) {
            return mFilterString;
        }

        return "";
    }

    public House getHouse() {
        return mHouse;
    }

    public String getHouseString() {
        if(mHouse != null) {
            return mHouse.fullname();
        } else if(mActiveField == AF_HOUSE && mFilterString != null) {
            return mFilterString;
        }

        return "";
    }

    public String getFlat() {
        return mFlat;
    }

    public boolean isRegionEnabled() {
        // all fields are always editable
        return true;
    }

    public boolean isCityEnabled() {
        // all fields are always editable
        return true;
    }

    public boolean isStreetEnabled() {
        // all fields are always editable
        return true;
    }

    public boolean isHouseEnabled() {
        // all fields are always editable
        return true;
    }

    public boolean isFlatEnabled() {
        // all fields are always editable
        return true;
    }

    public int getActiveField() {
        return mActiveField;
    }

    public int getAutocompleteField() {
        return mAutocompleteField;
    }

    /**
     * Returns a copy when a filter is set and the stored list itself otherwise, which may be null.
     * The copy keeps every element; no filtering happens here.
     */
    public List<IAddress> getAutocompletionData() {
        if(mAutocompetionData != null && mFilterString != null && mFilterString.length() > 0) {
            List<IAddress> ads = new ArrayList<>();

            for (IAddress ad : mAutocompetionData) {
                ads.add(ad);
            }

            return ads;
        }

        return mAutocompetionData;
    }

    public IAddressFetcher getCallback() {
        return mCallback;
    }

    /**
     * Null and empty ids both count as invalid.
     */
    private boolean hasValidId(String id) {
        return (id == null || id.length() == 0) ? false : true;
    }

    public boolean isRequestingCities() {
        return mRequestingCities;
    }

    public boolean isRequestingStreets() {
        return mRequestingStreets;
    }
}
