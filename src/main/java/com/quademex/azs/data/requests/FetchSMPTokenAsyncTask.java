/*
 * Obtains a token by POSTing a fixed Atom XML entry to Config's connection registration URL and
 * taking the quoted value from the Location header of a 201 reply. doInBackground only performs
 * the call and sets mToken. onPostExecute then saves the token in the cache under the key token
 * and calls RequestManager.updateData. If no token was found, it schedules a new task after 10
 * seconds, and it keeps retrying in this way with no limit.
 */
package com.quademex.azs.data.requests;

import android.os.AsyncTask;

import com.quademex.azs.config.Config;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.RequestManager;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FetchSMPTokenAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * mToken is written in doInBackground and read in onPostExecute, and AsyncTask makes the
     * background write visible to onPostExecute.
     */
    private String mToken;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // mToken stays null after a non-201 status, a missing Location header, a header with no
        // quoted value, or any exception, and each of these leads to the retry branch.
        if (mToken != null) {
            Cache cache = new Cache();
            cache.setKey("token");
            cache.setValue(mToken);
            cache.save();

            RequestManager.getInstance().updateData();
        } else {
            // повторяем попытку через 10 секунд
            final Runnable fetchRunnable = new Runnable() {
                @Override
                public void run() {
                    // The retry builds a new task because an AsyncTask instance can be executed
                    // only once.
                    FetchSMPTokenAsyncTask asyncTask = new FetchSMPTokenAsyncTask();
                    asyncTask.execute();
                }
            };

            // A new single-thread scheduler is created for every retry. Shut down at once, it still
            // runs the scheduled retry and then lets its thread end.
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.schedule(fetchRunnable, 10, TimeUnit.SECONDS);
            scheduler.shutdown();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            HttpClient httpclient = HttpClientBuilder.create().build();


            // создаем отправку запроса
            HttpPost httpPost = new HttpPost(Config.getInstance().getConnectionRegistrationURL());

            // передаем в Header тип данных
            httpPost.setHeader("Content-Type", "application/xml");

            // в entity записываем строку запроса
            StringEntity entity = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"" +
                    "     xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"><content type=\"application/xml\"><m:properties><d:DeviceType>Android</d:DeviceType></m:properties></content></entry>");

            // передаем в запрос объект entity
            httpPost.setEntity(entity);

            HttpResponse response = httpclient.execute(httpPost);

            // Only status 201 is examined, and the loop stops at the first header named exactly
            // Location even if that header holds no quoted value.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {

                Header[] headers = response.getAllHeaders();

                for (Header header : headers) {
                    if (header.getName().equals("Location")) {
                        // токен указан в заголовке Location в одинарных кавычках
                        Pattern pattern = Pattern.compile("'(.*?)'");
                        Matcher matcher = pattern.matcher(header.getValue());

                        if (matcher.find()) {
                            mToken = matcher.group(1).toString();
                        }
                        break;
                    }
                }
            }

        } catch (Exception e) {
        }

        return null;
    }
}
