/*
 * Radio button that sets the typeface from BnUtils.regularFont in each of its three constructors,
 * after super runs, so it replaces any typeface applied from XML attributes or a style.
 */
package com.quademex.azs.lib.ui.bn_radio_button;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.quademex.azs.lib.bn_utils.BnUtils;

/**
 * Компонент переключатель, с собственным шрифтом
 */

public class BnRadioButton extends AppCompatRadioButton {


    public BnRadioButton(Context context) {
        super(context);
        this.setTypeface(BnUtils.regularFont(context));
    }

    public BnRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(BnUtils.regularFont(context));
    }

    public BnRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface(BnUtils.regularFont(context));
    }
}
