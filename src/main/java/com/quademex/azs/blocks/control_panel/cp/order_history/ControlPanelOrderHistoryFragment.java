/*
 * Shows the user's transaction history for a date range and a popup that breaks down the point
 * totals. onCreateView builds or reuses the view and fills the two date fields, whose date pickers
 * write back into both the text and the matching Calendar. On first creation it opens a progress
 * dialog and calls User.fetchOrderHistory. The request button repeats that fetch once it has
 * checked that the range is in order. Results reach mFetchCallback, which closes the dialog, reads
 * the static results and totals of TransactionHistory, fills the list and the summary values, and
 * moves mInitialyLoaded on so that a re-created view does not fetch again.
 */
package com.quademex.azs.blocks.control_panel.cp.order_history;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quademex.azs.R;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.TransactionHistory;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.FetchOrderHistoryAsyncTask;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_utils.BnUtils;
import com.quademex.azs.lib.formatters.date_formatter.BnDateFormatter;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ControlPanelOrderHistoryFragment extends Fragment {

    /**
     * Inflated only once and returned again by each later onCreateView call, so field contents and
     * the list survive re-creation of the view.
     */
    private View mView;

    private EditText mFromDate;
    private EditText mToDate;
    /**
     * Default to one month ago and now. The date pickers write into these objects, so a re-created
     * view shows the last picked dates.
     */
    private Calendar mOrderHistoryFromDate;
    private Calendar mOrderHistoryToDate;
    private ListView mOrderListView;
    private Button mRequestOrderHistoryButton;

    private TextView mTotalValueTextView;
    private TextView mSpentValueTextView;

    private BnProgressDialog mProgressDialog;

    /**
     * Holds whatever list TransactionHistory.getLastResult() returned, after Collections.reverse
     * has turned that same list around.
     */
    private List<TransactionHistory> mData;

    private View mSpentLayout;
    private View mTotalLayout;

    /**
     * Created and added to the list only while null, so re-running onCreateView on the same
     * fragment never adds a second footer.
     */
    private View footer;
    private TextView mSpentAllTextView;
    private TextView mTotalTextView;

    /**
     * Fills the breakdown popup from TransactionHistory's static values, each with two decimals in
     * the default locale. Accruals turn bn_color2 above 0.01. Redemptions turn red when their
     * absolute value exceeds 0.01, whatever the sign. The total turns bn_color2 above 0.01 or red
     * below -0.01, so for example -0.005 keeps the layout's default color.
     */
    private final View.OnClickListener mTotalDetailClickListener = view -> {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View popup = inflater.inflate(R.layout.control_panel_order_history_detail_popup_total, null);

        TextView accrualTextView = (TextView) popup.findViewById(R.id.accrualTextView);
        accrualTextView.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistory.getAccrual()));
        if (TransactionHistory.getAccrual() > 0.01) {
            accrualTextView.setTextColor(getActivity().getResources().getColor(R.color.bn_color2));
        }

        TextView accrualAzsTextView = (TextView) popup.findViewById(R.id.accrualAzsTextView);
        accrualAzsTextView.setText(String.format(Locale.getDefault(),"%.2f", TransactionHistory.getAccrualAzs()));
        if (TransactionHistory.getAccrualAzs() > 0.01) {
            accrualAzsTextView.setTextColor(getActivity().getResources().getColor(R.color.bn_color2));
        }

        TextView accrualDrTextView = (TextView) popup.findViewById(R.id.accrualDrTextView);
        accrualDrTextView.setText(String.format(Locale.getDefault(),"%.2f", TransactionHistory.getAccrualDr()));
        if (TransactionHistory.getAccrualDr() > 0.01) {
            accrualDrTextView.setTextColor(getActivity().getResources().getColor(R.color.bn_color2));
        }

        TextView accrualPrmTextView = (TextView) popup.findViewById(R.id.accrualPrmTextView);
        accrualPrmTextView.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistory.getAccrualPrm()));
        if (TransactionHistory.getAccrualPrm() > 0.01) {
            accrualPrmTextView.setTextColor(getActivity().getResources().getColor(R.color.bn_color2));
        }

        TextView redeemTextView = (TextView) popup.findViewById(R.id.redeemTextView);
        redeemTextView.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistory.getRedeem()));
        if (Math.abs(TransactionHistory.getRedeem()) > 0.01) {
            redeemTextView.setTextColor(getActivity().getResources().getColor(android.R.color.holo_red_dark));
        }

        TextView redeemAzsTextView = (TextView) popup.findViewById(R.id.redeemAzsTextView);
        redeemAzsTextView.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistory.getRedeemAzs()));
        if (Math.abs(TransactionHistory.getRedeemAzs()) > 0.01) {
            redeemAzsTextView.setTextColor(getActivity().getResources().getColor(android.R.color.holo_red_dark));
        }

        TextView redeemDrTextView = (TextView) popup.findViewById(R.id.redeemDrTextView);
        redeemDrTextView.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistory.getRedeemDr()));
        if (Math.abs(TransactionHistory.getRedeemDr()) > 0.01) {
            redeemDrTextView.setTextColor(getActivity().getResources().getColor(android.R.color.holo_red_dark));
        }

        TextView redeemExpTextView = (TextView) popup.findViewById(R.id.redeemExpTextView);
        redeemExpTextView.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistory.getRedeemExp()));
        if (Math.abs(TransactionHistory.getRedeemExp()) > 0.01) {
            redeemExpTextView.setTextColor(getActivity().getResources().getColor(android.R.color.holo_red_dark));
        }

        TextView totalTextView = (TextView) popup.findViewById(R.id.totalTextView);
        totalTextView.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistory.getAllTotalPoints()));
        if (TransactionHistory.getAllTotalPoints() > 0.01) {
            totalTextView.setTextColor(getActivity().getResources().getColor(R.color.bn_color2));
        } else if (TransactionHistory.getAllTotalPoints() < -0.01) {
            totalTextView.setTextColor(getActivity().getResources().getColor(android.R.color.holo_red_dark));
        }

        // Real size includes any system bars. On a display 1080 px wide the popup ends up 980 px
        // wide, overriding the MATCH_PARENT width given to the constructor.
        Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;

        // Raw pixel values, not density-scaled.
        popup.setPadding(80, 20, 80, 80);
        final PopupWindow popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        // A focusable popup takes input focus away from the fragment, so keys such as back go to
        // the popup.
        popupWindow.setFocusable(true);
        popupWindow.setWidth(width - 100);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

        popup.setBackgroundColor(getActivity().getResources().getColor(android.R.color.white));
        popup.setBackground(getActivity().getDrawable(R.drawable.border_edit));
        // The OK button is the popup's own dismiss control.
        final Button okButton = (Button) popup.findViewById(R.id.okButton);
        okButton.setOnClickListener(v -> popupWindow.dismiss());
    };

    /**
     * Load states of the first automatic fetch: not started, in flight, finished with a success
     * result.
     */
    private static final int LOADED_NOT     = 0;
    private static final int LOADED_LOADING = 1;
    private static final int LOADED_DONE    = 2;
    private int mInitialyLoaded = LOADED_NOT;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment supplies no view at all.
        if (container == null) {
            return null;
        }
        if (mView == null) {
            mView = inflater.inflate(R.layout.control_panel_order_history, container, false);
        }

        if (mOrderHistoryFromDate == null) {
            mOrderHistoryFromDate = Calendar.getInstance();
            mOrderHistoryFromDate.add(Calendar.MONTH, -1);
        }
        if (mOrderHistoryToDate == null) {
            mOrderHistoryToDate = Calendar.getInstance();
        }

        mFromDate = (EditText)mView.findViewById(R.id.fromEditText);
        // Writes dd.MM.yyyy with zero padding; Calendar months are zero-based, hence the +1. Day 5
        // of month index 2 gives "05.03." then the four-digit year. The request button parses this
        // same text back.
        mFromDate.setText(String.format("%02d", mOrderHistoryFromDate.get(Calendar.DAY_OF_MONTH)) + "." +
                String.format("%02d", mOrderHistoryFromDate.get(Calendar.MONTH) + 1) + "." +
                mOrderHistoryFromDate.get(Calendar.YEAR));
        // Focus gain catches the first tap on an unfocused field, and the click listener catches
        // later taps while it already has focus, so either way the picker opens.
        mFromDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    showDateDialog(mFromDate, mOrderHistoryFromDate);
                }
            }
        });
        mFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog(mFromDate, mOrderHistoryFromDate);
            }
        });

        mToDate = (EditText)mView.findViewById(R.id.toEditText);
        mToDate.setText(String.format("%02d", mOrderHistoryToDate.get(Calendar.DAY_OF_MONTH)) + "." +
                String.format("%02d", mOrderHistoryToDate.get(Calendar.MONTH) + 1) + "." +
                mOrderHistoryToDate.get(Calendar.YEAR));
        mToDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    showDateDialog(mToDate, mOrderHistoryToDate);
                }
            }
        });
        mToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog(mToDate, mOrderHistoryToDate);
            }
        });

        // A non-empty balance description hides both summary rows. A successful fetch later makes
        // them visible again regardless.
        String balanceDesc = User.getInstance().getBalanceDesc();

        mTotalLayout = mView.findViewById(R.id.totalLayout);
        mSpentLayout = mView.findViewById(R.id.spentLayout);
        if (balanceDesc.equals("")) {
            mTotalLayout.setVisibility(View.VISIBLE);
            mSpentLayout.setVisibility(View.VISIBLE);
        } else {
            mTotalLayout.setVisibility(View.GONE);
            mSpentLayout.setVisibility(View.GONE);
        }

        // Every summary label and value opens the same breakdown popup.
        mSpentAllTextView = (TextView) mView.findViewById(R.id.spentAllTextView);
        mSpentAllTextView.setText(getString(R.string.control_panel_order_history_spent_month));
        mSpentAllTextView.setOnClickListener(mTotalDetailClickListener);

        mTotalTextView = (TextView) mView.findViewById(R.id.totalTextView);
        mTotalTextView.setText(getString(R.string.control_panel_order_history_total_month));
        mTotalTextView.setOnClickListener(mTotalDetailClickListener);

        mTotalValueTextView = (TextView)mView.findViewById(R.id.totalValueTextView);
        mTotalValueTextView.setOnClickListener(mTotalDetailClickListener);

        mSpentValueTextView = (TextView)mView.findViewById(R.id.spentValueTextView);
        mSpentValueTextView.setOnClickListener(mTotalDetailClickListener);

        mOrderListView = (ListView)mView.findViewById(R.id.orderListView);

        final Activity activity = getActivity();
        mRequestOrderHistoryButton = (Button)mView.findViewById(R.id.requestDataButton);
        mRequestOrderHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dates come from the text fields rather than the Calendars. Equal dates pass the
                // check; only a start after the end shows the alert.
                Calendar fromCalendar = BnDateFormatter.calendarFromFormattedDateString(mFromDate.getText().toString());
                Calendar toCalendar = BnDateFormatter.calendarFromFormattedDateString(mToDate.getText().toString());

                if (fromCalendar.getTimeInMillis() <= toCalendar.getTimeInMillis()) {
                    mProgressDialog = BnProgressDialog.show(activity);
                    User.getInstance().fetchOrderHistory(mFetchCallback, fromCalendar, toCalendar);
                } else {
                    BnUtils.showAlertDialog(activity, R.string.bn_error,
                            R.string.control_panel_order_history_invalid_dates);
                }
            }
        });

        // On first creation a dialog covers the initial fetch. On later creations any dialog still
        // referenced is cancelled, but the field keeps pointing to it until the callback clears
        // it.
        if (mInitialyLoaded == LOADED_NOT) {
            mProgressDialog = BnProgressDialog.show(getContext());
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
            }
        }

        // Moves to LOADING before the call, so a view re-created while the request runs does not
        // start a second initial fetch.
        if (mInitialyLoaded == LOADED_NOT) {
            mInitialyLoaded = LOADED_LOADING;
            User.getInstance().fetchOrderHistory(
                    mFetchCallback,
                    BnDateFormatter.calendarFromFormattedDateString(mFromDate.getText().toString()),
                    BnDateFormatter.calendarFromFormattedDateString(mToDate.getText().toString())
            );
        }

        if (footer == null) {
            footer = createFooter();
            mOrderListView.addFooterView(footer);
        }

        // Underlines the whole existing text of the rules label. A tap hides the keyboard and
        // opens a fixed web page via ACTION_VIEW.
        TextView rulesOrderTextView = (TextView) mView.findViewById(R.id.rulesOrderTextView);
        SpannableString spanString = new SpannableString(rulesOrderTextView.getText());
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        rulesOrderTextView.setText(spanString);
        rulesOrderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // activity was captured when the view was built and can be null if the fragment
                // had no activity then.
                if (activity != null) {
                    BnUtils.hideKeyboard(activity);
                    activity.startActivity(new Intent(
                            Intent.ACTION_VIEW, Uri.parse("https://loyalty-portal.example/loyalty/about/#p4-10")));
                }
            }
        });

        return mView;
    }

    private View createFooter() {
        return getLayoutInflater().inflate(R.layout.control_panel_order_history_footer, null);
    }

    /**
     * Handles both the initial fetch and button-triggered fetches. It depends on
     * TransactionHistory having been filled by the request before dataUpdated runs.
     */
    private final IUserCallback mFetchCallback = new IUserCallback() {
        @Override
        public void dataUpdated(int status, int result, String error) {
            // Records whether a progress dialog was open, then closes and clears it. A second
            // callback arriving with no dialog open therefore shows no HTTP error.
            boolean isProgressDialogWasActive = false;
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
                isProgressDialogWasActive = true;
            }
            // Under HTTP_OK only the two success results and an expired token are handled. Any
            // other result just closes the dialog and leaves mInitialyLoaded unchanged.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    switch (result) {
                        case FetchOrderHistoryAsyncTask.FETCH_ORDER_HISTORY_SUCCESS:
                        case FetchOrderHistoryAsyncTask.FETCH_ORDER_HISTORY_SUCCESS_EMPTY:
                            // An empty result shows the notice but still continues below, so the
                            // list gets an empty adapter and the totals are refreshed.
                            if (TransactionHistory.getLastResult().isEmpty()) {
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.control_panel_order_history_no_operation_title)
                                        .setMessage(R.string.control_panel_order_history_no_operation_body)
                                        .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).create();
                                alertDialog.show();
                                BnUtils.makePrettyDialog(alertDialog);
                            }

                            mSpentLayout.setVisibility(View.VISIBLE);
                            mTotalLayout.setVisibility(View.VISIBLE);

                            // Only a success result marks the initial load as done.
                            mInitialyLoaded = LOADED_DONE;
                            mData = TransactionHistory.getLastResult();
                            // Reverses the returned list in place before handing it to the
                            // adapter.
                            Collections.reverse(mData);
                            ControlPanelOrderHistoryAdapter adapter = new ControlPanelOrderHistoryAdapter(getActivity(), mData);
                            mOrderListView.setAdapter(adapter);

                            // The short summary shows only accrual and redeem; the popup shows the
                            // full breakdown including the other accrual and redeem kinds.
                            mTotalValueTextView.setText(BnUtils.humanize(getActivity(), TransactionHistory.getAccrual(), "bn_point"));
                            mSpentValueTextView.setText(BnUtils.humanize(getActivity(), TransactionHistory.getRedeem(), "bn_point"));
                            break;
                        case BnRequestTask.AUTH_TOKEN_TIMED_OUT:
                            BnUtils.showHttpError(getActivity(), BnRequestTask.AUTH_TOKEN_TIMED_OUT);
                            break;
                    }
                    break;
                default:
                    if (isProgressDialogWasActive) {
                        // Errors are shown only while a progress dialog was still open
                        BnUtils.showHttpError(getActivity(), status);
                    }
                    break;
            }
        }
    };

    /**
     * The picked date is written into the text field and into calendar, so the picker opens on it
     * again and a re-created view shows it. Requests always parse the text.
     */
    public void showDateDialog(EditText editText, Calendar calendar) {
        Activity activity = getActivity();
        // The picker opens on the date currently held in calendar, not on the field text, so a
        // hand-edited field does not move it.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                activity,
                (view, year, month, dayOfMonth) -> {
                    // set(year, month, day) leaves the time of day as it was. Because this mutates
                    // the Calendar the fragment holds, the picked date persists across view
                    // re-creation. month is zero-based here, hence month + 1 in the text.
                    calendar.set(year, month, dayOfMonth);
                    editText.setText(
                            String.format("%02d", dayOfMonth) + "." +
                                    String.format("%02d", month + 1) + "." + year
                    );
                    // Closes any soft keyboard the field's focus opened.
                    BnUtils.hideKeyboard(activity);
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        datePickerDialog.show();
    }

}
