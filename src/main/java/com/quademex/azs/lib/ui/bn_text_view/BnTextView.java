/*
 * Text view whose three constructors each set the typeface from BnUtils.regularFont after super
 * runs, so it overrides any typeface from XML or a style; BnBadgeTextView inherits this font.
 */
package com.quademex.azs.lib.ui.bn_text_view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.quademex.azs.lib.bn_utils.BnUtils;

/**
 * Компонент текстовое поле с собственным шрифтом
 */

public class BnTextView extends AppCompatTextView {

    public BnTextView(Context context) {
        super(context);
        this.setTypeface(BnUtils.regularFont(context));
    }

    public BnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(BnUtils.regularFont(context));
    }

    public BnTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface(BnUtils.regularFont(context));
    }
}
