package com.quademex.azs.lib.ui.bn_app_compat_activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.quademex.azs.lib.ui.bn_text_view.BnTextView;

/**
 * Base activity whose action bar shows a centred title in the app font
 */

public class BnActivity extends AppCompatActivity {

    /**
     * The action bar's title; subclasses set its text instead of calling setTitle
     */
    protected TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any setContentView, so subclasses may set the title first. Without an
        // action bar the view exists but is not shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar's themed context gives the text the bar's colour.
            titleTextView = new BnTextView(actionBar.getThemedContext());
            titleTextView.setTextSize(18);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(titleTextView, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        } else {
            titleTextView = new BnTextView(this);
        }
    }
}
