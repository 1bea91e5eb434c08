/*
 * Asks "pushClientVerify" to send the email verification code again for the User's email. It
 * returns the CODE from the first STAT entry of the reply and stores that entry's DESC as the
 * error description.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class ResendVerifyEmailCodeAsyncTask extends BnRequestTask implements IRequestProcess {
	public static final int RESEND_EMAIL_VERIFICATION_CODE_SUCCESS = 100;
	public static final int RESEND_EMAIL_VERIFICATION_CODE_FAIL_MAIL_SERVER = 110;
	public static final int RESEND_EMAIL_VERIFICATION_CODE_FAIL_UNKNOWN = 150;

	// Constructor
	public ResendVerifyEmailCodeAsyncTask(IUserCallback callback) {
		super(callback, "pushClientVerify", User.getInstance().getToken());
	}

	// Public members
	@Override
	public void prepareRequest(SoapObject request) {
		// INIT REQUEST
		request.addProperty("EMAIL", User.getInstance().getEmail());
		// Both flags are set to "X"; RestorePasswordAsyncTask calls the same "pushClientVerify"
		// method and differs only by sending LPASSWD where this sends VCODE.
		request.addProperty("VCODE", "X");
		request.addProperty("RETRY", "X");
	}

	@Override
	public int postExecute(SoapObject result) {
		int resendVerificationCodeResult;
        SoapObject statusArray = (SoapObject)result.getProperty("STAT");
        SoapObject status = (SoapObject)statusArray.getProperty(0);
		// CODE is trimmed before parsing; a non-numeric value throws NumberFormatException.
		resendVerificationCodeResult = Integer.valueOf(status.getPrimitivePropertyAsString("CODE").trim());
		String errorDescription = status.getPrimitivePropertyAsString("DESC").trim();
		setErrorDescription(errorDescription);
		// Handle result
		return resendVerificationCodeResult;
	}
}
