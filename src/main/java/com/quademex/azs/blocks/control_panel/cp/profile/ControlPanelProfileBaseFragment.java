/*
 * Shared base for the profile tabs: it inflates the subclass's layout once, wires a Save button
 * that starts disabled, and sends the User singleton's data to the server when Save is pressed.
 * Subclasses return their layout from getLayoutId and register the inner watchers on their inputs,
 * so any edit calls saveButtonEnabled. They also override updateUser to copy their fields into
 * User before calling this one. The server round trip shows a progress dialog, reports the result
 * in an alert and closes the dialog when the callback returns.
 */
package com.quademex.azs.blocks.control_panel.cp.profile;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.quademex.azs.R;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.UpdateUserDataAsyncTask;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_utils.BnUtils;

import java.net.HttpURLConnection;

public class ControlPanelProfileBaseFragment extends Fragment implements IControlPanelProfile {

    private View mView;
    private BnProgressDialog mProgressDialog;

    /**
     * Protected so subclasses can disable it while saving and apply their own enabling rule.
     */
    protected Button mSaveButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {

            return null;
        }

        if (this.mView == null) {

            // The view is inflated once per fragment instance and reused when the fragment's view
            // is recreated. The layout must contain a view with id saveButton.
            this.mView = inflater.inflate(this.getLayoutId(), container, false);
            this.mSaveButton = this.mView.findViewById(R.id.saveButton);

            this.mSaveButton.setEnabled(false);
            this.mSaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    updateUser();
                }
            });
        }

        return this.mView;
    }

    @Override
    public void saveButtonEnabled() {

        this.mSaveButton.setEnabled(true);
    }

    @Override
    public void updateUser() {

        final User user = User.getInstance();
        final Activity activity = getActivity();

        // Create a progress dialog
        this.mProgressDialog = BnProgressDialog.show(activity);

        user.update(new IUserCallback() {
            @Override
            public void dataUpdated(int requestCode, int responseCode, String responseMessage) {

                // requestCode is compared with HTTP 200, so it carries the transport outcome,
                // while responseCode carries the server's own result code.
                if (requestCode == HttpURLConnection.HTTP_OK) {

                    // After a successful update the user data is fetched again, and the success
                    // alert appears only once that second request calls back, whatever its
                    // outcome.
                    if (responseCode == UpdateUserDataAsyncTask.USER_UPDATE_SUCCESS) {

                        //
                        // Получаем свежие данные
                        //

                        user.fetchData(new IUserCallback() {
                            @Override
                            public void dataUpdated(int requestCode, int responseCode, String responseMessage) {

                                // Выводим сообщение
                                BnUtils.showAlertDialog(activity, R.string.bn_success, R.string.bn_user_data_updated_success);
                            }
                        });
                    }
                    else {

                        // Error
                        BnUtils.showAlertDialog(activity, R.string.bn_error, responseMessage);
                    }
                }
                else {

                    // Enable save button
                    mSaveButton.setEnabled(true);

                    // Выводим ошибку HTTP request
                    BnUtils.showHttpError(activity, requestCode);
                }

                // Закрываем диалоговое окно
                if (mProgressDialog != null) {

                    // The dialog is closed as soon as the update callback fires, in every branch,
                    // even though the success path is still waiting for fetchData.
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
            }
        });
    }

    @Override
    public int getLayoutId() {

        // The base supplies no layout, so every concrete tab overrides this with its own resource
        // id.
        return -1;
    }

    //
    // TextWatcher
    //

    protected class MyTextWatcher implements TextWatcher {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {

            // These are inner non-static classes, so they call the enclosing fragment's
            // saveButtonEnabled, and a subclass override decides whether the button turns on.
            saveButtonEnabled();
        }
    }

    //
    // CompoundButton listener
    //

    protected class MyCompoundWatcher implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            saveButtonEnabled();
        }
    }

    //
    // Item selected watcher
    //

    protected class MySpinnerWatcher implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected (AdapterView< ? > parent, View view, int position, long id) {

            saveButtonEnabled();
        }

        @Override
        public void onNothingSelected (AdapterView< ? > parent) {

        }
    }


}
