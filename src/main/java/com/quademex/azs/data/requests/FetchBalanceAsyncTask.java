/*
 * Loads the user's current balance, sending only the access token. A reply with code 100 or 130
 * writes LBAL and LBAL_DESC into the User singleton and saves it. ACCESS_TOKEN_TIMED_OUT triggers
 * a login and, on success, a full User.fetchData with the same callback rather than a balance
 * refresh alone.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class FetchBalanceAsyncTask extends BnRequestTask implements IRequestProcess {

    public static final int FETCH_BALANCE_SUCCESS = 100;
    /**
     * Handled exactly like 100: the balance is still stored.
     */
    public static final int FETCH_BALANCE_SUCCESS_UNVERIFIED = 130;

    public FetchBalanceAsyncTask(IUserCallback caller) {
        super(caller, "getActualBalance", User.getInstance().getToken());
    }

    @Override
    public void prepareRequest(SoapObject request) {
        request.addProperty("ATOKEN", User.getInstance().getAccessToken());
    }

    @Override
    public int postExecute(SoapObject response) {

        SoapObject entity = (SoapObject) ((SoapObject) response.getProperty("STAT")).getProperty(0);
        int code = Integer.parseInt(entity.getPrimitivePropertyAsString("CODE").trim());

        if (code == ACCESS_TOKEN_TIMED_OUT) {
            User.getInstance().login(((requestCode, resultCode, message) -> {
                if (resultCode == FETCH_BALANCE_SUCCESS) {
                    User.getInstance().fetchData(getCallback());
                } else {
                    User.getInstance().logOut();
                    getCallback().dataUpdated(requestCode, AUTH_TOKEN_TIMED_OUT, "User credentials changed!");
                }
            }));
        }

        else if (code == FETCH_BALANCE_SUCCESS || code == FETCH_BALANCE_SUCCESS_UNVERIFIED) {

            // The safe getter returns an empty string instead of failing when LBAL is absent. In
            // that case the old balance is kept, but the description is always overwritten: LBAL
            // "" with LBAL_DESC "x" keeps the previous number and sets the text to "x".
            String lbal = response.getPrimitivePropertySafelyAsString("LBAL");
            String lbal_desc = response.getPrimitivePropertyAsString("LBAL_DESC").trim();

            User user = User.getInstance();

            if (lbal.length() > 0) {
                user.setBalance(Float.parseFloat(lbal));
            }
            user.setBalanceDesc(lbal_desc);

            user.save();
        }

        return code;
    }
}
