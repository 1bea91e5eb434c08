/*
 * Binds each TransactionHistory entry of a list into an order-history row showing a title, a date,
 * a bonus-points amount and, for ticketed entries, a money amount. Tapping a row opens a centered
 * PopupWindow. An entry with an empty ticket gets a popup built only from its own fields. An entry
 * with a ticket shows a progress dialog, clears the static TransactionHistoryDetail, and asks
 * User.getInstance().fetchOrderHistoryDetail for that ticket; the callback then reads
 * TransactionHistoryDetail's static getters to fill a detail popup. In both popups the OK button
 * dismisses the window and clears the detail again, so stale values never carry into the next tap.
 */
package com.quademex.azs.blocks.control_panel.cp.order_history;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.TransactionHistory;
import com.quademex.azs.data.TransactionHistoryDetail;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.FetchOrderHistoryDetailAsyncTask;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_utils.BnUtils;
import com.quademex.azs.lib.formatters.date_formatter.BnDateFormatter;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

public class ControlPanelOrderHistoryAdapter extends ArrayAdapter<TransactionHistory> {

    /**
     * Cast to Activity for inflation and for the window manager, so a non-Activity context here
     * throws ClassCastException as soon as a row is bound or tapped.
     */
    private final Context mContext;
    /**
     * The same list handed to the superclass; getCount and getView read it directly, so changes to
     * it show after the adapter is notified.
     */
    private final List<TransactionHistory> mData;
    /**
     * Holds the dialog shown while a detail request is pending; the callback cancels it, nulls it
     * and uses that to decide whether a non-200 error should be reported.
     */
    private BnProgressDialog mProgressDialog;
    public ControlPanelOrderHistoryAdapter(Context context, List<TransactionHistory> data) {
        super(context, R.layout.control_panel_order_history_row, data);
        this.mData = data;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // Row count comes straight from mData rather than from the superclass copy of the list.
        return mData.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one; a fresh row is inflated with no parent, so layout
        // params from a parent are not applied.
        if (convertView == null) {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.control_panel_order_history_row, null);
        }

