/*
 * Badge text view that hides itself unless its text shows a count other than zero, using a
 * TextWatcher that recomputes visibility after every text change.
 */
package com.quademex.azs.lib.ui.bn_text_view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Компонент текстовая метка уведомлений, скрываем метку при пустом тексте или нуле
 */

public class BnBadgeTextView extends BnTextView {

    /**
     * Отслеживает изменения текста и переключает видимость метки
     */
    private class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // Shown for any non-empty text except "0" with optional surrounding spaces: "" and " 0
            // " hide it, "3" shows it, and "00" or spaces only also show it. INVISIBLE keeps the
            // badge's layout space.
            setVisibility((text.length() > 0 && !text.trim().equals("0")) ?  VISIBLE : INVISIBLE);
        }
    }

    /**
     * Starts invisible and adds the watcher only after super, so text set from XML during
     * construction leaves it hidden; only later text changes decide visibility.
     */
    public BnBadgeTextView(Context context) {
        super(context);
        this.setVisibility(INVISIBLE);
        this.addTextChangedListener(new MyTextWatcher());
    }

    public BnBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setVisibility(INVISIBLE);
        this.addTextChangedListener(new MyTextWatcher());
    }

    public BnBadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(INVISIBLE);
        this.addTextChangedListener(new MyTextWatcher());
    }
}
