/*
 * Requests ExprSoon data with the access token and passes a code-100 reply to
 * ExprSoon.parseResponse. On code 102 it logs the user in again. On success it reissues the
 * request through User.exprSoon with the same callback; on failure it logs out and reports 102 to
 * that callback. The status description is stored for every code.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.ExprSoon;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class ExprSoonAsyncTask extends BnRequestTask implements IRequestProcess {

    public static int EXPR_SOON_SUCCESS = 100;
    /**
     * The timeout status is fixed here as 102, and the same value is reported to the callback when
     * the relogin fails.
     */
    public static int EXPR_SOON_AUTH_TOKEN_TIMED_OUT = 102;

    public ExprSoonAsyncTask(IUserCallback callback) {
        super(callback, "getExprSoon", User.getInstance().getToken());
    }

    @Override
    public void prepareRequest(SoapObject request) {
        request.addProperty("IV_AUTHTOKEN", User.getInstance().getAccessToken());
    }

    @Override
    public int postExecute(SoapObject response) {
        int code = Integer.parseInt((response.getPrimitivePropertyAsString("EV_STAT").trim()));

        if (code == EXPR_SOON_SUCCESS) {
            ExprSoon.parseResponse(response);
        }

        if (code == EXPR_SOON_AUTH_TOKEN_TIMED_OUT) {
            User.getInstance().login(((requestCode, resultCode, message) -> {
                if (resultCode == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS) {
                    User.getInstance().exprSoon(getCallback());
                } else {
                    User.getInstance().logOut();
                    getCallback().dataUpdated(requestCode, EXPR_SOON_AUTH_TOKEN_TIMED_OUT, "User credentials changed!");
                }
            }));
        }

        this.setErrorDescription(response.getPrimitivePropertyAsString("EV_STAT_DESC").trim());

        return code;
    }

}
