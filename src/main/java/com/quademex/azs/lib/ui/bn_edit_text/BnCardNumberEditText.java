package com.quademex.azs.lib.ui.bn_edit_text;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.quademex.azs.lib.formatters.card_formatter.BnCardFormatter;

/**
 * Card number field: keeps only digits and shows them grouped like BnCardFormatter, so
 * "1234567890123" reads "1-2345-6789-0123"
 */

public class BnCardNumberEditText extends AppCompatEditText {

    /**
     * Re-formats the text after every change. The text is replaced only when it differs, so the
     * nested change that the replace fires ends the loop.
     */
    private class CardTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            String formatted = BnCardFormatter.cardFromString(text.replaceAll("\\D", ""));
            if (!formatted.equals(text)) {
                s.replace(0, s.length(), formatted);
            }
        }
    }

    public BnCardNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Added first, so the caller's watchers see the formatted text.
        this.addTextChangedListener(new CardTextWatcher());
    }

    /**
     * The card number as digits only, e.g. "1234567890123".
     */
    public String getCardNumber() {
        return BnCardFormatter.stringFromCard(getText().toString());
    }
}
