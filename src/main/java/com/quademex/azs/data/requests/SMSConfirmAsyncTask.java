/*
 * Sends the User's card number, email, names, phone and token to "createClientDataREQ" under
 * IV_-prefixed field names. It returns the CODE from the first ET_STATUS entry of the reply and
 * stores that entry's DESC as the error description.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class SMSConfirmAsyncTask extends BnRequestTask implements IRequestProcess {
    public static final int SMS_CONFIRM_SUCCESS = 100;

    public SMSConfirmAsyncTask(IUserCallback callback) {
        super(callback, "createClientDataREQ", User.getInstance().getToken());
    }

    // Public members
    @Override
    public void prepareRequest(SoapObject request) {
        // INIT REQUEST
        User user = User.getInstance();
        request.addProperty("IV_CNUM", user.getCnum() );
        request.addProperty("IV_EMAIL", user.getEmail());
        request.addProperty("IV_FNAME", user.getFirstname());
        request.addProperty("IV_LNAME", user.getLastname());
        request.addProperty("IV_MNAME", user.getMiddlename());
        request.addProperty("IV_MTEL", user.getPhoneNumber());
        request.addProperty("IV_REGID", user.getToken());
        // CVC and RRN are optional: each is added only when its string is non-empty, so a user
        // with just one of them sends just that one. Both getters must return non-null because
        // length() is called on them.
        if (user.getCvcCode().length() > 0) {
            request.addProperty("IV_CVC", user.getCvcCode());
        }
        if (user.getRrnCode().length() > 0) {
            request.addProperty("IV_RRN", user.getRrnCode());
        }
    }

    @Override
    public int postExecute(SoapObject result) {
        // Handle result
        int confirmStatus;
        // This reply lists its status under ET_STATUS, not the STAT list that the other requests
        // here read.
        SoapObject statusArray = (SoapObject)result.getProperty("ET_STATUS");
        SoapObject status = (SoapObject)statusArray.getProperty(0);
        // A non-numeric CODE makes Integer.parseInt throw NumberFormatException.
        confirmStatus = Integer.parseInt(status.getPrimitivePropertyAsString("CODE").trim());
        String errorDescription = status.getPrimitivePropertyAsString("DESC").trim();
        setErrorDescription(errorDescription);
        return confirmStatus;
    }
}
