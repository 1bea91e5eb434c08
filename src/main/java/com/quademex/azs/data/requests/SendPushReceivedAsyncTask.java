/*
 * Reports a promotion from a push notification to "pushPromoData" on the PUSH channel. It sends
 * the access token, the promotion id and a status such as STATUS_ACCEPT or STATUS_READ.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;

import org.ksoap2.serialization.SoapObject;

public class SendPushReceivedAsyncTask extends BnRequestTask implements IRequestProcess {
	public static final int STATUS_ACCEPT = 200;
	public static final int STATUS_READ = 210;

	private final String promoId;
	private final int status;

	// Constructor
	public SendPushReceivedAsyncTask(IUserCallback callback, String promoId, int status) {
		super(callback, "pushPromoData", User.getInstance().getToken());
		this.promoId = promoId;
		this.status = status;
	}

	@Override
	public void prepareRequest(SoapObject request) {
		// The base class's prepareRequest runs first, so anything it adds comes before these four
		// properties.
		super.prepareRequest(request);
		request.addProperty("ATOKEN", User.getInstance().getAccessToken());
		request.addProperty("CHANNEL", "PUSH");
		request.addProperty("PROMO_ID", promoId);
		request.addProperty("STATUS", status);
	}
}
