/*
 * Collects a four-digit SMS code for a login that needs a second factor and submits it through the
 * User singleton. The send button is enabled only while the field holds exactly four digits, is
 * disabled during the request, and is re-enabled when a response arrives. A successful check sets
 * result code 2 and finishes, which ControlPanelLoginFragment turns into its password-strength
 * step; an expired code finishes without a result.
 */
package com.quademex.azs.blocks.control_panel.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.quademex.azs.R;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.LoginSMSAsyncTask;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_utils.BnUtils;
import com.quademex.azs.lib.ui.bn_app_compat_activity.BnActivity;

import java.net.HttpURLConnection;
import java.util.Objects;

public class ControlPanelSMSCodeActivity extends BnActivity {
    private EditText mSMSCodeEditText;
    private Button mSendButton;
    private BnProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ControlPanelSMSCodeActivity activity = this;
        // Throws if the theme provides no action bar; the Up arrow is handled in
        // onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        titleTextView.setText(getString(R.string.cp_confirm));
        // Inflated without a parent, so layout attributes on the layout's root are not applied.
        View smsView = getLayoutInflater().inflate(R.layout.control_panel_login_sms_code, null);
        setContentView(smsView);

        mSMSCodeEditText = smsView.findViewById(R.id.loginSMSCodeTextField);
        mSMSCodeEditText.addTextChangedListener(txtWatcher);

        mSendButton = smsView.findViewById(R.id.sendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSendButton.setEnabled(false);

                mProgressDialog = BnProgressDialog.show(activity);
                User user = User.getInstance();
                // The code is stored on the singleton before smsLogin, which takes only the
                // callback.
                user.setSmsCode(mSMSCodeEditText.getText().toString());
                user.smsLogin(new IUserCallback() {
                    @Override
                    public void dataUpdated(int status, int result, String errorDescription) {
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                            mProgressDialog = null;
                        }

                        mSendButton.setEnabled(true);


                        if (status == HttpURLConnection.HTTP_OK) {
                            switch (result) {
                                case LoginSMSAsyncTask.LOGIN_SUCCESS:
                                    // Result code 2, not RESULT_OK, is what the login fragment's
                                    // onActivityResult acts on.
                                    setResult(2);
                                    finish();
                                    break;

                                case LoginSMSAsyncTask.SMS_WRONG:
                                    BnUtils.showAlertDialog(activity, R.string.bn_error, errorDescription);
                                    break;

                                case LoginSMSAsyncTask.SMS_EXPIRED:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                    builder.setMessage(errorDescription)
                                            .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Finishing without setResult hands back
                                                    // RESULT_CANCELED, which the login fragment ignores,
                                                    // so the login flow stops there.
                                                    finish();
                                                }
                                            });

                                    builder.create().show();
                                    break;

                                default:
                                    // Wrong and unknown codes both keep the screen open with the
                                    // server's message, letting the user retry.
                                    BnUtils.showAlertDialog(activity, R.string.bn_error, errorDescription);
                                    break;
                            }
                        } else {
                            // Non-200 statuses show a generic HTTP error and leave the screen
                            // open.
                            BnUtils.showAlertDialog(activity, R.string.bn_error,
                                    getResources().getString(R.string.bn_http_error));
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate and any state restore, so the button starts out matching whatever
        // text the field holds, e.g. disabled when empty.
        refreshEnabled();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items; Up is the only action handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes the screen with no result set, the same outcome as an expired code.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshEnabled() {
        // matches tests the whole string, so this means exactly four digits: "1234" enables
        // sending, "123" and "12345" do not.
        String rx = "^\\d{4}";

        boolean isValidCode = mSMSCodeEditText.getText().toString().matches(rx);

        mSendButton.setEnabled(isValidCode);
    }

    /**
     * Created with the instance, so it already exists when onCreate attaches it.
     */
    TextWatcher txtWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            refreshEnabled();
        }
    };

}
