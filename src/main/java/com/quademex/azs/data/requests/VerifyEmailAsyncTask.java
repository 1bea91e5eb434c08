/*
 * Submits the verification code the user entered together with their stored e-mail, and returns
 * the server's status code. The reply description is kept so the callback receives it with the
 * code.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class VerifyEmailAsyncTask extends BnRequestTask implements IRequestProcess {

    /**
     * Reply codes that callers compare against the code returned by postExecute.
     */
    public static final int VERIFY_EMAIL_SUCCESS = 100;
    public static final int VERIFY_EMAIL_ERROR = 150;

    private final String mVerifyCode;

    public VerifyEmailAsyncTask(IUserCallback callback, String verifyCode) {
        super(callback, ACTION_PUSH_CLIENT_VERIFY, User.getInstance().getToken());
        mVerifyCode = verifyCode;
    }

    @Override
    public void prepareRequest(SoapObject request) {
        final User user = User.getInstance();
        request.addProperty("EMAIL", user.getEmail());
        request.addProperty("VCODE", mVerifyCode);
    }

    @Override
    public int postExecute(SoapObject answer) {
        SoapObject status = (SoapObject) answer.getProperty("STAT");
        SoapObject response = (SoapObject) status.getProperty(0);
        String sCode = response.getPrimitivePropertyAsString("CODE").trim();
        int code = Integer.valueOf(sCode);
        String rdesc = response.getPrimitivePropertyAsString("DESC").trim();
        setErrorDescription(rdesc);
        return code;
    }
}
