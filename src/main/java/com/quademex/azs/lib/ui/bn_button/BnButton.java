/*
 * Button whose text uses the typeface from BnUtils.regularFont; each constructor sets it, so the
 * button looks the same whether it is inflated from XML or built in code.
 */
package com.quademex.azs.lib.ui.bn_button;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.quademex.azs.lib.bn_utils.BnUtils;

/**
 * Button with the app font
 */

public class BnButton extends AppCompatButton {

    public BnButton(Context context) {
        super(context);
        this.setTypeface(BnUtils.regularFont(context));
    }

    public BnButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so it overrides any typeface the XML attributes applied.
        this.setTypeface(BnUtils.regularFont(context));
    }

    public BnButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface(BnUtils.regularFont(context));
    }
}
