/*
 * Signs in, opens the bonus calculator from the menu and checks the money and bonus totals as the
 * fields and fuel type change, against the three rates that signing in caches. The expected bonus
 * is the fuel cost times the fuel rate, plus other goods times the CALC_STIU rate. For example, 20
 * × 45.5 = 910, and 910 × 0.1 + 100 × 0.3 = 121.
 */
package com.quademex.azs.member;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.quademex.azs.R;
import com.quademex.azs.data.Cache;
import com.quademex.azs.support.Host;

import org.junit.Test;

public class CalcTest extends MemberTest {

    @Test
    public void theCalculatorGivesTheBonusFromTheFetchedRates() {
        signIn("7000000000017", PASSWORD);
        assertEquals("0.3", Cache.getCacheForKey(Cache.CALC_STIU).getValue());
        assertEquals("0.1", Cache.getCacheForKey(Cache.CALC_FUEL).getValue());
        assertEquals("0.15", Cache.getCacheForKey(Cache.CALC_PREMIUM_FUEL).getValue());
        open(R.string.control_panel_menu_calc);
        assertEquals("0.00", text(R.id.moneyTextView));

        type(R.id.fuelAmountEditText, "20");
        type(R.id.fuelPriceEditText, "45.5");
        type(R.id.otherPriceEditText, "100");
        select(2); // АИ-95: regular rate
        assertEquals("1010.00", text(R.id.moneyTextView));
        assertEquals(" рублей", text(R.id.rubTextView));
        assertEquals("121.00", text(R.id.bonusTextView));
        assertEquals(" балл", text(R.id.unitBonusTextView));

        select(4); // ATUM-95: brand rate
        // The brand rate gives 910 × 0.15 + 30 = 166.50, the same for both brand fuels.
        assertEquals("166.50", text(R.id.bonusTextView));
        select(7); // АИ-100: brand rate
        assertEquals("166.50", text(R.id.bonusTextView));

        type(R.id.fuelPriceEditText, "");
        assertEquals("100.00", text(R.id.moneyTextView));
        assertEquals("30.00", text(R.id.bonusTextView));
        // With no price only the goods count, 100 × 0.3 = 30. The unit word follows the number:
        // "балл" for 121 but "баллов" for 30.
        assertEquals(" баллов", text(R.id.unitBonusTextView));
    }

    private void select(int position) {
        ((Spinner) main.findViewById(R.id.fuelSpinner)).setSelection(position);
        Host.settle();
    }
}
