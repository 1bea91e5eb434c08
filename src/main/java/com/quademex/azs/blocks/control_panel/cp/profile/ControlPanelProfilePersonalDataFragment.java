/*
 * Personal data tab: it fills its fields from the User singleton and lets the user edit middle
 * name, last name, marital status and children; first name and birth date are only displayed.
 * Watchers are attached in onResume, after the initial values are set, so filling the form does
 * not enable Save, and they are removed in onPause. Save is enabled only while the last name is
 * non-blank. Pressing it copies the fields into User, saves it and then runs the base server
 * update.
 */
package com.quademex.azs.blocks.control_panel.cp.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.formatters.date_formatter.BnDateFormatter;

public class ControlPanelProfilePersonalDataFragment extends ControlPanelProfileBaseFragment implements IControlPanelProfile {

    /**
     * Shared listener instances, so onPause removes exactly the ones onResume added.
     */
    private final ControlPanelProfileBaseFragment.MyTextWatcher myTextWatcher = new ControlPanelProfileBaseFragment.MyTextWatcher();
    private final ControlPanelProfileBaseFragment.MyCompoundWatcher myCompoundWatcher = new ControlPanelProfileBaseFragment.MyCompoundWatcher();

    private TextView mFirstnameTextView;
    private EditText mMiddlenameEditText;
    private EditText mLastnameEditText;
    private TextView mBirthDateTextView;
    private RadioGroup mMarriageRagioGroup;
    private RadioButton mMarriageSingleRadioButton;
    private RadioButton mMarriageMarriedRadioButton;
    private RadioGroup mChildrenRagioGroup;
    private RadioButton mChildrenYesRadioButton;
    private RadioButton mChildrenNoRadioButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The base returns null when there is no container, and then none of the fields are bound.
        if (view != null) {

            User user = User.getInstance();

            this.mFirstnameTextView = (TextView) view.findViewById(R.id.firstnameTextView);
            this.mFirstnameTextView.setText(user.getFirstname());

            this.mMiddlenameEditText = (EditText) view.findViewById(R.id.middlenameTextView);
            this.mMiddlenameEditText.setText(user.getMiddlename());

            this.mLastnameEditText = (EditText) view.findViewById(R.id.lastnameEditText);
            this.mLastnameEditText.setText(user.getLastname());

            this.mBirthDateTextView = (TextView) view.findViewById(R.id.birthDateTextView);
            this.mBirthDateTextView.setText(BnDateFormatter.formattedDateString(user.getBirthdate()));

            // Marriage
            this.mMarriageRagioGroup = (RadioGroup) view.findViewById(R.id.marriageRagioGroup);
            this.mMarriageSingleRadioButton = (RadioButton) view.findViewById(R.id.marriageSingleRadioButton);
            this.mMarriageMarriedRadioButton = (RadioButton) view.findViewById(R.id.marriageMarriedRadioButton);

            // If the stored status matches neither constant, no button is checked and updateUser
            // later leaves the status as it was.
            if (user.getMarriedStatus() == User.MARRIAGE_STATUS_SINGLE) {

                this.mMarriageSingleRadioButton.setChecked(true);
            }
            else if (user.getMarriedStatus() == User.MARRIAGE_STATUS_MARRIED) {

                this.mMarriageMarriedRadioButton.setChecked(true);
            }

            // Children
            this.mChildrenRagioGroup = (RadioGroup) view.findViewById(R.id.childrenRagioGroup);
            this.mChildrenYesRadioButton = (RadioButton) view.findViewById(R.id.childrenYesRadioButton);
            this.mChildrenNoRadioButton = (RadioButton) view.findViewById(R.id.childrenNoRadioButton);

            // Children follow the same rule: a value other than the two constants leaves both
            // buttons unchecked.
            if (user.getChild() == User.CHILDREN_NO) {

                this.mChildrenNoRadioButton.setChecked(true);
            }
            else if (user.getChild() == User.CHILDREN_YES) {

                this.mChildrenYesRadioButton.setChecked(true);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        this.mMarriageSingleRadioButton.setOnCheckedChangeListener(this.myCompoundWatcher);
        this.mMarriageMarriedRadioButton.setOnCheckedChangeListener(this.myCompoundWatcher);
        this.mChildrenYesRadioButton.setOnCheckedChangeListener(this.myCompoundWatcher);
        this.mChildrenNoRadioButton.setOnCheckedChangeListener(this.myCompoundWatcher);
        // addTextChangedListener stacks listeners, so without the removal in onPause each resume
        // would add another copy.
        this.mMiddlenameEditText.addTextChangedListener(this.myTextWatcher);
        this.mLastnameEditText.addTextChangedListener(this.myTextWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();

        this.mMarriageSingleRadioButton.setOnCheckedChangeListener(null);
        this.mMarriageMarriedRadioButton.setOnCheckedChangeListener(null);
        this.mChildrenYesRadioButton.setOnCheckedChangeListener(null);
        this.mChildrenNoRadioButton.setOnCheckedChangeListener(null);
        this.mMiddlenameEditText.removeTextChangedListener(this.myTextWatcher);
        this.mLastnameEditText.removeTextChangedListener(this.myTextWatcher);
    }

    @Override
    public void saveButtonEnabled() {

        // Example: a last name of three spaces trims to length 0 and keeps Save disabled, while
        // any non-blank text enables it. Edits to other fields also pass through this check, so a
        // blank last name blocks saving altogether.
        this.mSaveButton.setEnabled(this.mLastnameEditText.getText().toString().trim().length() > 0);
    }


    @Override
    public void updateUser() {

        // Set button disabled
        this.mSaveButton.setEnabled(false);

        User user = User.getInstance();

        user.setLastname(this.mLastnameEditText.getText().toString().trim());
        user.setMiddlename(this.mMiddlenameEditText.getText().toString().trim());

        // Marriage
        if (this.mMarriageRagioGroup.getCheckedRadioButtonId() == this.mMarriageSingleRadioButton.getId()) {

            user.setMarriedStatus(User.MARRIAGE_STATUS_SINGLE);
        }
        else if (this.mMarriageRagioGroup.getCheckedRadioButtonId() == this.mMarriageMarriedRadioButton.getId()) {

            user.setMarriedStatus(User.MARRIAGE_STATUS_MARRIED);
        }

        // Children
        if (this.mChildrenRagioGroup.getCheckedRadioButtonId() == this.mChildrenYesRadioButton.getId()) {

            user.setChild(User.CHILDREN_YES);
        }
        else if (this.mChildrenRagioGroup.getCheckedRadioButtonId() == this.mChildrenNoRadioButton.getId()) {

            user.setChild(User.CHILDREN_NO);
        }

        // The local save happens before the server update, which reads the same User instance.
        user.save();

        super.updateUser();
    }

    @Override
    public int getLayoutId() {

        return R.layout.control_panel_profile_personal_data;
    }
}
