/*
 * Signs the user in with a card number or email plus password, then checks the password's
 * strength. The login button checks the login format, stores it on the User singleton and calls
 * login; on success it chains fetchPromotions and fetchData, sets the verified flag, then opens
 * the change-password screen or calls the IControlPanelLogin callback. When the server asks for an
 * SMS code the SMS activity opens instead, and its result comes back through onActivityResult,
 * which branches on the result code rather than the request code. The typed password is kept in a
 * field so these later steps can test it after the input is cleared.
 */
package com.quademex.azs.blocks.control_panel.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quademex.azs.R;
import com.quademex.azs.blocks.control_panel.change.ControlPanelChangePasswordActivity;
import com.quademex.azs.blocks.control_panel.register.ControlPanelRegistrationActivity;
import com.quademex.azs.blocks.control_panel.restore.ControlPanelRestorePasswordActivity;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.RequestManager;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.FetchDataAsyncTask;
import com.quademex.azs.data.requests.LoginAsyncTask;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_utils.BnUtils;

import java.net.HttpURLConnection;

public class ControlPanelLoginFragment extends Fragment {

    private View mView;

    private Button mLoginButton;
    private EditText mLoginEditText;
    private EditText mPasswordEditText;

    private Dialog mDialog;
    private EditText mDConfirmPasswordEditText;
    private EditText mDPasswordEditText;

    private BnProgressDialog mProgressDialog;

    /**
     * Set only through setCallback or newInstance; it is held in a plain field, not in the
     * arguments bundle.
     */
    private IControlPanelLogin mCallback;
    /**
     * Password captured at the moment of the login tap; the input is cleared right away, so the
     * strength checks in the callbacks and in onActivityResult read this copy.
     */
    String passwordString = "";

    /**
     * Creates the fragment and attaches the host's callback in one step.
     */
    public static ControlPanelLoginFragment newInstance(IControlPanelLogin callback) {
        ControlPanelLoginFragment fragment = new ControlPanelLoginFragment();
        fragment.setCallback(callback);
        return fragment;
    }

