/*
 * Runs the password-restore screen. The restore button is enabled only while the e-mail field is
 * non-empty. On tap, the text is checked against an e-mail pattern. A valid address disables the
 * button, shows a progress dialog, and calls User.restorePassword with the address set on the
 * shared User. The callback first undoes that state, dismissing the dialog, re-enabling the button
 * and clearing the e-mail, then reports the outcome from the HTTP status and result code. On
 * success, the field is emptied and the dialog's OK closes the screen.
 */
package com.quademex.azs.blocks.control_panel.restore;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quademex.azs.R;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.RestorePasswordAsyncTask;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_utils.BnUtils;
import com.quademex.azs.lib.ui.bn_app_compat_activity.BnActivity;

import java.net.HttpURLConnection;

public class ControlPanelRestorePasswordActivity extends BnActivity {

    private AppCompatActivity mSelf;
    private EditText mEmailEditText;
    private Button mRestoreButton;
    /**
     * Non-null only while a request is pending. The callback and onDestroy both cancel it and null
     * it, so whichever runs first dismisses it and the other skips it.
     */
    private BnProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelf = this;

        // экран
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // кнопка назад
        titleTextView.setText(R.string.control_panel_restore_password_title);

        //разметка
        View contentView = getLayoutInflater().inflate(R.layout.control_panel_restore_password, null);
        setContentView(contentView);

        // ввод e-mail
        mEmailEditText = contentView.findViewById(R.id.emailEditText);
        // Only afterTextChanged is used; it keeps the button's enabled state in step with the
        // field.
        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshEnabled();
            }
        });

        // кнопка восстановить пароль
        final ControlPanelRestorePasswordActivity self = this;
        mRestoreButton = (Button) contentView.findViewById(R.id.restoreButton);
        mRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmailEditText.getText().toString();
                if(email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                    // Blocks a second request while this one is pending; the callback re-enables
                    // the button.
                    mRestoreButton.setEnabled(false);

                    mProgressDialog = BnProgressDialog.show(self);
                    final User user = User.getInstance();
                    // The shared User carries the address for the request, and the callback resets
                    // it to null.
                    user.setEmail(mEmailEditText.getText().toString());
                    user.restorePassword(new IUserCallback() {
                        @Override
                        public void dataUpdated(int status, int code, String description) {
                            if (mProgressDialog != null) {
                                mProgressDialog.cancel();
                                mProgressDialog = null;
                            }
                            mRestoreButton.setEnabled(true);
                            // Cleared before the isDestroyed check, so the shared User never keeps
                            // the address, even when the screen is gone.
                            user.setEmail(null);
                            // A screen closed or rotated meanwhile has nothing to show the answer on.
                            if (isDestroyed()) {
                                return;
                            }

                            // A non-200 status shows a generic HTTP error. A 200 status with a
                            // code other than the three listed shows nothing.
                            if (status == HttpURLConnection.HTTP_OK) {
                                switch (code) {
                                    case RestorePasswordAsyncTask.RESTORE_PASSWORD_CODE_SUCCESS:
                                        // The field is emptied first; pressing OK on the success
                                        // dialog then closes the screen.
                                        mEmailEditText.setText("");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                                        builder.setMessage(R.string.restore_password_success);
                                        builder.setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                        break;
                                    case RestorePasswordAsyncTask.RESTORE_PASSWORD_CODE_FAIL_MAIL_SERVER:
                                        BnUtils.showAlertDialog(self, R.string.bn_error, self.getString(R.string.bn_fail_mail_server));
                                        break;
                                    case RestorePasswordAsyncTask.RESTORE_PASSWORD_CODE_FAIL_UNKNOWN:
                                        BnUtils.showAlertDialog(self, R.string.bn_error, self.getString(R.string.bn_fail_unknown));
                                        break;
                                }
                            } else {
                                BnUtils.showAlertDialog(self, R.string.bn_error, self.getResources().getString(R.string.bn_http_error));
                            }
                        }
                    });

                } else {
                    BnUtils.showAlertDialog(self, R.string.bn_error, self.getString(R.string.restore_password_fail_email_syntax));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the bar shows only the title and the up arrow.
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has wired the views and after any saved field text is restored, so
        // the button starts disabled when the field is empty.
        refreshEnabled();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // A request still pending takes its progress dialog with the screen.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
        super.onDestroy();
    }

    private void refreshEnabled() {
        // Any non-empty text enables the button; the e-mail format is checked only when the button
        // is pressed.
        mRestoreButton.setEnabled(!TextUtils.isEmpty(mEmailEditText.getText()));
    }

}
