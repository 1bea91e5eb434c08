/*
 * Holds the app's single customer profile as a Sugar ORM record, together with the validation
 * patterns and coded constants its fields use. getInstance lazily loads the first stored row, or
 * creates a new one, and keeps it in a static field. parseResponse fills that shared instance from
 * a SOAP response and saves it. Address parts are stored as JSON strings, fuel as an internal
 * code, the phone number without its country prefix and the birthdate as a formatted string.
 * Request methods each start a task with the caller's callback, while logOut and invalidateToken
 * clear the profile and persist the cleared state.
 */
package com.quademex.azs.data;

import android.text.TextUtils;

import com.quademex.azs.data.address.City;
import com.quademex.azs.data.address.House;
import com.quademex.azs.data.address.Street;
import com.quademex.azs.data.requests.CardLockingAsyncTask;
import com.quademex.azs.data.requests.CardLockingSMSAsyncTask;
import com.quademex.azs.data.requests.CardUnblockingAsyncTask;
import com.quademex.azs.data.requests.CardUnblockingSMSAsyncTask;
import com.quademex.azs.data.requests.ChangePasswordAsyncTask;
import com.quademex.azs.data.requests.ElCardAsyncTask;
import com.quademex.azs.data.requests.ExprSoonAsyncTask;
import com.quademex.azs.data.requests.FetchBalanceAsyncTask;
import com.quademex.azs.data.requests.FetchDataAsyncTask;
import com.quademex.azs.data.requests.FetchOnePromotionAsyncTask;
import com.quademex.azs.data.requests.FetchOrderHistoryAsyncTask;
import com.quademex.azs.data.requests.FetchOrderHistoryDetailAsyncTask;
import com.quademex.azs.data.requests.FetchPromotionsAsyncTask;
import com.quademex.azs.data.requests.LoginAsyncTask;
import com.quademex.azs.data.requests.LoginSMSAsyncTask;
import com.quademex.azs.data.requests.PromotionAknowledgedAsyncTask;
import com.quademex.azs.data.requests.RegisterAsyncTask;
import com.quademex.azs.data.requests.ResendVerifyEmailCodeAsyncTask;
import com.quademex.azs.data.requests.RestorePasswordAsyncTask;
import com.quademex.azs.data.requests.SMSConfirmAsyncTask;
import com.quademex.azs.data.requests.UpdateUserDataAsyncTask;
import com.quademex.azs.data.requests.VerifyEmailAsyncTask;
import com.quademex.azs.lib.formatters.date_formatter.BnDateFormatter;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class User extends SugarRecord {
    public static final String NOTIFICATION_USER_LOGOUT        = "kNotificationUserLogout";
    public static final int    GENDER_FEMALE                   = 1;
    public static final int    GENDER_MALE                     = 2;
    public static final int    GENDER_NONE                     = 0;
    public static final int    MARRIAGE_STATUS_NONE            = 0;
    public static final int    MARRIAGE_STATUS_SINGLE          = 1;
    public static final int    MARRIAGE_STATUS_MARRIED         = 2;
    public static final int    CHILDREN_YES                    = 1;
    public static final int    CHILDREN_NO                     = 0;
    public static final int    COMPETITOR_MEMBER_YES           = 1;
    public static final int    COMPETITOR_MEMBER_NO            = 0;
    public static final int    QUADEMEX_EX_YES                 = 1;
    public static final int    QUADEMEX_EX_NO                  = 0;
    /**
     * The "none" values for these tri-state fields are -1, so they differ from the 0 used for NO;
     * gender and marriage status use 0 for none instead.
     */
    public static final int    QUADEMEX_EX_NONE                = -1;
    public static final int    CHILDREN_NONE                   = -1;
    public static final int    COMPETITOR_MEMBER_NONE          = -1;
    /**
     * Accepts passwords of at least 8 characters that contain both an uppercase and a lowercase
     * letter, plus a digit or a non-word character; the negative lookahead also rejects input
     * whose first character is a dot or a newline.
     */
    public static final String REGEX_PASS                      = "(?=^.{8,}$)((?=.*\\d)|(?=.*\\W+))(?![.\\n])(?=.*[A-Z])(?=.*[a-z]).*$";
    /**
     * The local part allows letters, digits, underscore, hyphen and plus, in dot-separated
     * segments; after the @ come domain labels and a final label of at least two letters.
     */
    public static final String REGEX_EMAIL                     = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Matches ten digits grouped 3-3-2-2, with optional parentheses around the first group and an
     * optional '-', '.' or space between groups; for example "(912) 345-67-89" matches. There is
     * no country code, which fits how setPhoneNumber stores numbers.
     */
    public static final String REGEX_PHONE                      = "^\\(?(\\d{3})\\)?[-. ]?(\\d{3})[-. ]?(\\d{2})[-. ]?(\\d{2})$";

    /**
     * Anchored only at the start, so with Java's full-match methods such as String.matches it
     * accepts exactly four digits.
     */
    public static final String REGEX_SMS4                      = "^\\d{4}";

    /**
     * Cached profile returned by getInstance; once set, it stays the same object for the life of
     * the process, and logOut clears it in place instead of replacing it.
     */
    private static User        mInstance;

    /**
     * Fields that start as "" are returned to "" by logOut, and those with no initializer go back
     * to null, so callers must handle both empty and null.
     */
    private String mLogin,
            mPassword,
            mNewPassword = "",
            mAccessToken,
            mAuthToken = "",
            mFirstname, mMiddlename = "",
            mLastname, mBirthdate, mEmail, mCnum = "",
            mZipCode, mRegion,
            mTown, mStreet,
            mPhoneNumber,
            mHouse, mFlat, mStatusCard = "",
            mBalanceDesc = "",
            mPartnerCardFirst = "",
            mPartnerCardSecond = "",
            mPartnerCardThird = "",
            mFuel = "";
    private int                  mGender;
    private    float mBalance;
    /**
     * Tri-state profile answers start as their NONE constant until a server response or the user
     * sets them.
     */
    private    int   mMarriedStatus = MARRIAGE_STATUS_NONE,
            mCompetitorMember = COMPETITOR_MEMBER_NONE,
            mQuademexExMember = QUADEMEX_EX_NONE,
            mChild = CHILDREN_NONE;
    /**
     * mVerified starts true and logOut resets it to true; only parseResponse sets it from the
     * response type.
     */
    private boolean mAgreeOffer = false, mAgreePersonalData = false, mAgreeEMail = false, mVerified = true;
    private boolean mShCode = false;
    /**
     * A token kept apart from the access and auth tokens; getToken falls back to the Cache entry
     * under "token" when this is null.
     */
    private String mToken;
    @Ignore
    private String mRrnCode = "";
    @Ignore
    private String mCvcCode = "";
    @Ignore
    private String mSmsCode = "";

    /**
     * On the first call it takes the first User row from the database if one exists; otherwise it
     * creates a new, unsaved User. Later calls return the cached object without querying again.
     */
    public static User getInstance() {
        if (mInstance == null) {
            List<User> users = User.listAll(User.class);
            if (users.size() > 0) {
                mInstance = users.get(0);
            } else {
                mInstance = new User();
            }
        }
        return mInstance;
    }

    public void setRegionId(String regionId) { mRegion = regionId; }

    public String getRegionId() { return mRegion; }

    /**
     * Returns null for a null or empty id; otherwise it looks the region up by the stored string
     * id.
     */
    public Region getRegion() {
        if (mRegion != null && mRegion.length() > 0) {
            return Region.findById(mRegion);
        }
        return null;
    }

    /**
     * Stores the region id as a string padded to at least two digits, so id 5 becomes "05" while
     * 12 stays "12". A null region fails here.
     */
    public void setRegion(Region region) {
        mRegion = Long.toString(region.getId_());
        if (mRegion.length() == 1) {
            mRegion = "0" + mRegion;
        }
    }

    public void setBalance(float balance) {
        this.mBalance = balance;
    }

    public float getBalance() {
        return mBalance;
    }

    public boolean isVerified() {
        return mVerified;
    }

    public void setVerified(boolean verified) {
        this.mVerified = verified;
    }

    public void setFirstname(String firstname) {
        this.mFirstname = firstname;
    }

    public String getFirstname() {
        return mFirstname;
    }

    /**
     * Converts a display name into the internal code that gets stored, building a fresh map on
     * each call. For example "АИ-95" becomes "P95". A name that is not in the map, including null,
     * stores "" rather than null.
     */
    public void setFuel(String fuelName) {
        mFuel = new HashMap<String, String>() {{
            put("АИ-92", "P92");
            put("ATUM-92", "ATUM92");
            put("АИ-95", "P95");
            put("АИ-95 \"Евро 6\"", "P95E");
            put("ATUM-95", "ATUM95");
            put("ATUM-95 \"Евро-6\"", "ATUM95E");
            put("АИ-98", "P98");
            put("АИ-100", "P100");
            put("ДТ", "DTZLA");
            put("Газ", "GAS");
        }}.get(fuelName);
        if (mFuel == null) mFuel = "";
    }

    /**
     * Reverse of setFuel: maps the stored code back to its display name. For example "DTZLA" gives
     * "ДТ". An empty or unknown code returns "".
     */
    public String getFuel() {
        String toreturn = new HashMap<String, String>() {{
            put("P92", "АИ-92");
            put("ATUM92", "ATUM-92");
            put("P95", "АИ-95");
            put("P95E", "АИ-95 \"Евро 6\"");
            put("ATUM95", "ATUM-95");
            put("ATUM95E", "ATUM-95 \"Евро-6\"");
            put("P98", "АИ-98");
            put("P100", "АИ-100");
            put("DTZLA", "ДТ");
            put("GAS", "Газ");
        }}.get(mFuel);
        return toreturn != null ? toreturn : "";
    }

    /**
     * The raw code, as set by parseResponse from the PTYPE property; it is not checked against the
     * known codes.
     */
    public String getInternalFuel() {
        return mFuel;
    }

    public void setInternalFuel(String fuelCode) {
        mFuel = fuelCode;
    }

    public String getMiddlename() {
        return mMiddlename;
    }

    public void setMiddlename(String middlename) {
        this.mMiddlename = middlename;
    }

    public String getLastname() {
        return mLastname;
    }

    public void setLastname(String lastname) {
        this.mLastname = lastname;
    }

    /**
     * The stored string is parsed through BnDateFormatter; null and the all-zero string "00000000"
     * both mean no birthdate and give null.
     */
    public Calendar getBirthdate() {
        if (mBirthdate != null && !mBirthdate.equals("00000000")) {
            return BnDateFormatter.calendarFromSapFormattedDateString(mBirthdate);
        }
        return null;
    }

    public String getBirthdateInternal() {
        return mBirthdate;
    }

    public void setBirthdate(Calendar birthdate) {
        this.mBirthdate = BnDateFormatter.sapFormattedDateString(birthdate);
    }

    /**
     * Stores the string exactly as given, for example from a server response, so it must already
     * be in the formatter's format for getBirthdate to parse it.
     */
    public void setBirthdate(String birthdate) {
        this.mBirthdate = birthdate;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    /**
     * Same value as getCnum.
     */
    public String getCardNumber(){
        return mCnum;
    }

    public String getCnum() {
        return mCnum;
    }

    public void setCnum(String cardNumber) {
        this.mCnum = cardNumber;
    }

    public String getZipCode() {
        return mZipCode;
    }

    public void setZipCode(String zipCode) {
        this.mZipCode = zipCode;
    }

    /**
     * Returns the parsed city even when it has no id, unlike getTown.
     */
    public City getLegacyTown() {
        return getDirtyTown();
    }

    /**
     * Returns only a city whose id is non-empty; a city saved with a name but no id, for example
     * from a response with TOWN but no TOWNID, gives null here.
     */
    public City getTown() {
        City city = getDirtyTown();
        if (city != null && !TextUtils.isEmpty(city.getId()))
            return city;
        return null;
    }

    /**
     * mTown holds the JSON written by setTown; an empty or null string gives null.
     */
    private City getDirtyTown() {
        if(!TextUtils.isEmpty(mTown))
            return City.fromJSON(mTown);
        return null;
    }

    /**
     * A null city fails here, so callers clear the town through logOut rather than by passing
     * null.
     */
    public void setTown(City city) {
        this.mTown = city.toJSON();
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * Puts the "+7" prefix back onto the ten digits stored by setPhoneNumber, for example
     * "9123456789" gives "+79123456789"; null stays null.
     */
    public String getFullPhoneNumber() {
        return mPhoneNumber != null ? "+7" + mPhoneNumber : mPhoneNumber;
    }

    /**
     * Normalizes the number to bare digits without a country code. A leading '+' is taken to start
     * a two-character prefix and both characters are dropped; then parentheses, hyphens, plus
     * signs and spaces are removed. For example "+7 (912) 345-67-89" becomes "9123456789". Null is
     * stored as null and a blank string as "".
     */
    public void setPhoneNumber(String phoneNumber) {
        if (phoneNumber != null) {
            phoneNumber = phoneNumber.trim();
            if (phoneNumber.length() > 0) {
                char lead = phoneNumber.charAt(0);
                if (lead == '+') {
                    phoneNumber = phoneNumber.substring(2);
                }
                phoneNumber = phoneNumber.replaceAll("[\\(\\)\\-\\+ ]", "");
            }
        }
        this.mPhoneNumber = phoneNumber;
    }

    public Street getLegacyStreet() {
        return getDirtyStreet();
    }

    /**
     * Like getTown, returns only a street with a non-empty id, while getLegacyStreet returns any
     * parsed street.
     */
    public Street getStreet() {
        Street street = getDirtyStreet();
        if (street != null && !TextUtils.isEmpty(street.getId()))
            return street;
        return null;
    }

    private Street getDirtyStreet() {
        if(!TextUtils.isEmpty(mStreet))
            return Street.fromJSON(mStreet);
        return null;
    }

    public void setStreet(Street street) {
        this.mStreet = street.toJSON();
    }

    /**
     * Unlike town and street, the house is returned without any id check.
     */
    public House getHouse() {
        if(!TextUtils.isEmpty(mHouse))
            return House.fromJSON(mHouse);
        return null;
    }

    public void setHouse(House house) {
        this.mHouse = house.toJSON();
    }

    public String getFlat() {
        return mFlat;
    }

    public void setFlat(String flat) {
        this.mFlat = flat;
    }

    public void setStatusCard(String statusCard) {mStatusCard = statusCard;}

    public String getStatusCard() {return mStatusCard;}

    public String getCvcCode() {return mCvcCode;}

    public void setCvcCode(String cvcCode) {mCvcCode = cvcCode;}

    public void setRrnCode(String rrnCode) {mRrnCode = rrnCode;}

    public String getRrnCode() {return mRrnCode;}

    public void setBalanceDesc(String balanceDesc) {mBalanceDesc = balanceDesc;}

    public String getBalanceDesc() {return mBalanceDesc;}

    /**
     * True when the response's SHCODE field was "X"; logOut does not reset it.
     */
    public boolean getShCode() {return mShCode;}

    public void setShCode(boolean isShCode) {mShCode = isShCode;}

    /**
     * parseResponse fills this from the PCNUM3 property, and the card blocking and unblocking
     * calls take their SMS code as a separate argument.
     */
    public String getSmsCode() {return mSmsCode;}

    public void setSmsCode(String smsCode) {mSmsCode = smsCode;}

    public int getChild() {
        return mChild;
    }

    public void setChild(int child) {
        this.mChild = child;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        this.mGender = gender;
    }

    public int getMarriedStatus() {
        return mMarriedStatus;
    }

    public void setMarriedStatus(int marriedStatus) {
        this.mMarriedStatus = marriedStatus;
    }

    public int getCompetitorMember() {
        return mCompetitorMember;
    }

    public void setCompetitorMember(int competitorMember) {
        this.mCompetitorMember = competitorMember;
    }

    public int getQuademexExMember() {

        return mQuademexExMember;
    }

    public void setQuademexExMember(int quademexExMember) {
        this.mQuademexExMember = quademexExMember;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        this.mLogin = login;
    }

    public void setAccessToken(String token) {
        this.mAccessToken = token;
    }

    public void setAuthToken(String token) {
        this.mAuthToken = token;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setNewPassword(String password) {
        this.mNewPassword = password;
    }

    public String getNewPassword() { return mNewPassword; }

    public void setAgreeEmail(boolean agree) {
        this.mAgreeEMail = agree;
    }

    public boolean getAgreeEmail() {
        return this.mAgreeEMail;
    }

    public void setAgreeOffer(boolean agree) {
        this.mAgreeOffer = agree;
    }

    public boolean getAgreeOffer() {
        return mAgreeOffer;
    }

    public void setAgreePersonalData(boolean agree) {
        this.mAgreePersonalData = agree;
    }

    public boolean getAgreePersonalData() {
        return this.mAgreePersonalData;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    /**
     * Lazily loads the token from the Cache entry "token" and keeps it in the field; it stays null
     * if there is no entry.
     */
    public String getToken() {
        if (mToken == null) {
            Cache cache = Cache.getCacheForKey("token");
            if (cache != null) {
                mToken = cache.getValue();
            }
        }
        return mToken;
    }

    /**
     * Deletes every Cache entry whose key equals "token" ignoring case, then clears the field and
     * logs out. A NullPointerException anywhere in these steps is swallowed, and the steps after
     * it, including logOut, do not run.
     */
    public void invalidateToken() {
        try {
            List<Cache> tokens = Cache.listAll(Cache.class);
            for (Cache token: tokens) {
                if (token.getKey().compareToIgnoreCase("token") == 0) {
                    token.delete();
                }
            }
            mToken = null;
            this.logOut();
        } catch (NullPointerException ex) { }
    }

    /**
     * Formatted last, first, middle name with single spaces; an empty middle name leaves a
     * trailing space. It returns null unless both first and last name are set.
     */
    public String getFullName() {
        if (mFirstname != null && mLastname != null) {
            return mLastname + " " + mFirstname + " " + mMiddlename;
        } else {
            return null;
        }
    }

    /**
     * Logged-in state depends only on the access token, so logOut's clearing of it is what ends
     * the session.
     */
    public boolean loggedIn() {
        return this.getAccessToken() != null;
    }

    /**
     * Resets the profile in place and saves it, so the stored row stays but holds the empty
     * profile that getInstance will load later. The region override in Cache is cleared as well,
     * matching parseResponse, which writes it.
     */
    public void logOut() {
        mLogin = null;
        mPassword = null;
        mNewPassword = "";
        mAccessToken = null;
        mAuthToken = null;
        mFirstname = null;
        mMiddlename = "";
        mLastname = null;
        mBirthdate = null;
        mEmail = null;
        mCnum = "";
        mZipCode = null;
        mRegion = null;
        mTown = null;
        mStreet = null;
        mPhoneNumber = null;
        mHouse = null;
        mFlat = null;
        mStatusCard = "";
        mCvcCode = "";
        mBalanceDesc = "";
        mRrnCode = "";
        mSmsCode = "";
        mPartnerCardFirst = "";
        mPartnerCardSecond = "";
        mPartnerCardThird = "";
        mFuel = "";
        mGender = GENDER_NONE;
        mBalance = 0.f;
        mMarriedStatus = MARRIAGE_STATUS_NONE;
        mVerified = true;
        mChild = CHILDREN_NONE;
        mCompetitorMember = COMPETITOR_MEMBER_NONE;
        mQuademexExMember = QUADEMEX_EX_NONE;
        mAgreeEMail = false;
        mAgreePersonalData = false;
        mAgreeOffer = false;
        // Persists the cleared fields; without it, the old profile would reload from the database
        // on the next launch.
        save();
        Cache.updateOrCreate("custom_region", "");
    }

    /**
     * Writes every field it reads into the shared instance, then saves once at the end. Fields
     * read with getPrimitivePropertyAsString are set directly, while region, town, street and
     * house use the safe accessor and are changed only when the result is non-empty, otherwise
     * keeping their earlier values.
     */
    public static void parseResponse(SoapObject response, int responseType) {
        User user = getInstance();
        // Only the response type FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS marks the user as
        // verified; any other type sets it to false.
        user.setVerified(responseType == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS);

        user.setAgreeEmail(response.getPrimitivePropertyAsString("AEMAIL").trim().equals("Y"));
        user.setAgreePersonalData(response.getPrimitivePropertyAsString("APDATA").trim().equals("Y"));
        // A single COMPLOY flag drives both membership fields; any value other than "Y" or "N"
        // leaves both unchanged.
        String comploy = response.getPrimitivePropertyAsString("COMPLOY").trim();
        if (comploy.equals("Y")) {
            user.setCompetitorMember(COMPETITOR_MEMBER_YES);
            user.setQuademexExMember(QUADEMEX_EX_YES);
        } else if (comploy.equals("N")) {
            user.setCompetitorMember(COMPETITOR_MEMBER_NO);
            user.setQuademexExMember(QUADEMEX_EX_NO);
        }
        user.setBirthdate(response.getPrimitivePropertyAsString("BDATE"));
        user.setEmail(response.getPrimitivePropertyAsString("EMAIL"));
        user.setFirstname(response.getPrimitivePropertyAsString("FNAME"));
        user.setLastname(response.getPrimitivePropertyAsString("LNAME"));
        user.setMiddlename(response.getPrimitivePropertyAsString("MNAME"));
        String mstat = response.getPrimitivePropertyAsString("MSTAT").trim();
        // MSTAT is parsed as an integer, for example "2" gives MARRIAGE_STATUS_MARRIED, and a
        // blank value gives MARRIAGE_STATUS_NONE.
        user.setMarriedStatus(mstat.length() > 0 ? Integer.valueOf(mstat) : MARRIAGE_STATUS_NONE);
        String child = response.getPrimitivePropertyAsString("CHILD").trim();
        if (child.equals("Y")) {
            user.setChild(CHILDREN_YES);
        } else if (child.equals("N")) {
            user.setChild(CHILDREN_NO);
        }
        // Goes through setPhoneNumber, so the server number is normalized the same way as user
        // input.
        user.setPhoneNumber(response.getPrimitivePropertyAsString("MTEL"));
        String cstate = "";
        // Each known status code maps to a fixed Russian label, and an unknown code leaves an
        // empty label. Both E0004 and E0010 read as blocked, but only E0010 also carries the
        // hotline instruction.
        switch (response.getPrimitivePropertyAsString("CSTAT")) {
            case "E0004":
                cstate = "заблокирована";
                break;
            case "E0008":
                cstate = "активна";
                break;
            case "E0009":
                cstate = "регистрация не завершена";
                break;
            case "E0010":
                cstate = "заблокирована\n\nДля разблокировки карты необходимо оставить заявку по телефону Горячей линии 8-800-000-00-00";
                break;
        }
        user.setStatusCard(cstate);
        user.setBalanceDesc(response.getPrimitivePropertyAsString("LBAL_DESC").trim());
        user.setSmsCode(response.getPrimitivePropertyAsString("PCNUM3"));
        user.setZipCode(response.getPrimitivePropertyAsString("POST"));

        // PTYPE is a nested object; only its first property is used as the fuel code, and an empty
        // object keeps the previous fuel.
        SoapObject fuelProperty = (SoapObject)response.getProperty("PTYPE");
        if (fuelProperty.getPropertyCount() > 0) {
            user.setInternalFuel(fuelProperty.getPropertyAsString(0));
        }
        user.setFlat(response.getPrimitivePropertyAsString("FLAT"));
        // A missing or non-numeric GENDER falls back to GENDER_NONE instead of aborting the whole
        // parse.
        try {
            user.setGender(Integer.valueOf(response.getPrimitivePropertyAsString("GENDER").trim()));
        } catch (Exception ex) {
            user.setGender(GENDER_NONE);
        }
        String[] regionKeys = { "REGIONID" };
        String regionId = response.getPrimitivePropertySafelyAsString(regionKeys[0]);
        if (regionId.length() > 0) {
            user.setRegionId(regionId);
            // The region is also kept in the Cache entry "custom_region", which logOut resets to
            // "".
            Cache.updateOrCreate("custom_region", regionId);
        }

        String[] townKeys = { "TOWN", "TOWNID" }; // name, id

        String town = response.getPrimitivePropertySafelyAsString(townKeys[0]);
        String townId = response.getPrimitivePropertySafelyAsString(townKeys[1]);
        // A town with a name but an empty TOWNID is still stored, but getTown will not return it;
        // only getLegacyTown will.
        if (town.length() > 0) {
            City city = new City();
            city.setName(town);
            city.setId(townId);
            user.setTown(city);
        }

        String[] streetKeys = { "STREET", "STREETID" }; // name, id

        String street = response.getPrimitivePropertySafelyAsString(streetKeys[0]);
        String streetId = response.getPrimitivePropertySafelyAsString(streetKeys[1]);
        if (street.length() > 0) {
            Street streetObj = new Street();
            streetObj.setName(street);
            streetObj.setId(streetId);
            user.setStreet(streetObj);
        }

        String[] houseKeys = { "HOUSE", "BUILD", "HOUSE2" }; // house, block, building

        String house = response.getPrimitivePropertySafelyAsString(houseKeys[0]);
        String block = response.getPrimitivePropertySafelyAsString(houseKeys[1]);
        String building = response.getPrimitivePropertySafelyAsString(houseKeys[2]);

        // A house is stored only when its number is present; block and building are added only
        // when non-empty.
        if (house.length() > 0) {
            House houseObj = new House();
            houseObj.setHouse(house);
            if (block.length() > 0)
                houseObj.setBlock(block);
            if (building.length() > 0)
                houseObj.setBuilding(building);
            user.setHouse(houseObj);
        }
        // FLAT is read a second time with the safe accessor, and this later value is the one that
        // gets saved.
        user.setFlat(response.getPrimitivePropertySafelyAsString("FLAT"));
        user.setCnum(response.getPrimitivePropertyAsString("CNUM"));
        user.setShCode(response.getPrimitivePropertyAsString("SHCODE").trim().equals("X"));
        // Balance is parsed as a float, for example "123.45"; a blank LBAL keeps the previous
        // balance.
        String lbal = response.getPrimitivePropertyAsString("LBAL").trim();
        if (lbal.length() > 0) {
            user.setBalance(Float.valueOf(lbal));
        }

        user.save();
    }

    /**
     * The request methods below each build a new task, pass it the callback and any arguments, and
     * start it with execute(); the outcome reaches the caller only through what the task does with
     * that callback.
     */
    public void login(IUserCallback callback, String pinCode) {
        LoginAsyncTask task = new LoginAsyncTask(callback, pinCode);
        task.execute();
    }

    /**
     * Same as the PIN variant, but passes "" as the PIN code.
     */
    public void login(IUserCallback callback) {
        LoginAsyncTask task = new LoginAsyncTask(callback, "");
        task.execute();
    }

    public void smsLogin(IUserCallback callback) {
        LoginSMSAsyncTask task = new LoginSMSAsyncTask(callback);
        task.execute();
    }

    public void fetchData(IUserCallback callback) {
        FetchDataAsyncTask task = new FetchDataAsyncTask(callback);
        task.execute();
    }

    public void register(IUserCallback callback) {
        RegisterAsyncTask task = new RegisterAsyncTask(callback);
        task.execute();
    }

    public void smsConfirm(IUserCallback callback) {
        SMSConfirmAsyncTask task = new SMSConfirmAsyncTask(callback);
        task.execute();
    }

    public void verifyEmail(IUserCallback callback, String code) {
        VerifyEmailAsyncTask task = new VerifyEmailAsyncTask(callback, code);
        task.execute();
    }

    public void requestEmailVerifyCode(IUserCallback callback) {
        ResendVerifyEmailCodeAsyncTask task = new ResendVerifyEmailCodeAsyncTask(callback);
        task.execute();
    }

    public void restorePassword(IUserCallback callback) {
        RestorePasswordAsyncTask task = new RestorePasswordAsyncTask(callback);
        task.execute();
    }

    public void changePassword(IUserCallback callback, String newPassword, String oldPassword) {
        ChangePasswordAsyncTask task = new ChangePasswordAsyncTask(callback, newPassword, oldPassword);
        task.execute();
    }

    public void fetchOrderHistory(IUserCallback callback, Calendar from, Calendar to) {
        FetchOrderHistoryAsyncTask task = new FetchOrderHistoryAsyncTask(callback, from, to);
        task.execute();
    }

    public void fetchOrderHistoryDetail(IUserCallback callback, String detailKey) {
        FetchOrderHistoryDetailAsyncTask task = new FetchOrderHistoryDetailAsyncTask(callback, detailKey);
        task.execute();
    }

    public void fetchPromotions(IUserCallback callback) {
        FetchPromotionsAsyncTask task = new FetchPromotionsAsyncTask(callback);
        task.execute();
    }

    public void fetchOnePromotion(IUserCallback callback, String id) {
        FetchOnePromotionAsyncTask task = new FetchOnePromotionAsyncTask(callback, id);
        task.execute();
    }

    public void fetchBalance(IUserCallback callback) {
        FetchBalanceAsyncTask task = new FetchBalanceAsyncTask(callback);
        task.execute();
    }

    public void update(IUserCallback callback) {
        UpdateUserDataAsyncTask task = new UpdateUserDataAsyncTask(callback);
        task.execute();
    }

    /**
     * Without an access token nothing is started and the callback is never handed to a task, so
     * callers get no reply in that case.
     */
    public void aknowledgePromotion(IUserCallback callback, Promotion promotion) {
        if (this.getAccessToken() != null) {
            PromotionAknowledgedAsyncTask task = new PromotionAknowledgedAsyncTask(callback, promotion);
            task.execute();
        }
    }

    public void cardLockingSMS(IUserCallback callback) {
        CardLockingSMSAsyncTask task = new CardLockingSMSAsyncTask(callback);
        task.execute();
    }

    /**
     * The SMS code is passed in directly rather than read from mSmsCode.
     */
    public void cardLocking(IUserCallback callback, String smsCode) {
        CardLockingAsyncTask task = new CardLockingAsyncTask(callback, smsCode);
        task.execute();
    }

    public void cardUnblockingSMS(IUserCallback callback) {
        CardUnblockingSMSAsyncTask task = new CardUnblockingSMSAsyncTask(callback);
        task.execute();
    }

    public void cardUnblocking(IUserCallback callback, String smsCode) {
        CardUnblockingAsyncTask task = new CardUnblockingAsyncTask(callback, smsCode);
        task.execute();
    }

    public void elCard(IUserCallback callback) {
        ElCardAsyncTask task = new ElCardAsyncTask(callback);
        task.execute();
    }

    public void exprSoon(IUserCallback callback) {
        ExprSoonAsyncTask task = new ExprSoonAsyncTask(callback);
        task.execute();
    }
}
