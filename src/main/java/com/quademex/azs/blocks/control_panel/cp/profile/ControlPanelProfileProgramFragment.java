/*
 * Program tab: it shows and edits the email agreement, preferred fuel and competitor membership
 * stored on the User singleton. It keeps the base saveButtonEnabled, so any change to the
 * checkbox, the radio buttons or the fuel spinner enables Save without further checks. Listeners
 * are attached in onResume and cleared in onPause, and the spinner listener skips its first
 * callback because the spinner reports an initial selection by itself. Saving copies the three
 * values into User, saves it and hands over to the base server update.
 */
package com.quademex.azs.blocks.control_panel.cp.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.quademex.azs.R;
import com.quademex.azs.data.User;
import com.quademex.azs.lib.bn_utils.BnUtils;

public class ControlPanelProfileProgramFragment extends ControlPanelProfileBaseFragment implements IControlPanelProfile {

    private final ControlPanelProfileBaseFragment.MyCompoundWatcher myCompoundWatcher = new ControlPanelProfileBaseFragment.MyCompoundWatcher();

    private CheckBox mAgreeEmailCheckbox;
    private Spinner mFuelSpinner;
    private RadioButton mCompetitorMemberYesRadioButton;
    private RadioButton mCompetitorMemberNoRadioButton;

    /**
     * False until the spinner's own first selection callback has been absorbed, and true
     * afterwards, so later selections count as user edits.
     */
    private boolean fuelSpinnerInitialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {

            User user = User.getInstance();

            this.mAgreeEmailCheckbox = (CheckBox) view.findViewById(R.id.agreeEmailCheckbox);
            this.mAgreeEmailCheckbox.setChecked(user.getAgreeEmail());

            this.mFuelSpinner = (Spinner) view.findViewById(R.id.fuelSpinner);
            // A new spinner makes its own first selection again.
            this.fuelSpinnerInitialized = false;

            // With an empty stored fuel the spinner keeps the item its adapter shows first.
            if (user.getFuel().length() > 0) {

                BnUtils.setValue(this.mFuelSpinner, user.getFuel());
            }

            this.mCompetitorMemberYesRadioButton = (RadioButton) view.findViewById(R.id.competitorMemberYesRadioButton);
            this.mCompetitorMemberNoRadioButton = (RadioButton) view.findViewById(R.id.competitorMemberNoRadioButton);

            // If membership matches neither constant, both buttons stay unchecked and updateUser
            // leaves the stored value as it was.
            if (user.getCompetitorMember() == User.COMPETITOR_MEMBER_YES) {

                this.mCompetitorMemberYesRadioButton.setChecked(true);
            }
            else if (user.getCompetitorMember() == User.COMPETITOR_MEMBER_NO) {

                this.mCompetitorMemberNoRadioButton.setChecked(true);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        this.mAgreeEmailCheckbox.setOnCheckedChangeListener(this.myCompoundWatcher);
        this.mCompetitorMemberYesRadioButton.setOnCheckedChangeListener(this.myCompoundWatcher);
        this.mCompetitorMemberNoRadioButton.setOnCheckedChangeListener(this.myCompoundWatcher);
        this.mFuelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Delegates to the base watcher, which only calls saveButtonEnabled, so the
            // first-selection check lives in this wrapper.
            private final ControlPanelProfileBaseFragment.MySpinnerWatcher mySpinnerWatcher = new MySpinnerWatcher();

            @Override
            public void onItemSelected (AdapterView< ? > parent, View view, int position, long id) {

                // The first selection comes from the spinner setup, not from the user
                if (fuelSpinnerInitialized) {

                    this.mySpinnerWatcher.onItemSelected(parent, view, position, id);
                }
                else {

                    // Example: a view is created with the stored fuel selected, and the first
                    // layout pass fires once and only sets this flag. When the user then picks
                    // another fuel, the watcher enables Save.
                    fuelSpinnerInitialized = true;
                }
            }

            @Override
            public void onNothingSelected (AdapterView< ? > parent) {

                this.mySpinnerWatcher.onNothingSelected(parent);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        this.mAgreeEmailCheckbox.setOnCheckedChangeListener(null);
        this.mCompetitorMemberYesRadioButton.setOnCheckedChangeListener(null);
        this.mCompetitorMemberNoRadioButton.setOnCheckedChangeListener(null);
        this.mFuelSpinner.setOnItemSelectedListener(null);
    }

    @Override
    public void updateUser() {

        // Set button disabled
        this.mSaveButton.setEnabled(false);

        User user = User.getInstance();

        user.setAgreeEmail(this.mAgreeEmailCheckbox.isChecked());
        // The cast requires the spinner's adapter to hold String items, and the selected string
        // becomes the stored fuel value.
        user.setFuel((String)this.mFuelSpinner.getSelectedItem());

        // Membership is read from each button's checked state rather than from a group's checked
        // id.
        if (this.mCompetitorMemberYesRadioButton.isChecked()) {

            user.setCompetitorMember(User.COMPETITOR_MEMBER_YES);
        }
        else if (this.mCompetitorMemberNoRadioButton.isChecked()) {

            user.setCompetitorMember(User.COMPETITOR_MEMBER_NO);
        }

        user.save();

        super.updateUser();
    }

    @Override
    public int getLayoutId() {

        return R.layout.control_panel_profile_program;
    }
}
