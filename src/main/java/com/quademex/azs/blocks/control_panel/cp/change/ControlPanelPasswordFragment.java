/*
 * Lets the user change the account password from a form with an old-password field and a
 * new-password field. One text watcher is shared by both fields. It flags a new password that
 * fails a strength pattern, and it enables the change button only when that pattern matches and
 * the old password is non-empty. A tap sends both values through User.changePassword while a
 * progress dialog shows. The callback closes the dialog; on success it stores the new password and
 * clears the form, and otherwise it shows the returned error message.
 */
package com.quademex.azs.blocks.control_panel.cp.change;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.quademex.azs.R;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.ChangePasswordAsyncTask;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_utils.BnUtils;
import com.google.android.material.textfield.TextInputLayout;

import java.net.HttpURLConnection;

public class ControlPanelPasswordFragment extends Fragment {
    private Button mChangeButton;
    private EditText mOldPasswordEditText;
    private EditText mPasswordEditText;
    /**
     * Inflated once and reused, so a later onCreateView call returns the same view tree with its
     * listeners already attached.
     */
    private View mView;
    private BnProgressDialog mProgressDialog;

    private TextInputLayout mPasswordLayout;

    /**
     * Attached to both fields, so editing the old password also re-checks the new one and
     * refreshes the button.
     */
    TextWatcher txtWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The pattern needs at least 8 characters, an uppercase letter, a lowercase letter, a
            // digit or non-word character, and a first character other than '.' or a newline. For
            // example, "Abcdefg1" passes, while "abcdefg1" fails because it has no uppercase
            // letter. An empty field clears the error instead of showing it.
            if (mPasswordEditText.getText().length() > 0
                    && !mPasswordEditText.getText().toString().matches("(?=^.{8,}$)((?=.*\\d)|(?=.*\\W+))(?![.\\n])(?=.*[A-Z])(?=.*[a-z]).*$")) {
                mPasswordLayout.setError(getString(R.string.unsafe_password));
                mPasswordLayout.setErrorTextColor(ColorStateList.valueOf(getResources().getColor(R.color.bn_color_pink)));
            } else {
                mPasswordLayout.setError(null);
            }
        }

        // Runs after onTextChanged, so the error text and the button state are both brought up to
        // date on each edit.
        public void afterTextChanged(Editable s) {
            refreshEnabled();
        }
    };

    private void refreshEnabled() {
        // Uses the same pattern as the watcher, so the button can be enabled only while no
        // strength error is showing and the old password has at least one character.
        boolean enabled = mPasswordEditText.getText().toString().matches("(?=^.{8,}$)((?=.*\\d)|(?=.*\\W+))(?![.\\n])(?=.*[A-Z])(?=.*[a-z]).*$") && mOldPasswordEditText.getText().length() > 0;
        mChangeButton.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }
        if (mView == null) {
            mView = inflater.inflate(R.layout.control_panel_change_password, container, false);
            mOldPasswordEditText = mView.findViewById(R.id.oldPasswordEditText);
            mOldPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mOldPasswordEditText.addTextChangedListener(txtWatcher);

            mPasswordEditText = mView.findViewById(R.id.passwordTextField);
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mPasswordEditText.addTextChangedListener(txtWatcher);

            mPasswordLayout = mView.findViewById(R.id.new_password_layout);

            mChangeButton = mView.findViewById(R.id.changeButton);
            // Starts disabled because both fields begin empty and the watcher runs only after an
            // edit.
            mChangeButton.setEnabled(false);

            Activity activity = getActivity();
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.dialogIcon, typedValue, true);
            mChangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so repeated taps cannot send a second request while this
                    // one runs; the callback enables it again.
                    mChangeButton.setEnabled(false);
                    BnUtils.hideKeyboard(activity);
                    final User user = User.getInstance();
                    final String oldPassword = mOldPasswordEditText.getText().toString();
                    // Both values are read before the request starts; changePassword takes the new
                    // password first and the old password second.
                    final String newPassword = mPasswordEditText.getText().toString();

                    mProgressDialog = BnProgressDialog.show(activity);

                    user.changePassword(new IUserCallback() {
                        @Override
                        public void dataUpdated(int requestStatus, int appStatus, String errorMessage) {
                            if (mProgressDialog != null) {
                                mProgressDialog.cancel();
                                mProgressDialog = null;
                            }
                            // Enabled again for a retry; on success the cleared fields disable it.
                            mChangeButton.setEnabled(true);
                            // Only a request status of 200 with the gateway's code 100 counts as
                            // success. The stored password is then updated and both fields are
                            // emptied, which re-runs the watcher.
                            if (requestStatus == HttpURLConnection.HTTP_OK && appStatus == ChangePasswordAsyncTask.CHANGE_PASSWORD_CODE_SUCCESS) {
                                user.setPassword(mPasswordEditText.getText().toString());
                                mOldPasswordEditText.setText("");
                                mPasswordEditText.setText("");

                                BnUtils.showAlertDialog(activity, R.string.bn_success,
                                        activity.getString(R.string.change_password_success));

                            } else {
                                // On failure both fields keep their text so the user can correct
                                // it and retry; the message comes straight from the callback.
                                BnUtils.showAlertDialog(activity, R.string.bn_error, errorMessage);
                            }
                        }
                    }, newPassword, oldPassword);
                }
            });
        }
        // Returns the cached view; on a repeat call the whole setup block above is skipped.
        return mView;
    }
}
