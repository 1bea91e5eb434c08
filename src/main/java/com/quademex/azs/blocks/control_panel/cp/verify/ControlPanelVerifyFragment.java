/*
 * Lets the user confirm an account email by entering a code, ask for the code to be sent again, or
 * skip the step. Views and listeners are wired once, on the first inflation, and kept in fields
 * for later calls. The verify and resend handlers both call the shared User singleton and react in
 * its callback, where an HTTP status of 200 is required before the result code is looked at. A
 * successful verification marks the user verified, saves it and, once the user closes the success
 * dialog, posts the same notification the skip button posts.
 */
package com.quademex.azs.blocks.control_panel.cp.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.quademex.azs.R;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.ResendVerifyEmailCodeAsyncTask;
import com.quademex.azs.data.requests.VerifyEmailAsyncTask;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_utils.BnUtils;

import java.net.HttpURLConnection;

public class ControlPanelVerifyFragment extends Fragment {

    /**
     * Cached root view; its presence tells later onCreateView calls that all the setup below is
     * already done.
     */
    private View mView;

    private EditText mVerifyCodeEditText;
    private Button mVerifyButton;
    private Button mResendButton;
    private Button mSkipButton;

    /**
     * Set while a verify request runs and cleared once cancelled, so the callback never cancels it
     * twice.
     */
    private BnProgressDialog mProgressDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (null == container) {
            return null;
        }

        if (mView == null) {
            mView = inflater.inflate(R.layout.control_panel_verify, container, false);

            mVerifyCodeEditText = mView.findViewById(R.id.verifyCodeEditText);
            mVerifyCodeEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mVerifyCodeEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The button is read at edit time, by which point it has been assigned below;
                    // e.g. an empty field disables it and "1" enables it.
                    mVerifyButton.setEnabled(s.toString().length() > 0);
                }
            });

            mVerifyButton = mView.findViewById(R.id.verifyButton);
            // Starts disabled until the watcher sees some text.
            mVerifyButton.setEnabled(false);
            final Activity activity = getActivity();
            final TypedValue typedValue = new TypedValue();
            // Resolves the theme's dialog icon once so the success dialog can reuse its resource
            // id.
            activity.getTheme().resolveAttribute(android.R.attr.dialogIcon, typedValue, true);
            mVerifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled for the duration of the request so one code is not sent twice.
                    mVerifyButton.setEnabled(false);
                    mProgressDialog = BnProgressDialog.show(activity);

                    BnUtils.hideKeyboard(activity);

                    User.getInstance().verifyEmail(new IUserCallback() {
                        @Override
                        public void dataUpdated(int status, int result, String errorDescription) {
                            // Re-enabled on every response, whatever the outcome, so the user can
                            // try again.
                            mVerifyButton.setEnabled(true);
                            if (mProgressDialog != null) {
                                mProgressDialog.cancel();
                                mProgressDialog = null;
                            }
                            // The result code only matters when the HTTP status is 200; any other
                            // status is shown through showHttpError.
                            if (status == HttpURLConnection.HTTP_OK) {
                                switch (result) {
                                    case VerifyEmailAsyncTask.VERIFY_EMAIL_SUCCESS:
                                        User user = User.getInstance();
                                        // The verified flag is saved before the dialog appears, so
                                        // it holds even if the dialog is never dismissed with OK.
                                        user.setVerified(true);
                                        user.save();

                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                        builder.setMessage(R.string.control_panel_verify_success)
                                                .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Uses the skip notification, so a verified user and
                                                        // one who skips trigger the same observers.
                                                        BnObservingService.getInstance().postNotification("kNotificationControlPanelVerifySkip", null);
                                                    }
                                                })
                                                .setIcon(typedValue.resourceId);

                                        AlertDialog dialog = builder.create();
                                        dialog.show();

                                        BnUtils.makePrettyDialog(dialog);
                                        break;

                                    // Every result other than success is reported as an invalid
                                    // code.
                                    default:
                                        BnUtils.showAlertDialog(activity, R.string.bn_error,
                                                getString(R.string.bn_invalid_code));

                                        break;
                                }
                            } else {
                                BnUtils.showHttpError(activity, status);
                            }
                        }
                    }, mVerifyCodeEditText.getText().toString());
                }
            });

            mResendButton = mView.findViewById(R.id.resendButton);
            mResendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays disabled after a successful send; only the mail-server failure,
                    // unknown failure and non-200 paths turn it back on, so any other result code
                    // also leaves it off.
                    mResendButton.setEnabled(false);

                    User.getInstance().requestEmailVerifyCode(new IUserCallback() {
                        @Override
                        public void dataUpdated(int status, int result, String errorDescription) {
                            if (status == HttpURLConnection.HTTP_OK) {
                                switch (result) {
                                    case ResendVerifyEmailCodeAsyncTask.RESEND_EMAIL_VERIFICATION_CODE_SUCCESS:  // Verification code sent successfully
                                        BnUtils.showAlertDialog(activity, R.string.bn_success,
                                                activity.getString(R.string.control_panel_resend_verification_code_success));

                                        break;

                                    case ResendVerifyEmailCodeAsyncTask.RESEND_EMAIL_VERIFICATION_CODE_FAIL_MAIL_SERVER: // fail send mail
                                        BnUtils.showAlertDialog(activity, R.string.bn_error,
                                                activity.getString(R.string.bn_fail_mail_server));

                                        mResendButton.setEnabled(true);
                                        break;

                                    case ResendVerifyEmailCodeAsyncTask.RESEND_EMAIL_VERIFICATION_CODE_FAIL_UNKNOWN:
                                        BnUtils.showAlertDialog(activity, R.string.bn_error,
                                                activity.getString(R.string.bn_fail_unknown));

                                        mResendButton.setEnabled(true);
                                        break;
                                }
                            } else {
                                mResendButton.setEnabled(true);
                                // HTTP errors here get one generic message rather than the
                                // status-specific one used by verify.
                                BnUtils.showAlertDialog(activity, R.string.bn_error,
                                        activity.getResources().getString(R.string.bn_http_error));
                            }

                        }
                    });
                }
            });

            mSkipButton = mView.findViewById(R.id.skipButton);
            mSkipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts with no payload; whatever acts on skipping lives with the
                    // notification's observers.
                    BnObservingService.getInstance().postNotification("kNotificationControlPanelVerifySkip", null);
                }
            });
        }

        return mView;
    }
}
