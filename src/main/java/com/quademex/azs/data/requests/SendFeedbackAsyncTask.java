/*
 * Sends customer feedback to "pushCustFeedback". Contact details come from the signed-in User
 * where possible and from the constructor arguments otherwise, while station, issue, text and
 * region always come from the arguments. The first STAT entry of the reply gives the status code
 * and description. On an expired access token the user signs in again, and a new task with the
 * same arguments and callback is executed.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;
import com.quademex.azs.lib.formatters.card_formatter.BnCardFormatter;

import org.ksoap2.serialization.SoapObject;

public class SendFeedbackAsyncTask extends BnRequestTask implements IRequestProcess {
	public static final int SEND_FEEDBACK_SUCCESS = 100;

	private String mPetrolStation;
	private String mEmail;
	private String mFullname;
	private String mPhoneNumber;
    private String mCardNumber;
	private final String mIssue;
	private final String mText;

	private long mRegionId;

	public SendFeedbackAsyncTask(IUserCallback callback, long regionId, String petrolStation, String email, String fullname, String issue, String text, String phoneNumber, String cardNumber) {
		super(callback, "pushCustFeedback", User.getInstance().getToken());
		mRegionId = regionId;
		mIssue = issue;
		mText = text;
		mEmail = email;
        mFullname = fullname;
        mPetrolStation = petrolStation;
        mPhoneNumber = phoneNumber;
        mCardNumber = cardNumber;
	}

	@Override
	public void prepareRequest(SoapObject request) {
		User user = User.getInstance();
        // For a signed-in user, name, formatted card number and access token always come from
        // User; the typed email and phone replace the stored ones only when non-empty.
        if (user.loggedIn()) {
            request.addProperty("FNAME", user.getFullName());
            request.addProperty("CNUM", BnCardFormatter.cardFromString(user.getCardNumber()));
            request.addProperty("ATOKEN", user.getAccessToken());
            if (mEmail.length() > 0) {
                request.addProperty("EMAIL", mEmail);
            } else {
                request.addProperty("EMAIL", user.getEmail());
            }
            if (mPhoneNumber.length() > 0) {
                // Only the typed phone gets the "+7 " prefix, e.g. "9001234567" becomes "+7
                // 9001234567"; the stored phone is sent unchanged.
                request.addProperty("MTEL", "+7 " + mPhoneNumber);
            } else {
                request.addProperty("MTEL", user.getPhoneNumber());
            }
        } else {
            // A guest's typed values are sent as given, so an empty phone still goes out as "+7 ".
            request.addProperty("EMAIL", mEmail);
            request.addProperty("FNAME", mFullname);
            request.addProperty("MTEL", "+7 " + mPhoneNumber);
            request.addProperty("CNUM", mCardNumber);
		}
		if (mPetrolStation != null) {
			request.addProperty("STATION", mPetrolStation);
		}
		request.addProperty("ISSUE", mIssue);
		request.addProperty("TEXT", mText);

		request.addProperty("REGION", mRegionId);
	}

	@Override
	public int postExecute(SoapObject result) {
		int feedbackSendingStatus;
        SoapObject statusArray = (SoapObject)result.getProperty("STAT");
        SoapObject status = (SoapObject)statusArray.getProperty(0);
		feedbackSendingStatus = Integer.valueOf(status.getPrimitivePropertyAsString("CODE").trim());
		if (feedbackSendingStatus == SEND_FEEDBACK_SUCCESS) {
			// Do nothing
		} else if (feedbackSendingStatus == ACCESS_TOKEN_TIMED_OUT) {
			// The retry builds a new task instead of re-running this one. If the sign-in fails,
			// the user is logged out and the original callback gets AUTH_TOKEN_TIMED_OUT.
			User.getInstance().login(new IUserCallback() {
                @Override
                public void dataUpdated(int statusCode, int callbackCode, String errorMessage) {
                    if (callbackCode == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS) {
                        new SendFeedbackAsyncTask(getCallback(), mRegionId, mPetrolStation, mEmail, mFullname,  mIssue, mText, mPhoneNumber, mCardNumber).execute();
                    } else {
                        User.getInstance().logOut();
                        getCallback().dataUpdated(statusCode, AUTH_TOKEN_TIMED_OUT, "User credentials changed!");
                    }
                }
			});
		}
        // The description is stored on every path, including the expired-token one after the
        // sign-in call has been made.
        String errorDescription = status.getPrimitivePropertyAsString("DESC").trim();
        setErrorDescription(errorDescription);
		return feedbackSendingStatus;
	}
}
