/*
 * Sends a password change for the current user: the constructor keeps the old and new passwords,
 * and prepareRequest puts both into the request together with the user's access token. postExecute
 * reads the status code and description from the reply.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class ChangePasswordAsyncTask extends BnRequestTask implements IRequestProcess {

    public static final int CHANGE_PASSWORD_CODE_SUCCESS = 100;

    public static final int CHANGE_PASSWORD_CODE_FAIL_UNKNOWN = 150;

    private final String mNewPassword;
    private final String mOldPassword;

    public ChangePasswordAsyncTask(IUserCallback callback, String newPassword, String oldPassword) {
        super(callback, "userPassChange", User.getInstance().getToken());

        mNewPassword = newPassword;
        mOldPassword = oldPassword;
    }

    @Override
    public void prepareRequest(SoapObject request) {
        request.addProperty("IV_ATOKEN", User.getInstance().getAccessToken());
        request.addProperty("IV_OLD_PASSWD", mOldPassword);
        request.addProperty("IV_PASSWD", mNewPassword);
    }

    @Override
    public int postExecute(SoapObject response) {
        // Only the first row of the ET_STATUS table is read.
        SoapObject entity = (SoapObject) ((SoapObject) response.getProperty("ET_STATUS")).getProperty(0);
        // CODE is trimmed before parsing because Integer.valueOf throws NumberFormatException on
        // surrounding spaces, so " 100" would fail without the trim.
        int code = Integer.valueOf(entity.getPrimitivePropertyAsString("CODE").trim());
        this.setErrorDescription(entity.getPrimitivePropertyAsString("DESC").trim());

        return code;
    }

}
