/*
 * Debug screen that gathers cached values and the user's token and shows them in one editable text
 * field. Each value comes from a Cache entry looked up by key, and a missing entry leaves a
 * default in place. The action-bar home button finishes the activity.
 */
package com.quademex.azs.blocks.company;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.quademex.azs.R;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.ui.bn_app_compat_activity.BnActivity;

public class DebugInfo extends BnActivity {
    private static final String TAG = "SMP token";
    final Activity activity = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        titleTextView.setText(R.string.debug_info);

        LayoutInflater inflater = this.getLayoutInflater();

        View view = inflater.inflate(R.layout.debug_info, null);

        setContentView(view);

        EditText debugTextView = view.findViewById(R.id.debugEditText);
        User user = User.getInstance();
        String status = "";
        String deviceToken = "";
        Cache cache = Cache.getCacheForKey("google_token_sent");
        if (cache != null) {
            status = cache.getValue();
        }

        // Only "1" and "0" map to specific messages. Any other cached value, including a missing
        // entry where status stays "", gives the generic failure text.
        if (status.equals("1"))
            status = "Instance ID отправлен";
        else if (status.equals("0"))
            status = "Сбой отправки Instance ID";
        else
            status = "Сбой отправки";

        cache = Cache.getCacheForKey("google_token");
        if (cache != null) {
            deviceToken = cache.getValue();
        }
        else
            deviceToken = "Нет PushID";

        String version = "";
        cache = Cache.getCacheForKey("VER");
        if (cache != null) {
            version = cache.getValue();
        }
        // The text holds the version, a blank line, the user token, a blank line, then the send
        // status and push token on consecutive lines. A missing version leaves the first line
        // empty.
        debugTextView.setText(String.format("%s\n\n%s\n\n%s\n%s", version, user.getToken(), status, deviceToken));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

    }

    /**
     * Returning true with no items added shows an empty options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // This id is the up arrow enabled in onCreate, and finishing returns to the screen
            // that started this one.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);

    }

}
