/*
 * Fetches the numbers used by Calc with the access token and, on code 100, hands the reply to
 * Calc.updateNumbersFromServiceResponse. ACCESS_TOKEN_TIMED_OUT or the CNUM marker sends the user
 * through login. On success a fresh FetchCalcNumbersAsyncTask runs with the same callback; on
 * failure the user is logged out and ACCESS_TOKEN_TIMED_OUT is reported.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.Calc;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class FetchCalcNumbersAsyncTask extends BnRequestTask implements IRequestProcess {

    public static final int FETCH_CALC_NUMBERS_SUCCESS = 100;

    public FetchCalcNumbersAsyncTask(IUserCallback caller) {
        super(caller, "getBaseRate", User.getInstance().getToken());
    }

    @Override
    public void prepareRequest(SoapObject request) {
        request.addProperty("ATOKEN", User.getInstance().getAccessToken());
    }

    @Override
    public int postExecute(SoapObject response) {

        SoapObject entity = (SoapObject) ((SoapObject) response.getProperty("STAT")).getProperty(0);
        int code = Integer.valueOf(entity.getPrimitivePropertyAsString("CODE").trim());

        // "123556" в CNUM означает недействительный токен
        if (code == ACCESS_TOKEN_TIMED_OUT || response.getPrimitivePropertySafelyAsString("CNUM").equals("123556")) {
            User.getInstance().login(new IUserCallback() {
                @Override
                public void dataUpdated(int requestCode, int resultCode, String message) {
                    if (resultCode == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS) {
                        new FetchCalcNumbersAsyncTask(getCallback()).execute();
                    } else {
                        User.getInstance().logOut();
                        getCallback().dataUpdated(requestCode, ACCESS_TOKEN_TIMED_OUT, "User credentials changed!");
                    }
                }
            });
        }

        else if (code == FETCH_CALC_NUMBERS_SUCCESS) {
            Calc.updateNumbersFromServiceResponse(response);
        }

        return code;
    }
}
