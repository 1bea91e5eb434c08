/*
 * Keeps the app's cached server data up to date on a timer. Building the singleton starts a Timer.
 * Its PeriodicTask first fires shortly afterwards and then schedules itself again every ten
 * minutes. On each tick, if tasks are enabled and a "token" cache entry exists, updateData starts
 * async refreshes of installation info, promotions and petrol stations, and makes sure the push
 * token reaches the server. Callbacks record success in Cache entries and post BnObservingService
 * notifications. A flag keeps at most one push-token send in flight at a time.
 */
package com.quademex.azs.data;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.quademex.azs.R;
import com.quademex.azs.config.Config;
import com.quademex.azs.data.requests.FetchCalcNumbersAsyncTask;
import com.quademex.azs.data.requests.FetchPetrolStationsAsyncTask;
import com.quademex.azs.data.requests.FetchPromotionsAsyncTask;
import com.quademex.azs.data.requests.UpdateInstallationAsyncTask;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.quademex.azs.thirdparty.fcm.MyFirebaseMessagingService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.util.Timer;
import java.util.TimerTask;

public class RequestManager {

    /**
     * The first run waits 10 × SECOND_IN_MILLIS = 10,000 ms. Later runs wait 10 × MINUTE_IN_MILLIS
     * = 600,000 ms.
     */
    public static final int DELAY_IN_MINUTES = 10;
    private static final String TAG = "SMP";
    /**
     * Created on the first getInstance call. Creating it also starts the timer.
     */
    private static RequestManager mInstance;
    /**
     * True while a push-token AsyncTask is in flight. It is set on the calling thread and cleared
     * in onPostExecute.
     */
    private boolean isBackgroundRunning;
    /**
     * Written on the background thread and read in onPostExecute to store "1" or "0".
     */
    private boolean isSendToSMP;
    /**
     * Only PeriodicTask checks this flag. The timer keeps rescheduling while it is false.
     */
    private boolean mRunTasks = true;
    private final Timer mTimer = new Timer();
    private final String mVersion;

    RequestManager () {
        // Scheduling here means that simply calling getInstance starts the periodic refresh chain.
        mTimer.schedule(new PeriodicTask(), DELAY_IN_MINUTES * DateUtils.SECOND_IN_MILLIS);
        // Part of the installation version stamp. Changing it makes every installation send its
        // info again once.
        mVersion = "1.3.27";
    }

    public static RequestManager getInstance() {
        if (mInstance == null) {
            mInstance = new RequestManager();
        }
        return mInstance;
    }

    /**
     * Direct calls to updateData or updateCalcFigures ignore this flag.
     */
    public void start() {
        mRunTasks = true;
    }

    public void stop() {
        mRunTasks = false;
    }

    /**
     * The periodic task never calls this method. It does nothing unless the user is logged in and
     * Calc.shouldUpdate agrees.
     */
    public void updateCalcFigures() {
        User user = User.getInstance();
        if (!user.loggedIn()) {
            return;
        }
        if (!Calc.shouldUpdate()) {
            return;
        }

        IUserCallback callback = new IUserCallback() {
            @Override
            public void dataUpdated(int userCallId, int status, String description) {
                if (status == FetchCalcNumbersAsyncTask.FETCH_CALC_NUMBERS_SUCCESS) {
                    Cache.markUpdated("calc_numbers_updated");
                }
            }
        };
        FetchCalcNumbersAsyncTask task = new FetchCalcNumbersAsyncTask(callback);
        task.execute();
    }

