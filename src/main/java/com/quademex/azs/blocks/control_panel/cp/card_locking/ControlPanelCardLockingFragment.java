/*
 * Locks or unlocks the user's card with an SMS confirmation code. The action offered is chosen
 * from the card status string held by the User singleton: the status "активна" gets the locking
 * texts and requests, and any other status gets the unblocking ones. The user first requests an
 * SMS with one button, then types a four-digit code, which enables the second button. Each request
 * shows a progress dialog that its callback dismisses. A successful lock or unlock clears the code
 * and switches the button label, and confirming the success dialog posts a dashboard notification
 * through BnObservingService.
 */
package com.quademex.azs.blocks.control_panel.cp.card_locking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quademex.azs.R;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_utils.BnUtils;

import java.net.HttpURLConnection;

public class ControlPanelCardLockingFragment extends Fragment {

    /**
     * All views and listeners are set up inside the null check below, so when the fragment's view
     * is created again, the cached layout and its listeners are reused.
     */
    private View mView;
    private TextView mWarningCardLockingTextView;
    private TextView mRulesCardLockingTextView;
    private Button mReceiveSMSButton;
    private EditText mSMSCodeEditText;
    private Button mCardLockingButton;
    private BnProgressDialog mProgressDialog;

    /**
     * Each edit only re-checks whether the code is valid; see refreshEnabled.
     */
    TextWatcher txtWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) {
            refreshEnabled();
        }
    };

    private void refreshEnabled() {
        // matches() must cover the whole text, so exactly four digits enable the button: "1234"
        // does, while "123" and "12345" do not.
        boolean isCodeEnabled = mSMSCodeEditText.getText().toString().matches("^\\d{4}");
        mCardLockingButton.setEnabled(isCodeEnabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        if (mView == null) {
            mView = inflater.inflate(R.layout.control_panel_card_locking, container, false);

            // Предварительные правила оформления блокировки карты
            mRulesCardLockingTextView = (TextView) mView.findViewById(R.id.rulesCardLockingTextView);
            // The whole rules text is underlined so it reads as a link; its click listener below
            // opens the rules page in a browser.
            SpannableString content = new SpannableString(mRulesCardLockingTextView.getText());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            mRulesCardLockingTextView.setText(content);

            mWarningCardLockingTextView = (TextView) mView.findViewById(R.id.warningCardLockingTextView);

            // Кнопка запроса СМС
            mReceiveSMSButton = (Button) mView.findViewById(R.id.receiveSMSButton);

            // Код из СМС
            mSMSCodeEditText = (EditText) mView.findViewById(R.id.smsCodeTextField);
            mSMSCodeEditText.addTextChangedListener(txtWatcher);

            // Кнопка блокировки карты
            mCardLockingButton = (Button) mView.findViewById(R.id.cardLockingButton);
            // The button stays disabled until the watcher sees a valid four-digit code.
            mCardLockingButton.setEnabled(false);

            final User user = User.getInstance();

            // The status is compared with an exact string, so any other value, even one differing
            // only in case or spacing, takes the unblocking path; getStatusCard() must not return
            // null here, or equals throws.
            if (user.getStatusCard().equals("активна")) {
                mCardLockingButton.setText(R.string.control_panel_card_locking);
                mWarningCardLockingTextView.setText(R.string.control_panel_card_locking_warning1);
            } else {
                mCardLockingButton.setText(R.string.control_panel_card_unblocking);
                mWarningCardLockingTextView.setText(R.string.control_panel_card_locking_warning2);
                // The rules link applies only to locking, so it is hidden when the screen offers
                // unblocking.
                mRulesCardLockingTextView.setVisibility(View.GONE);
            }


            Activity activity1 = getActivity();
            // Resolves the theme's dialog icon, whose resourceId becomes the icon of the success
            // dialogs; with no activity the TypedValue keeps its defaults.
            TypedValue typedValue = new TypedValue();
            if (activity1 != null)
                activity1.getTheme().resolveAttribute(android.R.attr.dialogIcon, typedValue, true);

            // The activity is captured once at view creation, and every click handler below uses
            // this reference.
            final Activity activity = getActivity();
            mRulesCardLockingTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        BnUtils.hideKeyboard(activity);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://station.example/loyalty/about/#p6"));
                        activity.startActivity(i);
                    }
                }
            });

            // The choice between the locking SMS and the unblocking SMS is made from the status
            // read at click time, not the one read when the view was built.
            mReceiveSMSButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null)
                        BnUtils.hideKeyboard(activity);

                    mProgressDialog = BnProgressDialog.show(activity);

                    user.getStatusCard();
                    if (user.getStatusCard().equals("активна")) {
                        user.cardLockingSMS(new IUserCallback() {
                            @Override
                            public void dataUpdated(int nStatus, int nAppStatus, String message) {
                                if (mProgressDialog != null) {
                                    mProgressDialog.cancel();
                                    mProgressDialog = null;
                                }

                                // Only HTTP 200 with app status 100 counts as success; every other
                                // outcome shows the server's message in an error dialog.
                                if (nStatus == HttpURLConnection.HTTP_OK) {
                                    if (nAppStatus == 100) {
                                        // Both the locking and the unblocking SMS requests show
                                        // this same card_locking_sms text on success.
                                        BnUtils.showAlertDialog(activity, R.string.bn_success, activity.getString(R.string.card_locking_sms));
                                    } else {
                                        BnUtils.showAlertDialog(activity, R.string.bn_error, message);
                                    }
                                } else {
                                    BnUtils.showAlertDialog(activity, R.string.bn_error, message);
                                }
                            }
                        });
                    } else {
                        user.cardUnblockingSMS(new IUserCallback() {

                            @Override
                            public void dataUpdated(int nStatus, int nAppStatus, String message) {
                                if (mProgressDialog != null) {
                                    mProgressDialog.cancel();
                                    mProgressDialog = null;
                                }

                                if (nStatus == HttpURLConnection.HTTP_OK) {
                                    if (nAppStatus == 100) {
                                        BnUtils.showAlertDialog(activity, R.string.bn_success, activity.getString(R.string.card_locking_sms));

                                    } else {
                                        BnUtils.showAlertDialog(activity, R.string.bn_error, message);
                                    }
                                } else {
                                    BnUtils.showAlertDialog(activity, R.string.bn_error, message);
                                }
                            }
                        });
                    }
                }

            });

            // The typed code is sent with the request, and the choice between locking and
            // unblocking again follows the status at click time.
            mCardLockingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null)
                        BnUtils.hideKeyboard(activity);

                    mProgressDialog = BnProgressDialog.show(activity);

                    if (user.getStatusCard().equals("активна")) {
                        user.cardLocking(new IUserCallback() {

                            @Override
                            public void dataUpdated(int nStatus, int nAppStatus, String message) {
                                if (mProgressDialog != null) {
                                    mProgressDialog.cancel();
                                    mProgressDialog = null;
                                }

                                if (nStatus == HttpURLConnection.HTTP_OK) {
                                    if (nAppStatus == 100) {
                                        // Clearing the code also fires the watcher; the explicit
                                        // disable keeps the button off in either case.
                                        mSMSCodeEditText.setText("");
                                        mCardLockingButton.setEnabled(false);

                                        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                                .setMessage(R.string.card_locking_success)
                                                .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The dashboard notification is posted only when OK
                                                        // is pressed, so other screens refresh after the
                                                        // user has acknowledged the result.
                                                        BnObservingService.getInstance().postNotification("kNotificationControlPanelDashboard", null);
                                                    }
                                                }).setIcon(typedValue.resourceId).create();
                                        alertDialog.show();
                                        // Styling is applied after show(), once the dialog's views
                                        // have been created.
                                        BnUtils.makePrettyDialog(alertDialog);
                                        // Only the label changes here; which request the next
                                        // click sends is still decided by getStatusCard().
                                        mCardLockingButton.setText(R.string.control_panel_card_unblocking);

                                    } else {
                                        BnUtils.showAlertDialog(activity, R.string.bn_error, message);
                                    }
                                } else {
                                    BnUtils.showAlertDialog(activity, R.string.bn_error, message);
                                }
                            }
                        }, mSMSCodeEditText.getText().toString());
                    } else {
                        // Unblocking mirrors the locking flow, differing only in its success
                        // message and the label it sets afterwards.
                        user.cardUnblocking(new IUserCallback() {

                            @Override
                            public void dataUpdated(int nStatus, int nAppStatus, String message) {
                                if (mProgressDialog != null) {
                                    mProgressDialog.cancel();
                                    mProgressDialog = null;
                                }

                                if (nStatus == HttpURLConnection.HTTP_OK) {
                                    if (nAppStatus == 100) {
                                        mSMSCodeEditText.setText("");
                                        mCardLockingButton.setEnabled(false);
                                        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                                .setMessage(R.string.card_unblocking_success)

                                                        .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                BnObservingService.getInstance().postNotification("kNotificationControlPanelDashboard", null);
                                                            }
                                                        }).setIcon(typedValue.resourceId).create();
                                        alertDialog.show();
                                        BnUtils.makePrettyDialog(alertDialog);

                                        // After a successful unblock the button offers locking
                                        // again.
                                        mCardLockingButton.setText(R.string.control_panel_card_locking);

                                    } else {
                                        BnUtils.showAlertDialog(activity, R.string.bn_error, message);
                                    }
                                } else {
                                    BnUtils.showAlertDialog(activity, R.string.bn_error, message);
                                }
                            }
                        }, mSMSCodeEditText.getText().toString());
                    }
                }
            });
        }
        // Later calls return the cached view with the listeners attached on the first call.
        return mView;
    }
}
