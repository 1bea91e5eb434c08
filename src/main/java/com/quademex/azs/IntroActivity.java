/*
 * A launch screen that leads into the tabbed main screen and seeds local data on first run. Five
 * buttons each start MainActivity with an "id" extra holding a tab index from 0 to 4, in the same
 * order MainActivity adds its tabs. On creation it requests a token when none is cached and fills
 * any empty region, partner or station store from bundled raw JSON. When opened from a push that
 * carries a campaign or an alert, it jumps straight to the promotions tab. A push that arrives
 * while the activity already exists is handled in onNewIntent instead.
 */
package com.quademex.azs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.quademex.azs.data.Cache;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.Partner;
import com.quademex.azs.data.Region;
import com.quademex.azs.data.Station;
import com.quademex.azs.data.requests.FetchSMPTokenAsyncTask;
import com.quademex.azs.data.requests.LoadJSONStationAsyncTask;
import com.quademex.azs.data.requests.SendPushReceivedAsyncTask;
import com.quademex.azs.lib.bn_utils.BnUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class IntroActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature can't be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.intro);

        LinearLayout cpButtonLinearLayout = (LinearLayout)findViewById(R.id.cpButtonLinearLayout);
        cpButtonLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                // Tab index 0 is the control panel; the other buttons pass 1 to 4 for stations,
                // promotions, phone and company.
                intent.putExtra("id", 0);
                IntroActivity.this.startActivity(intent);
            }
        });

        LinearLayout petrolStationButtonLinearLayout = (LinearLayout)findViewById(R.id.petrolStationButtonLinearLayout);
        petrolStationButtonLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                intent.putExtra("id", 1);
                IntroActivity.this.startActivity(intent);
            }
        });

        LinearLayout promotionButtonLinearLayout = (LinearLayout)findViewById(R.id.promotionButtonLinearLayout);
        promotionButtonLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                intent.putExtra("id", 2);
                IntroActivity.this.startActivity(intent);
            }
        });

        LinearLayout contactButtonLinearLayout = (LinearLayout)findViewById(R.id.contactButtonLinearLayout);
        contactButtonLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                intent.putExtra("id", 3);
                IntroActivity.this.startActivity(intent);
            }
        });

        LinearLayout companyButtonLinearLayout = (LinearLayout)findViewById(R.id.companyButtonLinearLayout);
        companyButtonLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                intent.putExtra("id", 4);
                IntroActivity.this.startActivity(intent);
            }
        });

        // A null cache entry means no token has been stored yet; the request runs as an async
        // task, so onCreate does not wait for it.
        if (Cache.getCacheForKey("token") == null) {
            new FetchSMPTokenAsyncTask().execute();
        }

        // Seeding runs only while the table is empty, so later launches skip the import once any
        // region row exists.
        if (Region.listAll(Region.class).size() == 0) {
            final InputStream rawInputStream = this.getResources().openRawResource(R.raw.region);
            try {
                // The whole resource is read into a string and parsed on the main thread; if
                // parsing throws, synchronization is skipped, the table stays empty and the check
                // repeats on the next launch.
                JSONArray jsonArray = new JSONArray(BnUtils.convertStreamToString(rawInputStream));
                Region.synchronizeDataFromJSONArray(jsonArray);
            } catch (JSONException e) {
            }
        }

        // Partners are seeded the same way from their bundled raw JSON.
        if (Partner.listAll(Partner.class).size() == 0) {
            final InputStream rawInputStream = this.getResources().openRawResource(R.raw.partner);
            try {
                JSONArray jsonArray = new JSONArray(BnUtils.convertStreamToString(rawInputStream));
                Partner.synchronizeDataFromJSONArray(jsonArray);
            } catch (JSONException e) {
            }
        }

        // Unlike regions and partners, the station stream is handed to an async task, so onCreate
        // returns before stations are stored.
        if (Station.listAll(Station.class).size() == 0) {
            final InputStream rawInputStream = this.getResources().openRawResource(R.raw.station);
            new LoadJSONStationAsyncTask().execute(rawInputStream);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Push launches carry these extras; a normal launch has neither, so it falls through
            // and leaves the intro buttons on screen.
            final String campaignId = intent.getStringExtra("campaignId");
            final String alert = intent.getStringExtra("alert");
            // A campaign id takes priority over a bare alert: it is reported with STATUS_READ and
            // forwarded as promoId, which MainActivity passes to the promotions tab as pId.
            if (TextUtils.isEmpty(campaignId) == false) {
                // Пуш с указанием кампании
                final SendPushReceivedAsyncTask sendPushReceivedAsyncTask = new SendPushReceivedAsyncTask(
                        new IUserCallback() {
                            // The result of the read report is ignored.
                            @Override
                            public void dataUpdated(int requestType, int status, String resposeString) {

                            }
                        }, campaignId, SendPushReceivedAsyncTask.STATUS_READ);
                sendPushReceivedAsyncTask.execute();

                final Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.putExtra("id", 2);
                mainIntent.putExtra("promoId", campaignId);
                // MainActivity starts on top of the intro, so going back returns here.
                startActivity(mainIntent);
            } else if (TextUtils.isEmpty(alert) == false) {
                // Пуш без указания кампании
                final Intent mainIntent = new Intent(this, MainActivity.class);
                // A push with only an alert still opens the promotions tab (index 2).
                mainIntent.putExtra("id", 2);
                mainIntent.putExtra("promoId", 0);
                startActivity(mainIntent);
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String alert = intent.getStringExtra("alert");
        final String campaignId = intent.getStringExtra("campaignId");
        if (TextUtils.isEmpty(alert) == false) {
            final Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("id", 2);
            mainIntent.putExtra("promoId", campaignId);
            startActivity(mainIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_intro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; any other item gets the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
