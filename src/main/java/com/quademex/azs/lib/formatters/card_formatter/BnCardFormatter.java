/*
 * Converts between a plain card number and a hyphenated display form that has the first character
 * alone, then groups of four.
 */
package com.quademex.azs.lib.formatters.card_formatter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class BnCardFormatter {
    /**
     * Example: "123456789" gives "1-2345-6789" and "12345" gives "1-2345"; an empty string returns
     * "" and null throws.
     */
    public static String cardFromString(String card) {
        String res = "";

        if (card.length() > 0) {
            List<String> items = new ArrayList<String>();
            items.add(card.substring(0, 1));

            for (int i = 1; i < card.length(); i += 4) {
                if (card.length() > i + 4) {
                    items.add(card.substring(i, i + 4));
                } else {
                    items.add(card.substring(i));
                    break;
                }
            }

            res = TextUtils.join("-", items);
        }

        return res;
    }

    /**
     * Removes every hyphen, which undoes cardFromString for input that has no hyphens of its own.
     */
    public static String stringFromCard(String card) {
        return card.replace("-", "");
    }
}
