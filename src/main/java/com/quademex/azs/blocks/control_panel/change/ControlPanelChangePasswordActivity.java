/*
 * Lets a user whose password was flagged as unsafe set a new one. onCreate keeps the current
 * access and auth tokens and the old password from the intent extras, then logs the user out while
 * the screen is open. A text watcher checks the new password against a strength pattern, showing
 * an error and enabling or disabling the change button. On click the kept tokens are restored and
 * saved before the change request is sent with the new and old passwords; a successful reply sets
 * result 1 and finishes the activity.
 */
package com.quademex.azs.blocks.control_panel.change;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.quademex.azs.R;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.ChangePasswordAsyncTask;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_utils.BnUtils;
import com.quademex.azs.lib.ui.bn_app_compat_activity.BnActivity;
import com.google.android.material.textfield.TextInputLayout;

import java.net.HttpURLConnection;

public class ControlPanelChangePasswordActivity extends BnActivity {

    private Button mChangeButton;
    private EditText mPasswordEditText;
    private BnProgressDialog mProgressDialog;
    private TextInputLayout mPasswordLayout;

    /**
     * The same pattern is used in onTextChanged for the error text and in refreshEnabled for the
     * button, so the warning and the button state agree for any given text.
     */
    TextWatcher txtWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text clears the error instead of flagging it, though the button stays
            // disabled. The pattern needs at least 8 characters, a digit or non-word character, an
            // uppercase and a lowercase letter, and a first character that is not a dot or
            // newline; for example "Secret12" passes and "secret12" fails for lack of an uppercase
            // letter.
            if (mPasswordEditText.getText().length() > 0
                    && !mPasswordEditText.getText().toString().matches("(?=^.{8,}$)((?=.*\\d)|(?=.*\\W+))(?![.\\n])(?=.*[A-Z])(?=.*[a-z]).*$")) {
                String warn = getString(R.string.unsafe_password);
                mPasswordLayout.setError(warn);
                mPasswordLayout.setErrorTextColor(ColorStateList.valueOf(getResources().getColor(R.color.bn_color_pink)));
            }
            else {
                mPasswordLayout.setError(null);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) {
            refreshEnabled();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tokens are read before logOut so the click handler can put them back; the "password"
        // extra must be present, or calling toString() on the missing value throws.
        final User user = User.getInstance();
        final String old_accessToken = user.getAccessToken();
        final String old_authToken = user.getAuthToken();
        Bundle extras = getIntent().getExtras();
        final String old_password = extras.get("password").toString();
        user.logOut();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleTextView.setText(R.string.control_panel_change_password_title);
        final Activity activity = this;
        View contentView = getLayoutInflater().inflate(R.layout.control_panel_change_unsafe_password, null);
        setContentView(contentView);


        mPasswordEditText = ((EditText) contentView.findViewById(R.id.passwordTextField));
        mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasswordEditText.addTextChangedListener(txtWatcher);
        mPasswordLayout = (TextInputLayout)contentView.findViewById(R.id.password_layout);

        mChangeButton = ((Button) contentView.findViewById(R.id.changeButton));
        mChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled and a progress dialog stays up until the callback
                // runs, so a second tap cannot send a duplicate request.
                mChangeButton.setEnabled(false);
                mProgressDialog = BnProgressDialog.show(activity);
                User user = User.getInstance();
                // Because onCreate logged the user out, the saved tokens are restored and
                // persisted so that changePassword runs with an authenticated session.
                user.setAccessToken(old_accessToken);
                user.setAuthToken(old_authToken);
                user.save();
                user.changePassword(new IUserCallback() {
                    @Override
                    public void dataUpdated(int nStatus, int nAppStatus, String message) {
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                            mProgressDialog = null;
                        }
                        mChangeButton.setEnabled(true);
                        // Success needs both HTTP 200 and the app-level success code; an HTTP 200
                        // reply with any other app code takes the error branch.
                        if (nStatus == HttpURLConnection.HTTP_OK && nAppStatus == ChangePasswordAsyncTask.CHANGE_PASSWORD_CODE_SUCCESS) {
                            // Clearing the field fires the watcher, which disables the change
                            // button again.
                            mPasswordEditText.setText("");

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                            alertDialogBuilder.setMessage(R.string.change_password_success);

                            alertDialogBuilder.setPositiveButton(R.string.bn_ok,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Result code 1 tells the calling activity the password was
                                    // changed; it is set only when the dialog's OK button is
                                    // pressed.
                                    setResult(1);
                                    finish();
                                }
                            });

                            // Показываем сообщение
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                        else {
                            // Any other outcome logs the user out again, so the restored tokens
                            // are only kept after a successful change.
                            user.logOut();
                            BnUtils.showAlertDialog(activity, R.string.bn_error, message);
                        }
                    }
                }, mPasswordEditText.getText().toString(), old_password);
            }
        });
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs once the layout is in place, so an empty field starts with the change button
        // disabled.
        refreshEnabled();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow only finishes; the tokens captured in onCreate are restored only by the
            // change button.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshEnabled() {
        boolean isPasswordEnabled = mPasswordEditText.getText().toString().matches("(?=^.{8,}$)((?=.*\\d)|(?=.*\\W+))(?![.\\n])(?=.*[A-Z])(?=.*[a-z]).*$");
        mChangeButton.setEnabled(isPasswordEnabled);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the options menu stays empty.
        return true;
    }
}
