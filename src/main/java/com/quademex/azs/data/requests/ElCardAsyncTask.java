/*
 * Requests the user's ElCard data with the current access token and, on code 100, hands the whole
 * reply to ElCard.parseResponse. When the server reports ACCESS_TOKEN_TIMED_OUT_NEW, it logs the
 * user in again. If that login succeeds, it repeats the request through User.elCard with the same
 * callback; otherwise it logs the user out and reports AUTH_TOKEN_TIMED_OUT to that callback.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.ElCard;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class ElCardAsyncTask extends BnRequestTask implements IRequestProcess {

    public static int EL_CARD_SUCCESS = 100;

    public ElCardAsyncTask(IUserCallback callback) {
        super(callback, "getElCard", User.getInstance().getToken());
    }

    @Override
    public void prepareRequest(SoapObject request) {
        request.addProperty("IV_AUTHTOKEN", User.getInstance().getAccessToken());
    }

    @Override
    public int postExecute(SoapObject response) {
        int code = Integer.parseInt((response.getPrimitivePropertyAsString("EV_STAT").trim()));

        if (code == EL_CARD_SUCCESS) {
            ElCard.parseResponse(response);
        } else if (code == ACCESS_TOKEN_TIMED_OUT_NEW) {
            User.getInstance().login(((requestCode, resultCode, message) -> {
                if (resultCode == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS) {
                    User.getInstance().elCard(getCallback());
                } else {
                    User.getInstance().logOut();
                    getCallback().dataUpdated(requestCode, AUTH_TOKEN_TIMED_OUT, "User credentials changed!");
                }
            }));
        }

        // The description is read for every code, including the timeout case, where the relogin
        // has only been started and has not finished.
        this.setErrorDescription(response.getPrimitivePropertyAsString("EV_STAT_DESC").trim());

        return code;
    }

}
