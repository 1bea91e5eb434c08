/*
 * Sends the cardLock request with the current access token and the SMS code given at construction,
 * then reads the first ET_STAT row for its status code and description. When the status says the
 * access token timed out, it logs in again and, on success, asks User to repeat the lock with the
 * same callback and code; on failure it logs out and reports AUTH_TOKEN_TIMED_OUT to the callback.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class CardLockingAsyncTask extends BnRequestTask implements IRequestProcess {

    private final String mSMSCode;

    public CardLockingAsyncTask(IUserCallback callback, String smsCode) {
        super(callback, "cardLock", User.getInstance().getToken());
        mSMSCode = smsCode;
    }

    @Override
    public void prepareRequest(SoapObject soapObject) {
        soapObject.addProperty("IV_AUTHTOKEN", User.getInstance().getAccessToken());
        soapObject.addProperty("IV_CODE", mSMSCode);
    }

    @Override
    public int postExecute(SoapObject soapObject) {
        SoapObject stat = (SoapObject)soapObject.getProperty("ET_STAT");
        SoapObject endStat = (SoapObject)stat.getProperty(0);

        int statCode = Integer.valueOf(endStat.getPrimitivePropertyAsString("CODE").trim());

        if (statCode == ACCESS_TOKEN_TIMED_OUT_NEW) {
            User.getInstance().login((requestCode, code, msg) -> {
                if (code == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS) {
                    User.getInstance().cardLocking(getCallback(), mSMSCode);
                }
                else {
                    User.getInstance().logOut();
                    getCallback().dataUpdated(requestCode, AUTH_TOKEN_TIMED_OUT, "User credentials changed!");
                }
            });
        }

        // The description and code are recorded and returned on the timeout path too, independent
        // of how the re-login turns out.
        String descr = endStat.getPrimitivePropertyAsString("DESC").trim();

        setErrorDescription(descr);

        return statCode;
    }
}
