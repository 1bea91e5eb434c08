/*
 * Finishes an SMS-confirmed sign-in through "userAuthSMS". The login and the SMS code held on the
 * User singleton are sent. A LOGIN_SUCCESS status stores the returned access token and saves the
 * user.
 */
package com.quademex.azs.data.requests;

import android.text.TextUtils;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class LoginSMSAsyncTask extends BnRequestTask implements IRequestProcess {
	public static final int LOGIN_SUCCESS = 100;
	public static final int SMS_EXPIRED = 130;
	public static final int SMS_WRONG = 120;

	// Constructor
	public LoginSMSAsyncTask(IUserCallback callback) {
		super(callback, "userAuthSMS", User.getInstance().getToken());
	}

	// Public members
	@Override
	public void prepareRequest(SoapObject request) {
		User user = User.getInstance();
		String login = user.getLogin();
		String smsCode = user.getSmsCode();
		// The code is read and then cleared before sending, so it serves one request only; an
		// empty login still clears it but adds no fields.
		user.setSmsCode("");
		if (!TextUtils.isEmpty(login)) {
			// INIT REQUEST
			if (login.matches("\\d+")) { // Card
				request.addProperty("IV_CNUM", login);
				request.addProperty("IV_EMAIL", "");
			} else { // Email
				request.addProperty("IV_EMAIL", login);
				request.addProperty("IV_CNUM", "");
			}
			request.addProperty("IV_CODE", smsCode);
		}
	}

	@Override
	public int postExecute(SoapObject result) {
		// An SMS_WRONG or SMS_EXPIRED status clears the access token but, unlike success, does not
		// save the user.
		int loginStatus = Integer.parseInt(result.getPrimitivePropertyAsString("EV_STAT").trim());
		String statusDescription = result.getPrimitivePropertyAsString("EV_STAT_DESC").trim();
		setErrorDescription(statusDescription);
		// Handle result
		if (loginStatus == LOGIN_SUCCESS) {
			User user = User.getInstance();
			user.setAccessToken(result.getPrimitivePropertyAsString("EV_AUTHTOKEN").trim());
			user.save();
		} else {
			User.getInstance().setAccessToken(null);
		}
		return loginStatus;
	}
}
