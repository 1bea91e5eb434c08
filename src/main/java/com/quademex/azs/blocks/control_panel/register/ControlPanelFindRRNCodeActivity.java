/*
 * Shows the rrn_code drawable in a SubsamplingScaleImageView, which can be panned and zoomed. The
 * screen has a fixed title and an up arrow that closes it.
 */
package com.quademex.azs.blocks.control_panel.register;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quademex.azs.R;
import com.quademex.azs.lib.ui.bn_app_compat_activity.BnActivity;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class ControlPanelFindRRNCodeActivity extends BnActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // экран
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // кнопка назад
        // titleTextView is inherited from BnActivity.
        titleTextView.setText(R.string.control_panel_register_RRN_code_in_check);

        //разметка
        View contentView = getLayoutInflater().inflate(R.layout.control_panel_registration_find_rrn_code, null);
        setContentView(contentView);

        SubsamplingScaleImageView imageView = findViewById(R.id.imageView);
        // Loading by resource id lets the view decode the image itself at the resolution the
        // current zoom needs.
        ImageSource imageResource = ImageSource.resource(R.drawable.rrn_code);
        imageView.setImage(imageResource);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the bar shows only the title and the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow closes this activity instead of navigating to a declared parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
