/*
 * Shows one promotion full screen from the img_link and long_text extras that
 * PromotionCurrentFragment sends. The image is loaded with Picasso behind a placeholder. Each part
 * is hidden when its extra is null or blank.
 */
package com.quademex.azs.blocks.promotions;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quademex.azs.R;
import com.quademex.azs.lib.ui.bn_app_compat_activity.BnActivity;
import com.squareup.picasso.Picasso;

public class PromotionDetailActivity extends BnActivity {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in onCreate only finishes this screen, returning to whatever
            // opened it.
            case android.R.id.home: {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion_detail);

        // Callers must supply an extras bundle. Either extra may be absent, and its view is then
        // hidden below.
        String promotionImageLink = getIntent().getExtras().getString("img_link");
        String promotionLongText = getIntent().getExtras().getString("long_text");

        //region << Настройка заголовка >>
        titleTextView.setText("Акция");
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        //endregion

        ImageView imageView = findViewById(R.id.imageView);
        TextView detailtextView = findViewById(R.id.detailTextView);

        if (promotionImageLink != null && promotionImageLink.trim().length() > 0) {
            imageView.setVisibility(View.VISIBLE);
            Picasso.get().load(promotionImageLink).placeholder(R.drawable.placeholder_promotion).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (promotionLongText != null && promotionLongText.trim().length() > 0) {
            detailtextView.setVisibility(View.VISIBLE);
            // The pattern is four characters (backslash, r, backslash, n), not a real line break.
            // So text arriving as a\r\nb is shown on two lines using the platform separator.
            promotionLongText = promotionLongText.replace("\\r\\n", System.getProperty("line.separator"));
            detailtextView.setText(promotionLongText);
        } else {
            detailtextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
