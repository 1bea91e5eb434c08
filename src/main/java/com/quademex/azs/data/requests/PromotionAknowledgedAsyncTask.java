/*
 * Reports to "pushPromoData" that a promotion was acknowledged on the MOBILE channel, sending the
 * current access token and the promotion's id. The status code is read from the first entry of the
 * STAT list in the reply.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.Promotion;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class PromotionAknowledgedAsyncTask extends BnRequestTask implements IRequestProcess {
	public static final int PROMOTION_AKNOWLEDGED_SUCCESS = 100;

	// Private members
	private final Promotion mPromotion;

	// Constructor
	public PromotionAknowledgedAsyncTask(IUserCallback callback, Promotion promotion) {
		super(callback, "pushPromoData", User.getInstance().getToken());
		mPromotion = promotion;
	}

	// Public members
	@Override
	public void prepareRequest(SoapObject request) {
		// INIT REQUEST
		request.addProperty("ATOKEN", User.getInstance().getAccessToken());
		request.addProperty("PROMO_ID", mPromotion.getPromoId());
		request.addProperty("CHANNEL", "MOBILE");
	}

	@Override
	public int postExecute(SoapObject result) {
		int acknowledgeStatus;
		SoapObject statusArray = (SoapObject)result.getProperty("STAT");
		// Only the first STAT entry is read; a non-numeric CODE makes Integer.valueOf throw
		// NumberFormatException.
		SoapObject status = (SoapObject)statusArray.getProperty(0);
		acknowledgeStatus = Integer.valueOf(status.getPrimitivePropertyAsString("CODE").trim());

		if (acknowledgeStatus == PROMOTION_AKNOWLEDGED_SUCCESS) {
			// Do nothing
		} else if (acknowledgeStatus == ACCESS_TOKEN_TIMED_OUT) {
			// On an expired access token the user is signed in again. If that reload succeeds, the
			// acknowledgement is repeated through User with the same callback and promotion;
			// otherwise the user is logged out and the original callback gets
			// ACCESS_TOKEN_TIMED_OUT.
			User.getInstance().login(new IUserCallback() {
				@Override
				public void dataUpdated(int statusCode, int callbackCode, String errorMessage) {
					if (callbackCode == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS) {
						User.getInstance().aknowledgePromotion(getCallback(), mPromotion);
					} else {
						User.getInstance().logOut();
						getCallback().dataUpdated(statusCode, ACCESS_TOKEN_TIMED_OUT, "User credentials changed!");
					}
				}
			});
		}
		return acknowledgeStatus;
	}
}
