/*
 * Signs the stored user in through the "userSignInV3" SOAP call. prepareRequest fills the request
 * from the User singleton, and postExecute reads the status back into that singleton. The user's
 * state chooses the credential: a saved auth token, then the saved password, then the password
 * given to the constructor. A success or SMS-required status stores any returned auth token,
 * clears the saved password and saves the user; any other status logs the user out and cancels the
 * task.
 */
package com.quademex.azs.data.requests;

import android.text.TextUtils;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class LoginAsyncTask extends BnRequestTask implements IRequestProcess {
	// Login Errors
	public static final int LOGIN_SUCCESS = 100;
	public static final int LOGIN_FAILURE = 130;

	public static final int SMS_REQUIRED = 140;
	public static final int SMS_NOT_SEND = 142;
	// Private members
	private final String mPassword;

	// Constructor
	public LoginAsyncTask(IUserCallback callback, String password) {
		super(callback, "userSignInV3", User.getInstance().getToken());
		mPassword = password;
	}

	// Public members
	@Override
	public void prepareRequest(SoapObject request) {
		User user = User.getInstance();
		String login = user.getLogin();
		String lastPassword = user.getPassword();

		// With an empty or null login no properties are added, so the request goes out with none
		// of these fields.
		if (!TextUtils.isEmpty(login)) {
			// INIT REQUEST
			if (login.matches("\\d+")) { // Card
				request.addProperty("CNUM", login);
				request.addProperty("EMAIL", "");
			} else { // Email
				request.addProperty("EMAIL", login);
				request.addProperty("CNUM", "");
			}
			request.addProperty("REGID", user.getToken());
			if (user.loggedIn() && user.getAuthToken().length() > 0) {
				request.addProperty("NOTSMS", "X");
				request.addProperty("TOKEN", user.getAuthToken());
			} else if (user.loggedIn() && lastPassword.length() > 0){
				request.addProperty("NOTSMS", "X");
				request.addProperty("PASSWORD", lastPassword);
			} else {
				request.addProperty("PASSWORD", mPassword);
				request.addProperty("NOTSMS", "");
			}
		}
	}

	@Override
	public int postExecute(SoapObject result) {
		int loginStatus = Integer.valueOf(result.getPrimitivePropertyAsString("STAT").trim());
		String statusDescription = result.getPrimitivePropertyAsString("STAT_DESC").trim();
		setErrorDescription(statusDescription);
		// Handle result
		User user = User.getInstance();
		if (loginStatus == LOGIN_SUCCESS) {
			user.setAccessToken(result.getPrimitivePropertyAsString("AUTHTOKEN").trim());
			String authToken = result.getPrimitivePropertyAsString("AUTHTOKEN_PASS").trim();
			if (authToken.length() > 0) {
				user.setAuthToken(authToken);
			}
			user.setPassword("");
			user.save();
		} else if (loginStatus == SMS_REQUIRED){
			String authToken = result.getPrimitivePropertyAsString("AUTHTOKEN_PASS").trim();
			if (authToken.length() > 0) {
				user.setAuthToken(authToken);
			}
			user.setPassword("");
			user.save();
		} else {
			user.logOut();
			cancel(true);
			super.cancel(true);
		}
		return loginStatus;
	}
}
