/*
 * Reads a JSON array of petrol stations from the given stream and hands it to Station to
 * synchronise, with two cache calls under the same key around the work.
 */
package com.quademex.azs.data.requests;

import android.os.AsyncTask;

import com.quademex.azs.data.Cache;
import com.quademex.azs.data.Station;
import com.quademex.azs.lib.bn_utils.BnUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class LoadJSONStationAsyncTask extends AsyncTask<InputStream, Void, Void> {
    // AsyncTask Callbacks
    @Override
    protected Void doInBackground(InputStream... params) {
        // Only the first stream is read; invalid JSON is printed and skips the final cache write,
        // so only the first mark is left.
        try {
            // Mark our cache as updated
            Cache.markUpdated("petrol_stations_updated");

            // Read new data
            JSONArray incomingJSONArray = new JSONArray(BnUtils.convertStreamToString(params[0]));
            // Parse new data
            Station.synchronizeDataFromJSONArray(incomingJSONArray);

            // Store cache state
            Cache.updateOrCreate("petrol_stations_updated", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
