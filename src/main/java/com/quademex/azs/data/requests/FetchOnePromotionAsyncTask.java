/*
 * Fetches a single promotion for one company ID and caches its image link and text. The request
 * sends no access token, only IV_COMPANY, and there is no relogin branch: any code other than 100
 * is simply returned.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.Cache;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class FetchOnePromotionAsyncTask extends BnRequestTask implements IRequestProcess {

    public static final int FETCH_ONE_PROMOTION_SUCCESS = 100;

    private String mCompanyID;

    public FetchOnePromotionAsyncTask(IUserCallback caller, String companyID) {
        super(caller, "getPromoDataONE", User.getInstance().getToken());

        this.mCompanyID = companyID;
    }

    @Override
    public void prepareRequest(SoapObject request) {
        request.addProperty("IV_COMPANY", mCompanyID);
    }

    @Override
    public int postExecute(SoapObject response) {

        SoapObject entity = (SoapObject) ((SoapObject) response.getProperty("ET_STAT")).getProperty(0);
        int code = Integer.parseInt(entity.getPrimitivePropertyAsString("CODE").trim());

        if (code == FETCH_ONE_PROMOTION_SUCCESS){
            // Only the first row of ET_PROMO_TAB is used. Its IMGLINK and LTEXT values go through
            // Cache.updateOrCreate under the fixed keys promotion_image and promotion_text,
            // trimmed first.
            SoapObject promotionTable = (SoapObject) response.getProperty("ET_PROMO_TAB");
            SoapObject promotion = (SoapObject) promotionTable.getProperty(0);

            Cache.updateOrCreate("promotion_image", promotion.getPrimitivePropertyAsString("IMGLINK").trim());
            Cache.updateOrCreate("promotion_text", promotion.getPrimitivePropertyAsString("LTEXT").trim());
        }

        return code;
    }
}
