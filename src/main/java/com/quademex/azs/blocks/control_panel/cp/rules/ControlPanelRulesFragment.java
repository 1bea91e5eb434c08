/*
 * Shows a bundled HTML page of rules in a transparent web view inside a fragment, and sends web
 * links out of the app to whatever handles them instead of loading them in place.
 */
package com.quademex.azs.blocks.control_panel.cp.rules;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.quademex.azs.R;
import com.quademex.azs.lib.ui.bn_webview.BnWebView;

public class ControlPanelRulesFragment extends Fragment {

    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == container) {
            return null;
        }

        // Inflated once and kept, so later calls reuse it; the web view setup below still runs on
        // each call.
        if (mView == null) {
            mView = inflater.inflate(R.layout.control_panel_rules, container, false);
        }

        BnWebView webView = mView.findViewById(R.id.rulesWebView);
        webView.loadUrl("file:///android_asset/control_panel_rules.html");
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url ) {
                boolean res = false;
                // http(s) links are opened outside the app
                if( url != null && url.startsWith( "http" ) ) {
                    // The new-task flag lets the launch succeed even when the view's context is
                    // not an Activity.
                    view.getContext().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse ( url ) ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
                    res = true;
                }
                return res;
            }
        });

        Button downloadButton = mView.findViewById(R.id.downloadButton);
        final Activity activity = getActivity();
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return mView;

    }


}
