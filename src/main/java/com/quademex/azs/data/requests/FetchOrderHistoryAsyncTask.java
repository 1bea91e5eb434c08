/*
 * Loads the loyalty transaction list for a date range, converting both calendars with
 * BnDateFormatter.sapFormattedDateString when the request is built. On code 100 the ET_TRANS_TAB
 * table goes to TransactionHistory.parseResponse and the first totals row goes to totalPoints.
 * Code 120 empties the stored result. ACCESS_TOKEN_TIMED_OUT logs the user in again and requests
 * the same range through User.fetchOrderHistory, or logs out and reports AUTH_TOKEN_TIMED_OUT if
 * the login fails.
 */
package com.quademex.azs.data.requests;

import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.TransactionHistory;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_request_task.IRequestProcess;
import com.quademex.azs.lib.formatters.date_formatter.BnDateFormatter;

import java.util.Calendar;

import org.ksoap2.serialization.SoapObject;

public class FetchOrderHistoryAsyncTask extends BnRequestTask implements IRequestProcess {

    public static final int FETCH_ORDER_HISTORY_SUCCESS = 100;
    public static final int FETCH_ORDER_HISTORY_SUCCESS_EMPTY = 120;

    /**
     * Both calendars are kept as fields because they are used twice: once to build the request and
     * again to repeat it after a relogin.
     */
    private final Calendar mFromCalendar;
    private final Calendar mToCalendar;

    public FetchOrderHistoryAsyncTask(IUserCallback callback, Calendar fromCalendar, Calendar toCalendar) {
        super(callback, "getLoyTransListV3", User.getInstance().getToken());

        this.mFromCalendar = fromCalendar;
        this.mToCalendar = toCalendar;
    }

    @Override
    public void prepareRequest(SoapObject request) {
        request.addProperty("IV_ATOKEN", User.getInstance().getAccessToken());
        request.addProperty("IV_DATE_FROM", BnDateFormatter.sapFormattedDateString(mFromCalendar));
        request.addProperty("IV_DATE_TO", BnDateFormatter.sapFormattedDateString(mToCalendar));
    }

    @Override
    public int postExecute(SoapObject response) {
        SoapObject stat = (SoapObject) response.getProperty("ET_STAT");
        SoapObject entity = (SoapObject) stat.getProperty(0);
        int code = Integer.parseInt(entity.getPrimitivePropertyAsString("CODE").trim());

        if (code == FETCH_ORDER_HISTORY_SUCCESS) {
            TransactionHistory.parseResponse((SoapObject) response.getProperty("ET_TRANS_TAB"));

            // заполняем итоги
            SoapObject total_tab = (SoapObject) response.getProperty("ET_TOTAL");

            // Only the first row of ET_TOTAL is passed to totalPoints.
            SoapObject total_entity = (SoapObject) total_tab.getProperty(0);
            TransactionHistory.totalPoints(total_entity);
        } else if (code == FETCH_ORDER_HISTORY_SUCCESS_EMPTY) {
            // Both the list and the totals are cleared, so code 120 leaves no figures from an
            // earlier range.
            TransactionHistory.getLastResult().clear();
            TransactionHistory.clearTotal();
        } else if (code == ACCESS_TOKEN_TIMED_OUT) {
            User.getInstance().login(((requestCode, resultCode, message) -> {
                if (resultCode == FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS) {
                    // The retry reuses the stored calendars, so the repeated request covers the
                    // same range as the first.
                    User.getInstance().fetchOrderHistory(getCallback(), mFromCalendar, mToCalendar);
                } else {
                    User.getInstance().logOut();
                    getCallback().dataUpdated(requestCode, AUTH_TOKEN_TIMED_OUT, "User credentials changed!");
                }
            }));
        }

        return code;
    }

}
