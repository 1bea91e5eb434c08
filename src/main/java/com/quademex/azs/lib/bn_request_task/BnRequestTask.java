/*
 * Runs one SOAP call to the configured service as an AsyncTask, and carries the result codes back
 * to a callback. onPreExecute creates the request named by the action and lets the subclass fill
 * it through prepareRequest. doInBackground sends it with the token header and records either the
 * reply body or a failure code. onPostExecute lets the subclass parse a successful reply through
 * postExecute, then always reports the HTTP-level code, the parsed code and the description to the
 * callback. The 30000 timeout passed to HttpTransportSE is in milliseconds.
 */
package com.quademex.azs.lib.bn_request_task;

import android.os.AsyncTask;
import android.util.Log;

import com.quademex.azs.config.Config;
import com.quademex.azs.config.IConfig;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.FetchSMPTokenAsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class BnRequestTask extends AsyncTask<Void, Void, Void> implements IRequestProcess {
    /**
     * Transport-level result codes that doInBackground stores and that the callback receives as
     * its first argument.
     */
    public static final int REQUEST_HTTP_SUCCESS = 200;
    public static final int REQUEST_HTTP_ERROR = 300;
    public static final int REQUEST_SOAP_ERROR = 400;
    public static final int REQUEST_FAILED_INTERNAL_ERROR = 500;
    public static final int REQUEST_FAILED_OVERLOAD = 503;
    public static final int TIMEOUT = 30000;
    public static final String SAP_NAMESPACE = "urn:sap-com:document:sap:rfc:functions";
    /**
     * Service reply codes that subclasses compare against, such as the re-login path in
     * UpdateUserDataAsyncTask.
     */
    public static final int AUTH_TOKEN_TIMED_OUT = 131;
    public static final int ACCESS_TOKEN_TIMED_OUT = 403;
    public static final int ACCESS_TOKEN_TIMED_OUT_NEW = 110;

    public static final String ACTION_UPDATE_INSTALLATION = "updateInstallationData";
    public static final String ACTION_ADDRESS_REQUEST = "checkAddress";
    public static final String ACTION_FETCH_PROMOTIONS = "getPromoData";
    public static final String ACTION_FETCH_ONE_PROMOTION = "getPromoDataONE";

    public static final String ACTION_UPDATE_CLIENT_DATA = "writeClientData";
    public static final String ACTION_READ_CLIENT_DATA = "readClientData";
    public static final String ACTION_SIGN_IN_V3 = "userSignInV3";
    public static final String ACTION_SIGN_IN_SMS = "userAuthSMS";
    public static final String ACTION_REGISTER = "createClientData";
    /**
     * Several constants name the same service operation "pushClientVerify", so they differ only in
     * the request properties their tasks add.
     */
    public static final String ACTION_RESTORE_PASSWORD = "pushClientVerify";
    public static final String ACTION_PUSH_CLIENT_VERIFY = "pushClientVerify";
    public static final String ACTION_RESEND_VERIFY_EMAIL_CODE = "pushClientVerify";
    public static final String ACTION_CHANGE_PASSWORD = "userPassChange";
    public static final String ACTION_PROMOTION_AKNOWLEDGED = "pushPromoData";
    public static final String ACTION_FETCH_ORDER_HISTORY = "getLoyTransList";
    public static final String ACTION_FETCH_ORDER_HISTORY_DETAIL = "getTransDet";
    public static final String ACTION_CARD_LOCKING = "cardLock";
    public static final String ACTION_CARD_LOCKING_SMS = "cardLockSMS";
    public static final String ACTION_CARD_UNBLOCKING = "cardUnblock";
    public static final String ACTION_CARD_UNBLOCKING_SMS = "cardUnblockSMS";
    public static final String ACTION_EL_CARD = "getElCard";
    public static final String ACTION_FETCH_PETROL_STATIONS = "getPetrolStations";
    public static final String ACTION_FETCH_BALANCE = "getActualBalance";
    public static final String ACTION_EXPR_SOON = "getExprSoon";
    public static final String ACTION_FETCH_ORDER_HISTORY_V3 = "getLoyTransListV3";
    public static final String ACTION_FETCH_CALC_NUMBERS = "getBaseRate";
    public static final String ACTION_SEND_NOTIFICATION = "pushCustFeedback";
    public static final String ACTION_SMS_CONFIRM = "createClientDataREQ";

    public static final String ACTION_PUSH_SEND_DATA = "pushPromoData";

    private final String mActionName;
    private final String mToken;
    private final IUserCallback mCallback;
    /**
     * Starts at success and is changed only by the catch blocks in doInBackground. A call that
     * does not throw is therefore reported as REQUEST_HTTP_SUCCESS.
     */
    private int mResponseCode = REQUEST_HTTP_SUCCESS;
    private String mErrorDescription;
    private SoapObject mRequest;
    private SoapObject mResponse;

    public BnRequestTask(IUserCallback callback, String action, String token) {
        mCallback = callback;
        mActionName = action;
        mToken = token;
    }

    public static SoapObject makeRequest(final String methodName) {
        return new SoapObject(SAP_NAMESPACE, methodName);
    }

    /**
     * The SOAP action is the service URL plus "/" plus the action name. The token travels in the
     * X-SMP-APPCID header. The returned response object is not used by doInBackground, which reads
     * envelope.bodyIn instead.
     */
    public static Object executeRequest(final String actionName, SoapSerializationEnvelope envelope, String token) throws IOException, XmlPullParserException {
        final IConfig config = Config.getInstance();
        final String serviceURL = config.getWSDLURL();
        final HttpTransportSE httpTransport = new HttpTransportSE(serviceURL, TIMEOUT);

        List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        headerList.add(new HeaderProperty("X-SMP-APPCID", token));
        headerList.add(new HeaderProperty("Accept-Language", "ru"));
        headerList.add(new HeaderProperty("X-CSRF-TOKEN", "FETCH"));
        httpTransport.call(serviceURL + "/" + actionName, envelope, headerList);
        return envelope.getResponse();
    }

    protected void setErrorDescription(String errorDescription) {
        mErrorDescription = errorDescription;
    }

    protected IUserCallback getCallback() {
        return mCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mRequest = makeRequest(mActionName);
        prepareRequest(mRequest);
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        int errorCode = -1;
        if (mResponseCode == REQUEST_HTTP_SUCCESS) {
            final String responseStr = mResponse.toString();
            Log.d("SMP ", responseStr);
            errorCode = postExecute(mResponse);
        } else if (mResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            Log.d("SMP ", "404 отработал");
            Cache.updateOrCreate("google_token_sent", "0");
            User.getInstance().invalidateToken();
            FetchSMPTokenAsyncTask smpTask = new FetchSMPTokenAsyncTask();
            smpTask.execute();
        }
        mCallback.dataUpdated(mResponseCode, errorCode, mErrorDescription);
    }

    @Override
    protected Void doInBackground(Void... params) {
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(mRequest);
        try {
            executeRequest(mActionName, envelope, mToken);
        } catch (final HttpResponseException e) {
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                mResponseCode = HttpURLConnection.HTTP_NOT_FOUND;
            } else {
                mResponseCode = REQUEST_HTTP_ERROR;
            }
            mErrorDescription = e.toString();
            return null;
        } catch (IOException e) {
            mResponseCode = REQUEST_HTTP_ERROR;
            mErrorDescription = e.toString();
            return null;
        } catch (XmlPullParserException e) {
            mResponseCode = REQUEST_HTTP_ERROR;
            mErrorDescription = e.toString();
            return null;
        }

        mResponse = (SoapObject) envelope.bodyIn;

        return null;
    }


    @Override
    public void prepareRequest(SoapObject request) {
        // do nothing in here
    }

    @Override
    public int postExecute(SoapObject answer) {
        return -1;
    }
}
