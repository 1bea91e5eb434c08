/*
 * Requests a password restore for the User's email through "pushClientVerify", the same call that
 * resends the verification code. It returns the CODE of the first STAT entry and keeps its DESC as
 * the error description.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class RestorePasswordAsyncTask extends BnRequestTask implements IRequestProcess {
	public static final int RESTORE_PASSWORD_CODE_SUCCESS = 100;
	public static final int RESTORE_PASSWORD_CODE_FAIL_MAIL_SERVER = 110;
	public static final int RESTORE_PASSWORD_CODE_FAIL_UNKNOWN = 150;

	// Constructor
	public RestorePasswordAsyncTask(IUserCallback callback) {
		super(callback, "pushClientVerify", User.getInstance().getToken());
	}

	// Public members
	@Override
	public void prepareRequest(SoapObject request) {
		// INIT REQUEST
		request.addProperty("EMAIL", User.getInstance().getEmail());
		// LPASSWD and RETRY set to "X" are what set this request apart from the verification-code
		// resend, which sends VCODE instead.
		request.addProperty("LPASSWD", "X");
		request.addProperty("RETRY", "X");
	}

	@Override
	public int postExecute(SoapObject result) {
		int restorePasswordResult;
        SoapObject statusArray = (SoapObject)result.getProperty("STAT");
        // Only the first entry of the STAT list is read, and its CODE is trimmed before parsing.
        SoapObject status = (SoapObject)statusArray.getProperty(0);
		restorePasswordResult = Integer.valueOf(status.getPrimitivePropertyAsString("CODE").trim());
		String errorDescription = status.getPrimitivePropertyAsString("DESC").trim();
		setErrorDescription(errorDescription);
		// Handle result
		return restorePasswordResult;
	}
}
