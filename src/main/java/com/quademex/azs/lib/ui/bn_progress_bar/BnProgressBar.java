package com.quademex.azs.lib.ui.bn_progress_bar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.quademex.azs.R;

/**
 * Компонент прогрессбара с фиксированым цветом
 */

public class BnProgressBar extends ProgressBar {
    /**
     * инициализация
     */

    private void init(Context context) {
        // Runs after super so the drawable from XML or style already exists: the spinner's for an
        // indeterminate bar, which has no progress drawable. SRC_IN keeps the drawable's shape and
        // alpha but replaces its colour with bn_color2 on every bar.
        (this.isIndeterminate() ? this.getIndeterminateDrawable() : this.getProgressDrawable()).setColorFilter(context.getResources().getColor(R.color.bn_color2), PorterDuff.Mode.SRC_IN);
    }

    public BnProgressBar(Context context) {
        super(context);
        init(context);
    }

    public BnProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BnProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
}
