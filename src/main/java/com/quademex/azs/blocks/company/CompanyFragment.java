/*
 * Shows the company page: a bundled HTML asset in a web view, a version label, and a hidden tap
 * counter that opens DebugInfo. The inflated view is kept in mView and reused on later
 * onCreateView calls. The asset load, link handling and click listener are set again on every
 * call.
 */
package com.quademex.azs.blocks.company;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.blocks.BlockFragment;
import com.quademex.azs.lib.ui.bn_webview.BnWebView;

public class CompanyFragment extends BlockFragment {
    /**
     * This is static, so taps count across instances and survive the fragment being recreated; it
     * goes back to zero only after reaching five.
     */
    private static int count = 0;

    private View mView;
    private BnWebView mAboutWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null;
        }

        if (mView == null) {
            mView = inflater.inflate(R.layout.company, container, false);
            mAboutWebView = mView.findViewById(R.id.aboutWebView);
        }

        mAboutWebView.loadUrl("file:///android_asset/company_about.html");
        mAboutWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs starting with "http" are handed to an external ACTION_VIEW activity, and
                // returning true stops the web view loading them itself. Other URLs, such as local
                // asset links, load in place.
                if (null != url && url.startsWith("http")) {
                    Uri uri = Uri.parse(url);
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                }
                return false;
            }
        });
        TextView versionView = mView.findViewById(R.id.version);
        versionView.setText(String.format("%s\t%s", getString(R.string.version), "1.3.27"));
        // Five taps on the version label open the debug screen
        versionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                count++;
                if (count == 5) {
                    Intent intent = new Intent(getContext(), DebugInfo.class);
                    startActivity(intent);
                    count = 0;
                }
            }
        });
        // A transparent background lets the layout behind show through the page.
        mAboutWebView.setBackgroundColor(Color.TRANSPARENT);
        return mView;
    }


    @Override
    public String getTitle() {
        return getString(R.string.tab_menu_company);
    }
}
