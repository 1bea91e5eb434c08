/*
 * Loads the client's profile data with the access token. Codes 100 and 130 pass the reply,
 * together with the code itself, to User.parseResponse. On ACCESS_TOKEN_TIMED_OUT it logs in and,
 * when login returns USER_DATA_LOAD_SUCCESS, calls User.fetchData again with the original
 * callback; otherwise it logs out and reports AUTH_TOKEN_TIMED_OUT.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class FetchDataAsyncTask extends BnRequestTask implements IRequestProcess {

    /**
     * The other tasks in this package compare login results against this value.
     */
    public static final int USER_DATA_LOAD_SUCCESS = 100;
    public static final int USER_DATA_LOAD_SUCCESS_NOT_VERIFIED = 130;

    public FetchDataAsyncTask(IUserCallback caller) {
        super(caller, "readClientData", User.getInstance().getToken());
    }

    @Override
    public void prepareRequest(SoapObject request) {
        request.addProperty("ATOKEN", User.getInstance().getAccessToken());
    }

    @Override
    public int postExecute(SoapObject response) {

        SoapObject entity = (SoapObject) ((SoapObject) response.getProperty("STAT")).getProperty(0);
        int code = Integer.valueOf(entity.getPrimitivePropertyAsString("CODE").trim());

        if (code == ACCESS_TOKEN_TIMED_OUT) {
            User.getInstance().login(new IUserCallback() {
                @Override
                public void dataUpdated(int requestCode, int resultCode, String message) {
                    if (resultCode == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS) {
                        User.getInstance().fetchData(getCallback());
                    } else {
                        User.getInstance().logOut();
                        getCallback().dataUpdated(requestCode, AUTH_TOKEN_TIMED_OUT, "User credentials changed!");
                    }
                }
            });
        }

        else if (code == USER_DATA_LOAD_SUCCESS || code == USER_DATA_LOAD_SUCCESS_NOT_VERIFIED) {
            User.parseResponse(response, code);
        }

        return code;
    }
}