    public void updateData() {

        // update installation
        String expectedVersionStamp = getCacheVersionStamp();
        // The stamp is version:token, for example "1.3.27:abc". Any mismatch with the stored "VER"
        // value, such as "1.3.25:abc", or a missing entry, sends installation info.
        Cache cache = Cache.getCacheForKey("VER");
        if ((cache == null) || (!expectedVersionStamp.equals(cache.getValue()))) {
            IUserCallback callback = new IUserCallback() {
                @Override
                public void dataUpdated(int userCallId, int status, String description) {
                    // Only status 100 stores the stamp. Any other status leaves "VER" stale, so
                    // the next tick sends again.
                    if (status == 100) {
                        // The stamp is recomputed at callback time, so it reflects the token
                        // current when the reply arrives.
                        Cache.updateOrCreate("VER", getCacheVersionStamp());
                    }
                }
            };
            UpdateInstallationAsyncTask task = new UpdateInstallationAsyncTask(callback, mVersion);
            task.execute();
        }

        //update promotion
        if (Promotion.shouldUpdate()) {
            // Promotions are fetched through User. On success a notification is posted before the
            // update is marked in the cache.
            User user = User.getInstance();
            user.fetchPromotions(new IUserCallback(){
                @Override
                public void dataUpdated(int userCallId, int statusId, String description) {
                    if (statusId == FetchPromotionsAsyncTask.FETCH_PROMOTIONS_SUCCESS) {
                        BnObservingService.getInstance().postNotification("promotionAknowledgedNotification", null);
                        Cache.markUpdated("promotion_updated");
                    }
                }
            });
        }

        //update petrol stations
        if (Station.shouldUpdate()) {
            IUserCallback callback = new IUserCallback() {
                @Override
                public void dataUpdated(int userCallId, int statusId, String description) {
                    if (statusId == FetchPetrolStationsAsyncTask.FETCH_PETROL_STATION_SUCCESS) {
                        // The payload is the currently filtered station list, so listeners can
                        // redraw without querying again.
                        BnObservingService.getInstance().postNotification("kStationFiltersChangedNotification", Station.getFiltered());
                        Cache.markUpdated("petrol_stations_updated");
                    }
                }
            };
            // Station.getLastUpdatedAt() is handed to the task together with the success callback.
            FetchPetrolStationsAsyncTask task = new FetchPetrolStationsAsyncTask(callback, Station.getLastUpdatedAt());
            task.execute();
        }

        //update push token
        final Cache googleTokenCache = Cache.getCacheForKey("google_token");
        final Cache googleTokenSentCache = Cache.getCacheForKey("google_token_sent");
        // A missing flag, or one other than "1", means the cached token has not got a 200 reply
        // yet. In that case it is sent again.
        if (googleTokenCache != null) {
            if (googleTokenSentCache == null || !googleTokenSentCache.getValue().equals("1")) {
                String token = googleTokenCache.getValue();
                sendRegistrationToServer(token);
            }
        }
        else {
            // With no cached token, a new one is requested from Firebase. A failed request does
            // nothing, and the next tick asks again while "google_token" is still absent.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult().getToken();
                            // The token is stored through the messaging service before it is sent
                            // to the server.
                            MyFirebaseMessagingService.setDeviceTokenToDB(token);
                            sendRegistrationToServer(token);
                        }
                    });
        }
    }

    private String getCacheVersionStamp() {
        // Requires a "token" cache entry. PeriodicTask checks that one exists before calling
        // updateData.
        return String.format("%s:%s", mVersion, Cache.getCacheForKey("token").getValue());
    }

    private void sendRegistrationToServer(final String registrationId) {
        // With an empty user token, or a send already running, the call is dropped. The sent flag
        // stays unset, so a later tick retries.
        if (!TextUtils.isEmpty(User.getInstance().getToken()) && !isBackgroundRunning) {
            isBackgroundRunning = true;
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Integer doInBackground(Void... v) {
                    try {
                        HttpClient client = HttpClientBuilder.create().build();
                        // The URL is the registration base followed by ('userToken'), for example
                        // base + "('abc')".
                        HttpPost postRequest = new HttpPost(
                                String.format("%s('%s')", Config.getInstance().getConnectionRegistrationURL(), User.getInstance().getToken()));

                        postRequest.setHeader("Content-Type", "application/atom+xml");
                        // This header asks the server to treat the POST as a MERGE of the existing
                        // entity.
                        postRequest.setHeader("X-HTTP-METHOD", "MERGE");
                        // An Atom entry whose only property is AndroidGcmRegistrationId. The
                        // updated element carries epoch milliseconds.
                        String xml =
                                "<?xml version='1.0' encoding='utf-8'?>\n" +
                                        "<entry xmlns=\"http://www.w3.org/2005/Atom\"\n"+
                                        "xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"\n"+
                                        "xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><title type=\"text\"/>\n"+
                                        "<updated>" + System.currentTimeMillis() + "</updated>\n" +
                                        "<author><name/></author>\n"+
                                        "<category term=\"applications.Connection\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>\n" +
                                        "<content type=\"application/xml\"><m:properties><d:AndroidGcmRegistrationId>" + registrationId +
                                        "</d:AndroidGcmRegistrationId></m:properties></content></entry>";
                        StringEntity uploadEntity = new StringEntity(xml, "UTF-8");
                        postRequest.setEntity(uploadEntity);

                        HttpResponse response = client.execute(postRequest);
                        // Only 200 counts as delivered. Any other code, 204 for example, leaves
                        // the flag false.
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            isSendToSMP = true;
                        } else {
                            isSendToSMP = false;
                        }
                    } catch (Exception e) {
                        // A failed send stores "0" too, whatever an earlier attempt left.
                        isSendToSMP = false;
                        // onPostExecute passes this string id on to super and does nothing else
                        // with it.
                        return R.string.bn_error_push;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Integer error) {
                    super.onPostExecute(error);
                    // Runs on the main thread. The in-flight flag is cleared before the result is
                    // stored.
                    isBackgroundRunning = false;
                    setDeviceTokenSend(isSendToSMP);
                }
            }.execute();
        }
    }

    private static void setDeviceTokenSend(boolean isSend) {
        // "1" is the only value that the check in updateData treats as already sent.
        Cache.updateOrCreate("google_token_sent", isSend ? "1" : "0");
    }

    /**
     * Inner class, so it reads the enclosing instance's flags and timer.
     */
    private class PeriodicTask extends TimerTask {

        @Override
        public void run() {

            if (mRunTasks) {
                Cache tokenCache = Cache.getCacheForKey("token");
                if (tokenCache != null) {
                    RequestManager.this.updateData();
                }
            }

            // Rescheduling follows the update work, so an exception thrown by updateData would end
            // the chain.
            RequestManager.this.mTimer.schedule(new PeriodicTask(),
                    DELAY_IN_MINUTES * DateUtils.MINUTE_IN_MILLIS);
        }
    }
}
