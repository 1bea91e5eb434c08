/*
 * Checks how BnUtils picks the Russian plural form of a unit word from the whole part of a number,
 * shown with two decimals.
 */
package com.quademex.azs.member;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quademex.azs.lib.bn_utils.BnUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluralWordsTest {

    @Test
    public void theWholePartOfTheNumberChoosesTheWord() {
        final Context context = RuntimeEnvironment.getApplication();
        // Whole parts ending in 1, except 11, take the singular, and a minus sign changes nothing.
        assertEquals("1.00 балл", BnUtils.humanize(context, 1, "bn_point"));
        assertEquals("21.00 балл", BnUtils.humanize(context, 21, "bn_point"));
        assertEquals("-21.00 балл", BnUtils.humanize(context, -21, "bn_point"));
        // 2.5 counts as 2, so it takes the form used for endings 2 to 4, like 34.
        assertEquals("2.50 балла", BnUtils.humanize(context, 2.5f, "bn_point"));
        assertEquals("34.00 балла", BnUtils.humanize(context, 34, "bn_point"));
        assertEquals("0.00 баллов", BnUtils.humanize(context, 0, "bn_point"));
        assertEquals("5.00 баллов", BnUtils.humanize(context, 5, "bn_point"));
        // 0, 5 and endings 11 to 14, such as 12 and 112, take the genitive plural.
        assertEquals("12.00 баллов", BnUtils.humanize(context, 12, "bn_point"));
        assertEquals("112.00 баллов", BnUtils.humanize(context, 112, "bn_point"));

        // humanizeVal and humanizeUnit return the number and the word separately, the word with a
        // leading space, and 3.9 counts as 3.
        assertEquals("1021.00", BnUtils.humanizeVal(context, 1021, "bn_ruble"));
        assertEquals(" рубль", BnUtils.humanizeUnit(context, 1021, "bn_ruble"));
        assertEquals(" рубля", BnUtils.humanizeUnit(context, 3.9f, "bn_ruble"));
        assertEquals(" рублей", BnUtils.humanizeUnit(context, 111, "bn_ruble"));
    }
}
