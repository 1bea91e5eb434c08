/*
 * Shows the user's card dashboard: name, formatted card number and status, bonus balance, a
 * promotion banner, and the ExprSoon and ElCard actions. onCreateView binds the views, fills them
 * from data already held by the User singleton, and then calls requestUpdate to fetch fresh data;
 * its callback refills the user and balance views. Pull-to-refresh and onResume call requestUpdate
 * too. An observer for a named notification is added in onCreateView and removed in onDestroyView,
 * and it re-runs the banner logic. Each button shows a progress dialog, calls a User request and
 * updates its own views in the callback.
 */
package com.quademex.azs.blocks.control_panel.cp.dashboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quademex.azs.R;
import com.quademex.azs.data.ElCard;
import com.quademex.azs.data.ExprSoon;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.Promotion;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.ElCardAsyncTask;
import com.quademex.azs.data.requests.ExprSoonAsyncTask;
import com.quademex.azs.data.requests.FetchDataAsyncTask;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_request_task.BnRequestTask;
import com.quademex.azs.lib.bn_utils.BnUtils;
import com.quademex.azs.lib.formatters.card_formatter.BnCardFormatter;
import com.quademex.azs.lib.ui.bn_button.BnButton;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class ControlPanelDashboardFragment extends Fragment {
    private TextView mUserTextView;
    private ImageView mElCardBarCode;
    private TextView mElCardDescription;
    private TextView mCardNumberTextView;
    private TextView mCardStatusTextView;
    private TextView mBonusTextView;
    private TextView mBonusDescriptionTextView;
    /**
     * Inflated only when null, but the lookups and listeners below run on each onCreateView, so
     * the fields always point into this tree.
     */
    private View mView;
    /**
     * Holds the dialog opened by whichever button was tapped last; that button's callback cancels
     * it.
     */
    private BnProgressDialog mProgressDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mPromotionTextView;
    private LinearLayout mPromotionLayout;
    private BnButton mExprSoonButton;
    private BnButton mElCardButton;
    private TextView mExprBonusDescriptionTextView;

    /**
     * Re-evaluates the banner each time the named notification is posted, while the screen is
     * open.
     */
    private final Observer mPromotionObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            initPromotionTextView();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        if (mView == null) {
            mView = inflater.inflate(R.layout.control_panel_dashboard, container, false);
        }

        // Filled from data already held by User before any fetch, so the screen shows something at
        // once; requestUpdate refreshes the same views later.
        mUserTextView = mView.findViewById(R.id.userTextView);
        mCardNumberTextView = mView.findViewById(R.id.cardNumberTextView);
        mCardStatusTextView = mView.findViewById(R.id.cardStatusTextView);
        updateUser();

        mBonusTextView = mView.findViewById(R.id.bonusTextView);
        mBonusDescriptionTextView = mView.findViewById(R.id.bonusDescriptionTextView);
        updateBalance(getActivity());

        mPromotionLayout = mView.findViewById(R.id.promotionLayout);
        mPromotionTextView = mView.findViewById(R.id.promotionTextView);
        initPromotionTextView();


        mElCardBarCode = mView.findViewById(R.id.elCardBarCode);
        mElCardDescription = mView.findViewById(R.id.elCardDescription);

        mElCardButton = mView.findViewById(R.id.requestElCardButton);
        mExprSoonButton = mView.findViewById(R.id.exprSoonButton);
        mExprBonusDescriptionTextView = mView.findViewById(R.id.exprBonusDescriptionTextView);

        Activity activity = getActivity();

        // On a successful ExprSoon result the button is hidden and replaced by the description
        // text from ExprSoon.
        mExprSoonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog = BnProgressDialog.show(activity);
                User.getInstance().exprSoon(new IUserCallback() {
                    @Override
                    public void dataUpdated(int status, int appStatus, String errorMessage) {
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        // An alert appears only when status is 200 and appStatus is not 100. Any
                        // other status just closes the dialog with no message.
                        if (status == HttpURLConnection.HTTP_OK) {
                            if (appStatus == ExprSoonAsyncTask.EXPR_SOON_SUCCESS) {
                                mExprSoonButton.setVisibility(View.GONE);
                                mExprBonusDescriptionTextView.setVisibility(View.VISIBLE);
                                mExprBonusDescriptionTextView.setText(ExprSoon.getDescription());

                            } else {
                                BnUtils.showAlertDialog(activity, R.string.bn_error, errorMessage);
                            }
                        }
                    }
                });
            }
        });

        // This button is made visible and given a listener only when getShCode returns true;
        // otherwise it keeps its layout visibility.
        if (User.getInstance().getShCode()) {
            mElCardButton.setVisibility(View.VISIBLE);
            mElCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mProgressDialog = BnProgressDialog.show(activity);
                    User.getInstance().elCard(new IUserCallback() {
                        @Override
                        public void dataUpdated(int status, int appStatus, String errorMessage) {
                            if (mProgressDialog != null) {
                                mProgressDialog.cancel();
                            }
                            if (status == HttpURLConnection.HTTP_OK) {
                                if (appStatus == ElCardAsyncTask.EL_CARD_SUCCESS) {
                                    // Asks ElCard for a barcode bitmap with the arguments 400 and
                                    // 60. If it returns null, no view changes and no message is
                                    // shown, even though the request succeeded.
                                    Bitmap bitmap = ElCard.getBarCode(400, 60);
                                    if (bitmap != null) {
                                        mElCardBarCode.setVisibility(View.VISIBLE);
                                        mElCardBarCode.setImageBitmap(bitmap);
                                        mElCardDescription.setVisibility(View.VISIBLE);
                                        mElCardDescription.setText(ElCard.getDesc());
                                    }
                                } else {
                                    BnUtils.showAlertDialog(activity, R.string.bn_error, errorMessage);

                                }
                            }
                        }
                    });
                }
            });
        }

        // Fetches fresh data with errors shown; onResume also calls this, so a first display can
        // send two requests.
        requestUpdate(true);

        mSwipeRefreshLayout = mView.findViewById(R.id.swipeView);
        // Pull-to-refresh takes the same path; the spinner is stopped inside the fetch callback,
        // not here.
        mSwipeRefreshLayout.setOnRefreshListener(() -> requestUpdate(true));

        BnObservingService.getInstance().addObserver("promotionAknowledgedNotification", mPromotionObserver);

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Matches the addObserver call in onCreateView, so the listener does not keep updating
        // views that are being torn down.
        BnObservingService.getInstance().removeObserver("promotionAknowledgedNotification", mPromotionObserver);
        if (mSwipeRefreshLayout != null) {
            // Stops the spinner so a pending refresh indicator is not left running on a detached
            // view.
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
        super.onDestroyView();
    }

    /**
     * showError affects only responses other than 200; each call in this class passes true.
     */
    private void requestUpdate(boolean showError) {
        Activity activity = getActivity();
        User.getInstance().fetchData((status, appStatus, errorMessage) -> {
            // On a 200 response the spinner stops whatever the appStatus is. Both load-success
            // codes refresh the user and balance views. A timed-out token is shown through the
            // HTTP error display with that code, and any other appStatus changes nothing else.
            if (status == HttpURLConnection.HTTP_OK) {
                mSwipeRefreshLayout.setRefreshing(false);
                switch (appStatus) {
                    case FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS:
                    case FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS_NOT_VERIFIED:
                        updateUser();
                        updateBalance(activity);
                        break;
                    case BnRequestTask.AUTH_TOKEN_TIMED_OUT:
                        BnUtils.showHttpError(activity, BnRequestTask.AUTH_TOKEN_TIMED_OUT);
                        break;
                }
            } else if (showError) {
                // A status other than 200 is reported through showHttpError before the spinner
                // stops.
                BnUtils.showHttpError(activity, status);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void updateUser() {
        final User user = User.getInstance();
        mUserTextView.setText(user.getFullName());
        // The raw card number string is passed to BnCardFormatter.cardFromString for display.
        mCardNumberTextView.setText(BnCardFormatter.cardFromString(user.getCardNumber()));
        mCardStatusTextView.setText(user.getStatusCard());
    }

    private void updateBalance(Context context) {
        User user = User.getInstance();

        float balance = user.getBalance();
        // Breaks the description after each "! ", so "Bonus! Soon" becomes two lines, "Bonus!" and
        // "Soon".
        String balanceDescription = user.getBalanceDesc().replace("! ", "!\n");

        // With no description, the numeric balance is shown through humanize with the "bn_point"
        // key; otherwise only the description is shown. Afterwards exactly one of the two views is
        // visible.
        if (balanceDescription.equals("")) {
            String bonusValue = BnUtils.humanize(context, balance, "bn_point");
            mBonusTextView.setVisibility(View.VISIBLE);
            mBonusDescriptionTextView.setVisibility(View.GONE);
            mBonusTextView.setText(bonusValue);
        } else {
            mBonusDescriptionTextView.setVisibility(View.VISIBLE);
            mBonusTextView.setVisibility(View.GONE);
            mBonusDescriptionTextView.setText(balanceDescription);
        }
    }

    private void initPromotionTextView() {
        // Made visible first so each branch starts from a shown banner; only the branch past the
        // cut-off date hides it.
        mPromotionLayout.setVisibility(View.VISIBLE);
        // A special promotion takes priority over the fallback text.
        Promotion promotion = Promotion.findSpecial();
        if (promotion != null) {
            mPromotionTextView.setText(promotion.getFormattedText());
        } else {
            // The fallback compares the current time with a fixed cut-off date parsed from a
            // literal. Before that date the temp_special string is shown; from then on the banner
            // is hidden.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            Date date = null;
            try {
                date = formatter.parse("16/11/2015");
                if (new Date().before(date)) {
                    mPromotionTextView.setText(
                            R.string.temp_special
                    );
                } else {
                    mPromotionLayout.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
            }
        }
    }

    @Override
    public void onResume() {
        // Refreshes each time the fragment returns to the foreground, not only when it is first
        // created.
        super.onResume();
        requestUpdate(true);
    }
}
