/*
 * Turns incoming Firebase pushes into system notifications that open MainActivity, and keeps the
 * Firebase device token registered with the app's server. onMessageReceived picks one of two
 * showNotification overloads by whether the message has a data payload; both use the same channel
 * id and notification id. onNewToken saves the token in Cache, then, if a user token exists and no
 * send is running, posts it from an AsyncTask and records the outcome in Cache. The fields
 * isBackgroundRunning and isSendToSMP link the send to its completion callback.
 */
package com.quademex.azs.thirdparty.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.config.Config;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.User;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Сервис оповещения firebase
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "SMP";

    /**
     * Выполняется если пришло уведовмление, получаем агументы и показываем соответствии со сценарием
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with any data entries takes the data path, even if it also has a notification
        // block; only a data-free message reads getNotification() for title and body.
        if (remoteMessage.getData().isEmpty()) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        } else {
            showNotification(remoteMessage.getData());
        }
    }

    /**
     * показываем сообщение по данным уведомления
     */
    private void showNotification(Map<String, String> data) {
        // The data map gives the notification only a title, taken from "alert"; without that key
        // the title stays empty. The tap intent carries id=2, the alert text and the campaignId
        // value renamed as promoId.
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("id", 2);
        String message = "";
        if (data.get("alert") != null) {
            message = data.get("alert");
            resultIntent.putExtra("alert", message);
        }

        if (data.get("campaignId") != null) {
            resultIntent.putExtra("promoId", data.get("campaignId"));
        }

        // CLEAR_TOP brings an existing MainActivity forward and removes activities above it.
        // FLAG_ONE_SHOT lets the pending intent be sent only once; FLAG_UPDATE_CURRENT gives a
        // still pending one this push's extras.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is created on every push,
        // and creating one whose id already exists makes no second channel; the builder below must
        // use the same id string for the notification to land in it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "QuademexAZS";// The id of the channel.
            CharSequence name = "Notification";// The user-visible name of the channel.
            String description = "Main channel";// The user-visible description of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "QuademexAZS")
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.notification)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon))
                        .setContentTitle(message)
                        .setContentIntent(resultPendingIntent)
                        .setContentInfo("Info");
        // Both overloads post under id 0, so each new push replaces the one still shown instead of
        // stacking.
        notificationManager.notify(0, builder.build());
    }

    /**
     * показываем сообщение с заголовком и текстом
     */
    private void showNotification(String title, String body) {
        // Used when the push has no data; the tap intent carries only id=2, and the title and body
        // come from the message's notification block as given.
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("id", 2);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "QuademexAZS";// The id of the channel.
            CharSequence name = "Маркетинговая рассылка";// The user-visible name of the channel.
            String description = "Main channel";// The user-visible description of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "QuademexAZS")
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.notification)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setContentIntent(resultPendingIntent)
                        .setContentInfo("Info");
        notificationManager.notify(0, builder.build());
    }

    /**
     * Получен новый токен: сохраняем и отправляем на сервер
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is stored locally first, so it is kept even when the send is skipped or fails;
        // the send result is recorded separately.
        setDeviceTokenToDB(token);
        sendRegistrationToServer(token);
    }

    /**
     * True from the start of a send until its onPostExecute; a call arriving meanwhile only writes
     * "0" to google_token_sent, which the running send then overwrites with its own result.
     */
    private boolean isBackgroundRunning;
    /**
     * Result of the last send, written on the background thread and read in onPostExecute; true
     * only for an HTTP 200 reply.
     */
    private boolean isSendToSMP;
    private static final String PREF_DEVICE_TOKEN = "DeviceToken";
    private static final String PREF_DEVICE_TOKEN_SENT = "DeviceTokenSent";
    private static final String SHARED_PREF_NAME = "Preferences";

    /**
     * Отсылаем токен firebase на сервер регистрации
     */
    private void sendRegistrationToServer(final String token) {
        // The request URL is keyed by the user's token, so without one nothing is sent and the
        // sent flag is stored as "0".
        if (TextUtils.isEmpty(User.getInstance().getToken()) || isBackgroundRunning) {
            setDeviceTokenSend(false);
            return;
        }
        isBackgroundRunning = true;
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    HttpClient httpClient = HttpClientBuilder.create().build();
                    String userToken = User.getInstance().getToken();
                    String url = Config.getInstance().getConnectionRegistrationURL();
                    // The user token becomes a quoted key in the URL: a configured base and user
                    // token abc give base('abc').
                    HttpPost postRequest = new HttpPost(String.format("%s('%s')", url, userToken));
                    postRequest.setHeader("Content-Type", "application/atom+xml");
                    // The request goes out as POST, but this header asks the server to treat it as
                    // a MERGE that updates only the properties in the body.
                    postRequest.setHeader("X-HTTP-METHOD", "MERGE");
                    String xml = "<?xml version='1.0' encoding='utf-8'?>\n<entry xmlns=\"http://www.w3.org/2005/Atom\"\n"
                            + "xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"\n"
                            + "xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><title type=\"text\"/>\n<updated>";
                    // The updated element gets raw milliseconds since the epoch, not a formatted
                    // timestamp.
                    xml = xml + System.currentTimeMillis() + "</updated>\n<author><name/></author>\n";
                    xml = xml + "<category term=\"applications.Connection\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>\n";
                    // The Firebase token is the only property the entry carries, in
                    // AndroidGcmRegistrationId.
                    xml = xml + "<content type=\"application/xml\"><m:properties><d:AndroidGcmRegistrationId>" + token + "</d:AndroidGcmRegistrationId></m:properties></content></entry>";
                    StringEntity stringEntity = new StringEntity(xml, "UTF-8");
                    postRequest.setEntity(stringEntity);
                    HttpResponse httpResp = httpClient.execute(postRequest);
                    int nStatus = httpResp.getStatusLine().getStatusCode();
                    // Only status 200 counts as sent; any other code, including other 2xx codes,
                    // leaves the token marked unsent.
                    if (nStatus == HttpURLConnection.HTTP_OK) {
                        isSendToSMP = true;
                    } else {
                        isSendToSMP = false;
                    }
                } catch (Exception e) {
                    // A failed send is marked unsent, whatever an earlier call left.
                    isSendToSMP = false;
                    return R.string.bn_error_push;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer errorCode) {
                super.onPostExecute(errorCode);
                // onPostExecute runs on the main thread after doInBackground, so clearing the flag
                // here lets the next new token start a send, and the stored flag reflects this
                // attempt.
                isBackgroundRunning = false;
                setDeviceTokenSend(isSendToSMP);
            }
        }.execute();
    }

    /**
     * Записываем в БД токен
     */
    public static void setDeviceTokenToDB(String token) {

        // A null token is ignored, leaving any stored google_token unchanged.
        if (token != null) {
            Cache.updateOrCreate("google_token", token);
        }
    }

    /**
     * Запоминаем, отправлен ли токен на сервер
     */
    public static void setDeviceTokenSend(boolean isSent) {
        // The flag is stored as the string "1" or "0", not as a boolean.
        Cache.updateOrCreate("google_token_sent", isSent ? "1" : "0");
    }
}
