/*
 * Sends the cardLockSMS request carrying only the current access token, then takes the status code
 * and description from the first ET_STAT row. If the code signals an expired access token, it logs
 * in again and on success calls User.cardLockingSMS with the same callback to resend; otherwise it
 * logs out and passes AUTH_TOKEN_TIMED_OUT to the callback.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class CardLockingSMSAsyncTask extends BnRequestTask implements IRequestProcess {

    public CardLockingSMSAsyncTask(IUserCallback callback) {
        super(callback, "cardLockSMS", User.getInstance().getToken());
    }

    @Override
    public void prepareRequest(SoapObject soapObject) {
        soapObject.addProperty("IV_AUTHTOKEN", User.getInstance().getAccessToken());
    }

    @Override
    public int postExecute(SoapObject soapObject) {
        SoapObject stat = (SoapObject)soapObject.getProperty("ET_STAT");
        SoapObject endStat = (SoapObject)stat.getProperty(0);

        int statCode = Integer.valueOf(endStat.getPrimitivePropertyAsString("CODE").trim());

        if (statCode == ACCESS_TOKEN_TIMED_OUT_NEW) {
            User.getInstance().login((requestCode, code, msg) -> {
                if (code == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS) {
                    User.getInstance().cardLockingSMS(getCallback());
                }
                else {
                    User.getInstance().logOut();
                    getCallback().dataUpdated(requestCode, AUTH_TOKEN_TIMED_OUT, "User credentials changed!");
                }
            });
        }

        // This runs on every path, so the timeout code and its description are returned even when
        // a re-login was started.
        String descr = endStat.getPrimitivePropertyAsString("DESC").trim();

        setErrorDescription(descr);

        return statCode;
    }
}