        TransactionHistory history = mData.get(position);
        // Captured here so the click listener below requests details for this exact entry.
        String ticket = mData.get(position).getTicket();
        TextView title = convertView.findViewById(R.id.titleTextView);
        // A non-empty type is preferred as the title; a null or empty type falls back to the
        // entry's text.
        if (history.getType() != null && history.getType().length() > 0) {
            title.setText(history.getType());
        } else {
            title.setText(history.getText());
        }
        ((TextView)convertView.findViewById(R.id.subtitleTextView)).setText(BnDateFormatter.formattedDateString(history.getDate()));
        TextView bonus= convertView.findViewById(R.id.bonusTextView);
        // Points are turned into a display string by BnUtils.humanize with the "bn_point" key.
        bonus.setText(BnUtils.humanize(mContext, history.getPayedPoints(), "bn_point"));
        TextView money = convertView.findViewById(R.id.moneyTextView);
        // getTicket() must be non-null here, since equals is called on it; an empty ticket means
        // no money column.
        if (history.getTicket().equals("")) {
            money.setVisibility(View.GONE);
        }
        else {money.setVisibility(View.VISIBLE);
            // Money uses two decimals in the device locale plus a currency string, e.g. 123.4
            // becomes "123.40" followed by the currency, with a comma separator in some locales.
            money.setText(String.format(Locale.getDefault(), "%.2f", history.getPayedMoney()) + " " + getContext().getString(R.string.control_panel_order_history_currency));
        }
        // Only amounts above 0.01 get bn_color2; zero, negative values and tiny values such as
        // 0.005 are shown in red.
        if (history.getPayedPoints() > 0.01) {
            bonus.setTextColor(mContext.getResources().getColor(R.color.bn_color2));
        } else {
            bonus.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_dark));
        }
        // The listener is set again on every bind, so a recycled row always opens the popup for
        // the entry it currently shows.
        convertView.setOnClickListener(view -> {
            // Entries without a ticket need no server call: the popup is built from the row's own
            // type, points and description.
            if (history.getTicket().equals("")) {
                @SuppressLint("InflateParams") View popupView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.control_panel_order_history_detail_popup_no_ticket, null);
                popupView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                popupView.setBackground(getContext().getDrawable(R.drawable.border_edit));
                TextView bonusDescriptionTextView = popupView.findViewById(R.id.bonusDescriptionTextView);
                TextView bonusTextView = popupView.findViewById(R.id.bonusTextView);
                TextView typeDescriptionTextView = popupView.findViewById(R.id.typeDescriptionTextView);
                bonusDescriptionTextView.setText(history.getType());
                // Points in the popup are shown with two decimals, unlike the humanized text in
                // the row.
                bonusTextView.setText(String.format(Locale.getDefault(),"%.2f",history.getPayedPoints()));
                // An empty description hides its view entirely, so no blank line is left in the
                // popup.
                if (history.getDescriptionType().toString().equals("")) {
                    typeDescriptionTextView.setVisibility(View.GONE);
                } else {
                    typeDescriptionTextView.setVisibility(View.VISIBLE);
                    typeDescriptionTextView.setText(history.getDescriptionType());
                }
                // Makes links inside the description text clickable.
                typeDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
                typeDescriptionTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                typeDescriptionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                // getRealSize includes system decoration areas, so the width is the full physical
                // screen width in pixels.
                Display currentDisplay = ((Activity) mContext).getWindowManager().getDefaultDisplay();
                Point realSize = new Point();
                currentDisplay.getRealSize(realSize);
                int screenWidth = realSize.x;
                // Padding values are raw pixels, not density-scaled units.
                popupView.setPadding(80, 20, 80, 80);
                // MATCH_PARENT is only the starting width; it is replaced just below with the
                // screen width minus 100 pixels, e.g. 1080 becomes 980.
                PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setTouchable(true);
                popupWindow.setFocusable(true);
                // set width
                popupWindow.setWidth(screenWidth - 100);
                // set location
                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                Button okButton = popupView.findViewById(R.id.okButton);
                // Closing the popup also clears the shared detail, matching the clear done before
                // a ticketed request.
                okButton.setOnClickListener(view1 -> {
                    popupWindow.dismiss();
                    TransactionHistoryDetail.clearDetail();
                });
            } else {
                // The dialog is shown before the request and the detail is cleared first, so the
                // popup built in the callback cannot show values left from an earlier ticket.
                mProgressDialog = BnProgressDialog.show(getContext());
                TransactionHistoryDetail.clearDetail();
                // Receives the HTTP status and an application result code; the data argument is
                // not read, since the popup reads the static TransactionHistoryDetail instead.
                IUserCallback callback = (httpCode, appCode, data) -> {
                    // True only when this callback found a pending dialog; it gates the generic
                    // HTTP error at the end.
                    Boolean dismissed = false;
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                        mProgressDialog = null;
                        dismissed = true;
                    }
                    // Only HTTP 200 can lead to a popup; both success codes open it, an empty
                    // result simply leaving the detail fields at their cleared values.
                    if (httpCode == HttpURLConnection.HTTP_OK) {
                        if (appCode == FetchOrderHistoryDetailAsyncTask.FETCH_ORDER_HISTORY_SUCCESS || appCode == FetchOrderHistoryDetailAsyncTask.FETCH_ORDER_HISTORY_SUCCESS_EMPTY) {
                            // A new popup view is inflated on every response, so visibility starts
                            // from the layout defaults each time.
                            @SuppressLint("InflateParams") View popupView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.control_panel_order_history_detail_popup, null);
                            popupView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                            popupView.setBackground(mContext.getResources().getDrawable(R.drawable.border_edit));
                            TextView date = popupView.findViewById(R.id.dateDetailTextView);
                            TextView bonusFuel = popupView.findViewById(R.id.bonusTypeFuelTextView);
                            TextView fuelBonus = popupView.findViewById(R.id.fuelBonusTypeTextView);
                            TextView bonusGoods = popupView.findViewById(R.id.bonusTypeGoodsTextView);
                            TextView goodsBonus = popupView.findViewById(R.id.goodsBonusTypeTextView);
                            TextView popupSumma = popupView.findViewById(R.id.summaPopupTextView);
                            TextView popupBonus = popupView.findViewById(R.id.bonusPopupTextView);
                            TextView bonusType = popupView.findViewById(R.id.bonusTypePopupTextView);
                            TextView popupSummaLabel = popupView.findViewById(R.id.summaPopupLabelTextView);
                            // Every bonus and total view starts hidden; the checks below show only
                            // those that apply.
                            bonusType.setVisibility(View.GONE);
                            popupBonus.setVisibility(View.GONE);
                            popupSummaLabel.setVisibility(View.GONE);
                            popupSumma.setVisibility(View.GONE);
                            bonusFuel.setVisibility(View.GONE);
                            fuelBonus.setVisibility(View.GONE);
                            bonusGoods.setVisibility(View.GONE);
                            goodsBonus.setVisibility(View.GONE);
                            // When neither goods nor fuel earned a bonus, the combined total and
                            // combined bonus are shown instead.
                            if (TransactionHistoryDetail.getGoodsBonus() == 0 && TransactionHistoryDetail.getFuelBonus() == 0) {
                                bonusType.setVisibility(View.VISIBLE);
                                popupBonus.setVisibility(View.VISIBLE);
                                popupSummaLabel.setVisibility(View.VISIBLE);
                                popupSumma.setVisibility(View.VISIBLE);
                                popupSumma.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistoryDetail.getDetailSumma()));
                                popupBonus.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistoryDetail.getDetailBonus()));
                            }
                            // Math.abs(x) != 0 is the same test as x != 0, so negative goods
                            // bonuses are shown too, labeled with the bonus type.
                            if (Math.abs(TransactionHistoryDetail.getGoodsBonus()) != 0) {
                                bonusGoods.setVisibility(View.VISIBLE);
                                goodsBonus.setVisibility(View.VISIBLE);
                                bonusGoods.setText(TransactionHistoryDetail.getTypeBonus());
                                goodsBonus.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistoryDetail.getGoodsBonus()));
                            }
                            // Same rule for fuel: any non-zero fuel bonus shows its own labeled
                            // line.
                            if (Math.abs(TransactionHistoryDetail.getFuelBonus()) != 0) {
                                bonusFuel.setVisibility(View.VISIBLE);
                                fuelBonus.setVisibility(View.VISIBLE);
                                bonusFuel.setText(TransactionHistoryDetail.getTypeBonus());
                                fuelBonus.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistoryDetail.getFuelBonus()));
                            }

                            // When both goods and fuel sums are non-zero, the totals are shown as
                            // well, e.g. goods 100 and fuel 500 show total and bonus lines
                            // alongside the per-type bonus lines.
                            if (Math.abs(TransactionHistoryDetail.getGoodsSumma()) != 0 && Math.abs(TransactionHistoryDetail.getFuelSumma()) != 0) {
                                bonusType.setVisibility(View.VISIBLE);
                                popupBonus.setVisibility(View.VISIBLE);
                                popupSummaLabel.setVisibility(View.VISIBLE);
                                popupSumma.setVisibility(View.VISIBLE);
                                popupSumma.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistoryDetail.getDetailSumma()));
                                popupBonus.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistoryDetail.getDetailBonus()));
                            }
                            // An empty date shows "-"; otherwise the string is parsed with
                            // calendarFromSapFormattedDateString and then formatted like the row
                            // date.
                            if (TransactionHistoryDetail.getDetailDate().isEmpty()) {
                                date.setText("-");
                            } else {
                                date.setText(BnDateFormatter.formattedDateString(BnDateFormatter.calendarFromSapFormattedDateString(TransactionHistoryDetail.getDetailDate())));
                            }
                            TextView nameAZS = popupView.findViewById(R.id.nameAzsTextView);
                            // An empty station name falls back to a default string resource.
                            if (TransactionHistoryDetail.getAzs().isEmpty()) {
                                nameAZS.setText(R.string.control_panel_order_history_popup_default_name_azs);
                            } else {
                                nameAZS.setText(TransactionHistoryDetail.getAzs());
                            }
                            // An empty bonus type falls back to the "bonus spent" string resource.
                            if (TransactionHistoryDetail.getTypeBonus().isEmpty()) {
                                bonusType.setText(R.string.control_panel_order_history_popup_bonus_spent);
                            } else {
                                bonusType.setText(TransactionHistoryDetail.getTypeBonus());
                            }
                            TextView fuelSumma = popupView.findViewById(R.id.fuelSummaTypeTextView);
                            fuelSumma.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistoryDetail.getFuelSumma()));
                            TextView fuelLitr = popupView.findViewById(R.id.fuelLitrTypeTextView);
                            fuelLitr.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistoryDetail.getFuelVolume()));
                            TextView fuelName = popupView.findViewById(R.id.fuelTypeTextView);
                            // String.valueOf turns the fuel type into text whatever its type,
                            // including "null" for a null object.
                            fuelName.setText(String.valueOf(TransactionHistoryDetail.getFuelType()));
                            TextView goodsSumma = popupView.findViewById(R.id.goodsSummaTextView);
                            goodsSumma.setText(String.format(Locale.getDefault(), "%.2f", TransactionHistoryDetail.getGoodsSumma()));
                            LinearLayout fuelNameLayout = popupView.findViewById(R.id.fuelLayout);
                            LinearLayout fuelLitrLayout = popupView.findViewById(R.id.fuelLitrLayout);
                            LinearLayout fuelSummaLayout = popupView.findViewById(R.id.fuelSummaLayout);
                            // A zero or negative fuel volume hides the fuel name, amount and
                            // volume rows together.
                            if (TransactionHistoryDetail.getFuelVolume() <= 0) {
                                fuelNameLayout.setVisibility(View.GONE);
                                fuelSummaLayout.setVisibility(View.GONE);
                                fuelLitrLayout.setVisibility(View.GONE);
                            }
                            else {
                                fuelNameLayout.setVisibility(View.VISIBLE);
                                fuelSummaLayout.setVisibility(View.VISIBLE);
                                fuelLitrLayout.setVisibility(View.VISIBLE);
                            }
                            LinearLayout goodsNameLayout = popupView.findViewById(R.id.goodsLayout);
                            LinearLayout goodsSummaLayout = popupView.findViewById(R.id.goodsSummaLayout);
                            // Goods rows are only ever hidden here; with a positive sum they keep
                            // the visibility set in the freshly inflated layout.
                            if (TransactionHistoryDetail.getGoodsSumma() <= 0) {
                                goodsNameLayout.setVisibility(View.GONE);
                                goodsSummaLayout.setVisibility(View.GONE);
                            }
                            // On API 30 and above the display comes from the context and the width
                            // is reduced by 150 pixels with no padding set; below that the window
                            // manager display is used, with pixel padding and a 100-pixel
                            // reduction, e.g. 1080 wide gives 930 versus 980.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                Display display = mContext.getDisplay();
                                Point point = new Point();
                                display.getRealSize(point);
                                int width = point.x;
                                PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                popupWindow.setTouchable(true);
                                popupWindow.setFocusable(true);
                                popupWindow.setWidth(width - 150);
                                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                                Button okButton = popupView.findViewById(R.id.okButton);
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        popupWindow.dismiss();
                                        // Dismissing and clearing leave the shared detail empty
                                        // for the next tap.
                                        TransactionHistoryDetail.clearDetail();
                                    }
                                });
                            }
                            else {
                                Display currentDisplay = ((Activity) mContext).getWindowManager().getDefaultDisplay();
                                Point realSize = new Point();
                                currentDisplay.getRealSize(realSize);
                                int screenWidth = realSize.x;
                                popupView.setPadding(80, 20, 80, 80);
                                PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                popupWindow.setTouchable(true);
                                popupWindow.setFocusable(true);
                                popupWindow.setWidth(screenWidth - 100);
                                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                                Button okButton = popupView.findViewById(R.id.okButton);
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Same two steps as the newer-API branch, in the opposite
                                        // order.
                                        TransactionHistoryDetail.clearDetail();
                                        popupWindow.dismiss();
                                    }
                                });
                            }
                        } else if (appCode == BnRequestTask.AUTH_TOKEN_TIMED_OUT) {
                            BnUtils.showHttpError(getContext(), BnRequestTask.AUTH_TOKEN_TIMED_OUT);
                        }
                    } else if (dismissed) {
                        BnUtils.showHttpError(getContext(), httpCode);
                    }
                };
                // Starts the detail request for the captured ticket; the popup appears only when
                // the callback runs.
                User.getInstance().fetchOrderHistoryDetail(callback, ticket);
            }
        });
        // The same view is returned whether it was recycled or newly inflated, now bound to this
        // position.
        return convertView;
    }
}
