/*
 * Fetches the promotion list, sending the access token and the region stored in the cache under
 * custom_region. On code 100, PROMO_TAB goes to Promotion.parseResponse. On ACCESS_TOKEN_TIMED_OUT
 * the user logs in again; if that succeeds, User.fetchPromotions is called with the same callback,
 * otherwise the user is logged out and ACCESS_TOKEN_TIMED_OUT is reported.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.Cache;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.Promotion;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

public class FetchPromotionsAsyncTask extends BnRequestTask implements IRequestProcess {

    public static final int FETCH_PROMOTIONS_SUCCESS = 100;

    public FetchPromotionsAsyncTask(IUserCallback caller) {
        super(caller, "getPromoData", User.getInstance().getToken());
    }

    @Override
    public void prepareRequest(SoapObject request) {

        String token = User.getInstance().getAccessToken();

        String customRegion = null;
        // The cache entry is looked up twice, and requireNonNull throws NullPointerException if
        // the second lookup returns null.
        if (Cache.getCacheForKey("custom_region") != null) {
            customRegion = Objects.requireNonNull(Cache.getCacheForKey("custom_region")).getValue();
        }

        // Missing values are sent as empty strings rather than left out, so the request always
        // carries both fields. For example, with no token and no cached region it sends ATOKEN ""
        // and REGION "".
        if (token == null) token = "";
        if (customRegion == null) customRegion = "";

        request.addProperty("ATOKEN", token);
        request.addProperty("REGION", customRegion);
    }

    @Override
    public int postExecute(SoapObject response) {

        SoapObject entity = (SoapObject) ((SoapObject) response.getProperty("STAT")).getProperty(0);
        int code = Integer.parseInt(entity.getPrimitivePropertyAsString("CODE").trim());

        if (code == FETCH_PROMOTIONS_SUCCESS) {
            Promotion.parseResponse((SoapObject) response.getProperty("PROMO_TAB"));
        } else if (code == ACCESS_TOKEN_TIMED_OUT) {
            User.getInstance().login(new IUserCallback() {
                @Override
                public void dataUpdated(int requestCode, int resultCode, String message) {
                    if (resultCode == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS) {
                        User.getInstance().fetchPromotions(getCallback());
                    } else {
                        User.getInstance().logOut();
                        getCallback().dataUpdated(requestCode, ACCESS_TOKEN_TIMED_OUT, "User credentials changed!");
                    }
                }
            });
        }

        return code;
    }

}
