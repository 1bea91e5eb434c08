/*
 * Opens the order history from the drawer and checks the default period, which starts one month
 * before today. It also checks the totals, the list rows and the popups that rows and totals open,
 * then widens the period with the date picker and requests it again. Expected dates are built with
 * BnDateFormatter from the current Calendar, so the test follows the day it runs on. A second
 * account with no operations checks the empty-period alert and the refusal of a from date after
 * the to date.
 */
package com.quademex.azs.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.lib.formatters.date_formatter.BnDateFormatter;
import com.quademex.azs.support.Host;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class OrderHistoryTest extends MemberTest {

    @Test
    public void theLastMonthListsNewestFirstWithTotalsAndReceiptsAndAPickedPeriodIsRequested() {
        signIn("7000000000017", PASSWORD);
        open(R.string.control_panel_menu_order_history);
        final Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        // monthAgo is kept because the picker step reuses its fields and later shifts it by two
        // years.
        assertEquals(BnDateFormatter.formattedDateString(monthAgo), text(R.id.fromEditText));

        assertEquals("207.50 баллов", text(R.id.totalValueTextView));
        assertEquals("-150.00 баллов", text(R.id.spentValueTextView));
        final ListView list = main.findViewById(R.id.orderListView);
        // The count is written as six operations plus one further adapter row; the wider period
        // below is counted as ten plus one the same way.
        assertEquals(6 + 1, list.getCount());
        final View newest = row(list, 0);
        assertEquals(BnDateFormatter.formattedDateString(Calendar.getInstance()),
                ((TextView) newest.findViewById(R.id.subtitleTextView)).getText().toString());
        assertEquals("6.20 баллов", ((TextView) newest.findViewById(R.id.bonusTextView)).getText().toString());

        row(list, 1).performClick();
        Host.settle();
        // Clicking a row opens a popup window, read back through the application's latest popup.
        View popup = popup();
        final Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
        assertEquals(BnDateFormatter.formattedDateString(twoDaysAgo), popupText(popup, R.id.dateDetailTextView));
        assertEquals("АЗС №1", popupText(popup, R.id.nameAzsTextView));
        assertEquals("АИ-95", popupText(popup, R.id.fuelTypeTextView));
        assertEquals("25.36", popupText(popup, R.id.fuelLitrTypeTextView));
        assertEquals("200.00", popupText(popup, R.id.goodsSummaTextView));
        assertEquals("1620.00", popupText(popup, R.id.summaPopupTextView));
        popup.findViewById(R.id.okButton).performClick();

        row(list, 3).performClick();
        popup = popup();
        assertEquals("Бонусы ко дню рождения", popupText(popup, R.id.bonusDescriptionTextView));
        assertTrue(popupText(popup, R.id.typeDescriptionTextView).contains("в день рождения в соответствии с п. 4.6"));
        popup.findViewById(R.id.okButton).performClick();

        tap(R.id.totalValueTextView);
        popup = popup();
        assertEquals("207.50", popupText(popup, R.id.accrualTextView));
        assertEquals("100.00", popupText(popup, R.id.accrualDrTextView));
        assertEquals("-150.00", popupText(popup, R.id.redeemAzsTextView));
        // The breakdown total is accruals plus redemptions, 207.50 + (-150.00) = 57.50; the
        // birthday accrual of 100.00 has its own row.
        assertEquals("57.50", popupText(popup, R.id.totalTextView));
        popup.findViewById(R.id.okButton).performClick();

        tap(R.id.fromEditText);
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker gets the month-ago date moved back two years, read before monthAgo itself
        // changes below.
        picker.updateDate(monthAgo.get(Calendar.YEAR) - 2, monthAgo.get(Calendar.MONTH), monthAgo.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Only now is monthAgo shifted, so the expected text matches what the picker was given.
        monthAgo.add(Calendar.YEAR, -2);
        assertEquals(BnDateFormatter.formattedDateString(monthAgo), text(R.id.fromEditText));
        tap(R.id.requestDataButton);
        // The wider period appears only after requestDataButton is tapped, with four more
        // operations and larger totals.
        assertEquals(10 + 1, list.getCount());
        assertEquals("285.00 баллов", text(R.id.totalValueTextView));
        assertEquals("-185.00 баллов", text(R.id.spentValueTextView));
    }

    @Test
    public void anEmptyPeriodSaysSoAndReversedDatesAreRefused() {
        signIn("7000000000093", PASSWORD);
        open(R.string.control_panel_menu_order_history);
        // An account with no operations gets the no-operations alert on opening, which alert also
        // closes, and its totals are zero.
        assertEquals(string(R.string.control_panel_order_history_no_operation_body), alert());
        assertEquals("0.00 баллов", text(R.id.totalValueTextView));

        type(R.id.fromEditText, "01.02.2025");
        type(R.id.toEditText, "01.01.2025");
        tap(R.id.requestDataButton);
        // A from date one month after the to date is refused with the invalid-dates alert.
        assertEquals(string(R.string.control_panel_order_history_invalid_dates), alert());
    }

    /**
     * Builds a fresh view for the position straight from the adapter, so rows beyond the screen
     * can be clicked without scrolling.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static View popup() {
        // The newest popup window the application recorded must be showing, and its content view
        // holds the fields to check.
        final PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    private static String popupText(View popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }
}