    public void setCallback(IControlPanelLogin callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        if (mView == null) {
            mView = inflater.inflate(R.layout.control_panel_login, container, false);

            final Activity activity = getActivity();

            mLoginButton = mView.findViewById(R.id.loginButton);
            mLoginButton.setBackgroundColor(getResources().getColor(R.color.bn_color1));
            // Stays disabled until both login and password are non-empty; see enableLoginButton.
            mLoginButton.setEnabled(false);
            mLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BnUtils.hideKeyboard(activity);

                    final String login = mLoginEditText.getText().toString();
                    passwordString = mPasswordEditText.getText().toString();
                    // Clearing the field fires the watcher, which disables the login button
                    // because the password is now empty; the user must retype it for any new
                    // attempt, including after a format error.
                    mPasswordEditText.setText("");

                    if (!login.matches("\\d+") && !login.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                        BnUtils.showAlertDialog(activity, R.string.bn_error,
                                BnUtils.makeFormattedString(activity, R.string.bn_invalid_format,
                                        R.string.control_panel_login_email_or_card));
                    } else {

                        mProgressDialog = BnProgressDialog.show(activity);
                        mLoginButton.setEnabled(false);

                        final User user = User.getInstance();
                        // The login goes on the singleton while the password is passed with the
                        // call.
                        user.setLogin(login);
                        user.login(new IUserCallback() {
                            @Override
                            public void dataUpdated(int status, int result, String errorDescription) {
                                // Runs on every response; with the password field emptied above,
                                // it leaves the button disabled.
                                enableLoginButton();
                                if (status == HttpURLConnection.HTTP_OK) {
                                    switch (result) {
                                        case LoginAsyncTask.LOGIN_SUCCESS:
                                            // The promotions outcome is ignored: fetchData always
                                            // follows, and the progress dialog stays up until
                                            // fetchData answers.
                                            User.getInstance().fetchPromotions(new IUserCallback() {
                                                @Override
                                                public void dataUpdated(int status, int result, String errorDescription) {
                                                    User.getInstance().fetchData(new IUserCallback() {
                                                        @Override
                                                        public void dataUpdated(int status, int result, String errorDescription) {
                                                            if (mProgressDialog != null) {
                                                                mProgressDialog.cancel();
                                                                mProgressDialog = null;
                                                            }
                                                            if (status == HttpURLConnection.HTTP_OK) {
                                                                // Runs on any 200 status, before the result code is
                                                                // read; results other than the two below leave the
                                                                // verified flag unchanged.
                                                                RequestManager.getInstance().updateCalcFigures();
                                                                switch (result) {
                                                                    case FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS:
                                                                        user.setVerified(true);
                                                                        user.save();
                                                                        break;
                                                                    case FetchDataAsyncTask.USER_DATA_LOAD_SUCCESS_NOT_VERIFIED:
                                                                        user.setVerified(false);
                                                                        user.save();
                                                                        break;
                                                                }
                                                            }
                                                            // Without a callback nothing further happens, not
                                                            // even the password check.
                                                            if (mCallback != null) {
                                                                // The pattern needs at least eight characters
                                                                // without line breaks, a digit or non-word
                                                                // character, an uppercase and a lowercase letter,
                                                                // and a first character other than '.'. E.g.
                                                                // "Abcdefg1" passes and goes to the callback;
                                                                // "abcdefg1" lacks an uppercase letter and opens the
                                                                // change-password screen.
                                                                if (!passwordString.matches("(?=^.{8,}$)((?=.*\\d)|(?=.*\\W+))(?![.\\n])(?=.*[A-Z])(?=.*[a-z]).*$")) {
                                                                    changePassword(passwordString);
                                                                } else {
                                                                    mCallback.successfullyLoggedIn();
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                            break;

                                        case LoginAsyncTask.SMS_REQUIRED:

                                            if (mProgressDialog != null) {
                                                mProgressDialog.cancel();
                                                mProgressDialog = null;
                                            }
                                            // The server wants a second factor; the SMS screen
                                            // reports back through onActivityResult.
                                            sendSMSCode();

                                            break;

                                        default:
                                            if (mProgressDialog != null) {
                                                mProgressDialog.cancel();
                                                mProgressDialog = null;
                                            }
                                            // Other login results show the server's own error
                                            // text.
                                            BnUtils.showAlertDialog(getActivity(), R.string.bn_error, errorDescription);

                                            break;
                                    }
                                } else { //failure
                                    if (mProgressDialog != null) {
                                        mProgressDialog.cancel();
                                        mProgressDialog = null;
                                    }
                                    // Any non-200 status gets one generic HTTP error message.
                                    BnUtils.showAlertDialog(getActivity(), R.string.bn_error,
                                            getResources().getString(R.string.bn_http_error));
                                }
                            }
                        }, passwordString);
                    }
                }
            });

            mLoginEditText = mView.findViewById(R.id.loginTextField);
            mLoginEditText.addTextChangedListener(new MyTextWatcher());

            mPasswordEditText = mView.findViewById(R.id.passwordTextField);
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mPasswordEditText.addTextChangedListener(new MyTextWatcher());

            TextView registerTextView = mView.findViewById(R.id.registerTextView);
            registerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), ControlPanelRegistrationActivity.class);
                    // Launched for a result, so its result code goes through the same
                    // onActivityResult branches as the SMS and password screens.
                    startActivityForResult(i, 0);
                }
            });

            TextView restorePasswordTextView = mView.findViewById(R.id.restorePasswordTextView);
            restorePasswordTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), ControlPanelRestorePasswordActivity.class);
                    startActivity(i);
                }
            });

            Button downloadButton = mView.findViewById(R.id.downloadButton);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse( "https://fuelstation.example/loyalty/about/" ) ) );
                }
            });
        }


        return mView;
    }

    private void sendSMSCode() {
        Intent i = new Intent(getActivity(), ControlPanelSMSCodeActivity.class);
        // Request code 1; onActivityResult ignores it and reads only the result code, where the
        // SMS screen returns 2 on success.
        startActivityForResult(i, 1);
    }

    private void changePassword(String password) {
        Intent intent = new Intent(getActivity(), ControlPanelChangePasswordActivity.class);
        // The entered password rides along under the "password" extra.
        intent.putExtra("password", password);
        startActivityForResult(intent, 2);
    }

    private void enableLoginButton() {
        // Login stays possible only while both fields hold text.
        mLoginButton.setEnabled(mLoginEditText.getText().length() > 0 &&
                mPasswordEditText.getText().length() > 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on resultCode alone: 1 reports success at once; 2, which the SMS screen sends
        // after a good code, reruns the strength check on the stored password, so a weak password
        // opens the change-password screen again; RESULT_OK (-1), RESULT_CANCELED (0) and other
        // codes do nothing.
        if (resultCode == 1) {
            mCallback.successfullyLoggedIn();
        }else if (resultCode == 2){
            if (!passwordString.matches("(?=^.{8,}$)((?=.*\\d)|(?=.*\\W+))(?![.\\n])(?=.*[A-Z])(?=.*[a-z]).*$")){
                changePassword(passwordString);
            }else{
                mCallback.successfullyLoggedIn();
            }
        }
    }



    /**
     * One instance is attached to each field; any edit re-evaluates the login button.
     */
    private class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            enableLoginButton();
        }
    }
}
