/*
 * A form split into step screens collects personal data, survey answers, contact details with a
 * password and consents, then card data with an SMS code, and finally submits a registration. Each
 * step's view is built by its own getter the first time it is needed, cached, and swapped in
 * through setContentView, which also records which step is showing. Moving between steps or
 * leaving writes that step's input into the shared User singleton and saves it. Each getter
 * refills its widgets from the same User, so entries survive navigation. The visible flow runs
 * first, third, fourth, fifth. Region and city are driven by an AddressFetcher whose updateState
 * callback pushes its state back into the spinner, the city field and a shared progress dialog.
 */
package com.quademex.azs.blocks.control_panel.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quademex.azs.R;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.Partner;
import com.quademex.azs.data.Region;
import com.quademex.azs.data.User;
import com.quademex.azs.data.address.AddressFetcher;
import com.quademex.azs.data.address.AddressObjectAdapter;
import com.quademex.azs.data.address.City;
import com.quademex.azs.data.address.IAddress;
import com.quademex.azs.data.address.IAddressFetcher;
import com.quademex.azs.data.address.RegionAdapter;
import com.quademex.azs.data.requests.RegisterAsyncTask;
import com.quademex.azs.data.requests.SMSConfirmAsyncTask;
import com.quademex.azs.lib.bn_nothing_selected_spinner_adapter.NothingSelectedSpinnerAdapter;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_utils.BnUtils;
import com.quademex.azs.lib.formatters.date_formatter.BnDateFormatter;
import com.quademex.azs.lib.ui.bn_app_compat_activity.BnActivity;
import com.quademex.azs.lib.ui.bn_edit_text.BnCardNumberEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ControlPanelRegistrationActivity extends BnActivity {

    /**
     * Widgets of each step are found when that step's getter first inflates it, so these fields
     * stay null until the step has been shown once.
     */
    private TextView mFindRRNCodeTextView;
    private EditText mCardCodeEditText;
    private View mFirstView;
    private EditText mFirstnameEditText;
    private EditText mLastnameEditText;
    private EditText mMiddlenameEditText;
    private RadioGroup mGenderRadioGroup;
    private Spinner mRegionSpinner;
    private AutoCompleteTextView mCityEditText;
    private ProgressBar mCityProgressBar;
    private EditText mBirthdayEditText;
    private Button mFirstViewNextButton;

    private View mSecondView;
    private EditText mZipCodeEditText;
    private AutoCompleteTextView mStreetEditText;
    private ProgressBar mStreetProgressBar;
    private AutoCompleteTextView mHouseEditText;
    private EditText mFlatEditText;
    private Button mSecondViewNextButton;

    private View mThirdView;
    private Spinner mFuelSpinner;
    private RadioButton mCompetitorMemberYesRadioButton;
    private RadioButton mCompetitorMemberNoRadioButton;
    private RadioButton mQuademexLoyalYesRadioButton;
    private RadioButton mQuademexLoyalNoRadioButton;
    private RadioButton mChildYesRadioButton;
    private RadioButton mChildNoRadioButton;
    private RadioButton mMarriageSingleRadioButton;
    private RadioButton mMarriageMarriedRadioButton;
    private TextView mPartnerCardNumberFirstTextView;
    private EditText mPartnerCardNumberFirstEditText;
    private LinearLayout mPartnerSecondLayout;
    private TextView mPartnerCardNumberSecondTextView;
    private EditText mPartnerCardNumberSecondEditText;
    private TextView mPartnerCardNumberThirdTextView;
    private EditText mPartnerCardNumberThirdEditText;
    private Button mThirdViewNextButton;

    private View mFourthView;
    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    private EditText mPasswordEditText;
    private TextInputLayout mPasswordLayout;
    private CheckBox mAgreeOfferCheckbox;
    private TextView mAgreeOfferTextView;
    private CheckBox mAgreeEmailCheckbox;
    private CheckBox mAgreePersonalCheckbox;
    private TextView mAgreePersonalTextView;
    private Button mFourthViewNextButton;
    private LinearLayout mPartnerThirdLayout;
    private LinearLayout mPartnerFirstLayout;
    private RadioButton mGenderMaleRadioButton;
    private RadioButton mGenderFemaleRadioButton;

    private View mFifthView;
    private BnCardNumberEditText mCardNumberEditText;
    private RadioGroup mRegisterTypeRadioGroup;
    private RadioButton mCodeRadioButton;
    private RadioButton mRRNRadioButton;
    private TextView mCardCodeTextView;
    private TextView mRRNCodeTextView;
    private TextInputLayout mRRNCodeInputLayout;
    private EditText mRRNCodeEditText;
    private EditText mSMSEditText;
    private Button mFifthViewSMSButton;
    private Button mFifthViewSubmitButton;
    private TextInputLayout mCardCodeInputLayout;
    /**
     * Built on first use, and its starting date is fixed at that moment, so later edits of the
     * birthday text do not move it.
     */
    private DatePickerDialog mDatePickerDialog;

    /**
     * Created lazily by getAddressFetcher. Code that reads this field directly, instead of calling
     * the getter, relies on the first step having been built, because building it calls the
     * getter.
     */
    private AddressFetcher mAddressFetcher;
    /**
     * Each handler holds at most the latest posted lookup for its field, so a pending lookup can
     * be cancelled without affecting anything else.
     */
    private final Handler mCityAutocompleteHandler = new Handler();
    private final Handler mStreetAutocompleteHandler = new Handler();
    /**
     * Shared by the address fetcher's blocking state and by the register and SMS requests.
     * Whichever finishes cancels or dismisses it and sets the field back to null.
     */
    private BnProgressDialog mProgressDialog;

    /**
     * Debounce delay, in milliseconds, between the last edit of the city field and the lookup that
     * edit starts.
     */
    private static final int DELAY_MILLIS = 1000;
    private int mCurrentViewIndex = -1;
    static final int DATE_DIALOG_ID = 999;

    /**
     * Records which step is shown, so showReturnDialog knows which step's input to save. It stays
     * -1 until the first step is set. A view that is none of the five leaves the index unchanged.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Views are compared by identity, so only the cached step instances match.
        if(view == mFirstView) {
            mCurrentViewIndex = 1;
        } else if(view == mSecondView) {
            mCurrentViewIndex = 2;
        } else if(view == mThirdView) {
            mCurrentViewIndex = 3;
        } else if(view == mFourthView) {
            mCurrentViewIndex = 4;
        } else if(view == mFifthView) {
            mCurrentViewIndex = 5;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show back button
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, hence the check.
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        titleTextView.setText(R.string.control_panel_register_action_bar_title);

        // The flow always opens on the first step. Building that step also creates the address
        // fetcher, through the region spinner's adapter.
        setContentView(getFirstView());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow in the bar goes to the same leave confirmation as the back key, so neither
        // one leaves without asking.
        if (id == android.R.id.home) {
            showReturnDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default back handling is not called, so the activity finishes only through the
        // dialog's yes button.
        showReturnDialog();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the bar carries only the up arrow and the
        // title.
        return true;
    }



//
//    NEXT BUTTON CHECK
//

    private class MyTextWatcher implements TextWatcher {
        private final int mViewId;
        MyTextWatcher(int viewId) {
            mViewId = viewId;
        }

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The id tells which step's buttons to re-check: 1 for the first step (2 for its
            // city field), 4 for the fourth, 5 for the fifth.
            switch (mViewId) {
                case 1 : case 2 : firstViewButtonEnabled(); break;
                case 4 : {
                    // The password must be at least 8 characters long, contain an upper-case and a
                    // lower-case letter, contain a digit or a non-word character, and not begin
                    // with a dot. For example, Abcdefg1 passes, while abcdefg1 fails for lack of
                    // an upper-case letter. An empty field clears the error instead of flagging
                    // it, so an untouched field shows no warning.
                    if(mPasswordEditText.getText().length() > 0 &&
                            !mPasswordEditText.getText().toString().matches("(?=^.{8,}$)((?=.*\\d)|(?=.*\\W+))(?![.\\n])(?=.*[A-Z])(?=.*[a-z]).*$")) {
                        String error = getString(R.string.unsafe_password);
                        mPasswordLayout.setError(error);
                        mPasswordLayout.setErrorTextColor(ColorStateList.valueOf(getResources().getColor(R.color.bn_color_pink)));
                    } else {
                        mPasswordLayout.setError(null);
                    }

                    // The button check runs for every step-4 field whatever the error text says,
                    // and it applies the same password pattern again.
                    fourthViewNextButtonEnabled();
                } break;
                case 5 : {
                    fifthViewSMSButtonEnabled();
                    fifthViewSubmitButtonEnabled();
                } break;
            }
        }
    }

//
// FIRST VIEW
//

    private void firstViewButtonEnabled() {
        // The middle name is not required, even though its watcher re-runs this check. The city
        // needs both non-blank text and a city held by the address fetcher, so typed text alone is
        // not enough while the fetcher holds no city.
        boolean enabled =
                mFirstnameEditText.getText().toString().trim().length() > 0 &&
                        mLastnameEditText.getText().toString().trim().length() > 0 &&
                        mGenderRadioGroup.getCheckedRadioButtonId() != -1 &&
                        mBirthdayEditText.getText().length() > 0 &&
                        getAddressFetcher().getCity() != null && // City is ok
                        mCityEditText.getText().toString().trim().length() > 0 &&
                        getAddressFetcher().getRegion() != null;

        mFirstViewNextButton.setEnabled(enabled);
    }

    /**
     * Copies the first step's widgets into the User singleton and persists it. Names are always
     * written, trimmed. Region, town, birthday and gender are written only when present, so
     * clearing them on screen does not erase an earlier stored value.
     */
    private void saveFirstViewData() {
        User user = User.getInstance();
        user.setFirstname(mFirstnameEditText.getText().toString().trim());
        user.setLastname(mLastnameEditText.getText().toString().trim());
        user.setMiddlename(mMiddlenameEditText.getText().toString().trim());

        String birthdayString = mBirthdayEditText.getText().toString();

        if(mAddressFetcher.getRegion() != null)
            user.setRegion(mAddressFetcher.getRegion());
        if(mAddressFetcher.getCity() != null)
            user.setTown(mAddressFetcher.getCity());

        // The birthday text is parsed back with the same formatter that writes it into the field
        // in getFirstView and in the date picker.
        if(birthdayString.length() > 0)
            user.setBirthdate(BnDateFormatter.calendarFromFormattedDateString(birthdayString));

        if(mGenderRadioGroup.getCheckedRadioButtonId() != -1) {
            if(mGenderMaleRadioButton.isChecked())
                user.setGender(User.GENDER_MALE);
            else if(mGenderFemaleRadioButton.isChecked())
                user.setGender(User.GENDER_FEMALE);
        }

        user.save();
    }

    /**
     * Builds the first step on the first call and returns the cached view afterwards. Listeners
     * are attached only once, here, and the fields are then refilled from User.
     */
    private View getFirstView() {
        if(mFirstView == null) {
            final User user = User.getInstance();
            mFirstView = getLayoutInflater().inflate(R.layout.control_panel_registration_first, null);
            mFirstnameEditText = (EditText) mFirstView.findViewById(R.id.firstnameEditText);
            mFirstnameEditText.addTextChangedListener(new MyTextWatcher(1));
            mLastnameEditText = (EditText) mFirstView.findViewById(R.id.lastnameEditText);
            mLastnameEditText.addTextChangedListener(new MyTextWatcher(1));
            mMiddlenameEditText = (EditText) mFirstView.findViewById(R.id.middlenameEditText);
            mMiddlenameEditText.addTextChangedListener(new MyTextWatcher(1));
            mGenderRadioGroup = (RadioGroup) mFirstView.findViewById(R.id.genderRadioGroup);
            mGenderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    firstViewButtonEnabled();
                }
            });
            mRegionSpinner = (Spinner) mFirstView.findViewById(R.id.regionSpinner);

            // The region adapter is wrapped so that position 0 is a placeholder row. The fetcher's
            // current region list feeds the adapter, and setValues in the fetcher callback
            // refreshes that data later.
            mRegionSpinner.setAdapter(
                    new NothingSelectedSpinnerAdapter(
                            new RegionAdapter(this, getAddressFetcher().getRegions()),
                            R.layout.region_spinner_row_nothing_selected,
                            this));

            mRegionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    NothingSelectedSpinnerAdapter nothingSelectedAdapter = (NothingSelectedSpinnerAdapter) mRegionSpinner.getAdapter();
                    RegionAdapter regionAdapter = (RegionAdapter) nothingSelectedAdapter.getSpinnerAdapter();
                    // Position 0 is the placeholder, so selecting it leaves the fetcher's region
                    // untouched. Other positions map one lower into the region list: for example,
                    // position 3 picks index 2.
                    if (position > 0) {
                        Region region = regionAdapter.getData().get(position - 1);
                        getAddressFetcher().regionSelected(region);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mCityProgressBar = (ProgressBar) mFirstView.findViewById(R.id.cityProgressBar);
            mCityProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.bn_color2), PorterDuff.Mode.MULTIPLY);
            mCityEditText = (AutoCompleteTextView) mFirstView.findViewById(R.id.cityEditText);
            // The city field has two watchers. This one re-checks the next button at once; the
            // second debounces the lookup in the address fetcher.
            mCityEditText.addTextChangedListener(new MyTextWatcher(2));
            mCityEditText.addTextChangedListener(mCityEditTextWatcher);
            mCityEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A picked suggestion is handed to the fetcher as a City object. The text
                    // change caused by the pick is skipped by the lookup watcher, because a
                    // completion is in progress.
                    City city = (City)parent.getItemAtPosition(position);
                    getAddressFetcher().autocompleteSelected(city);
                }
            });

            mGenderMaleRadioButton = (RadioButton) mFirstView.findViewById(R.id.genderMaleRadioButton);
            mGenderFemaleRadioButton = (RadioButton) mFirstView.findViewById(R.id.genderFemaleRadioButton);
            mBirthdayEditText = (EditText) mFirstView.findViewById(R.id.birthDateExitText);
            mBirthdayEditText.addTextChangedListener(new MyTextWatcher(1));
            // Gaining focus opens the date picker, so any code that focuses this field brings the
            // picker up too. That includes the registration error path on the fifth step.
            mBirthdayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(b) {
                        getDatePickerDialog().show();
                    }
                }
            });
            final Activity activity = this;
            // Returns false so the default handling of the action still runs after the keyboard is
            // hidden.
            mBirthdayEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        BnUtils.hideKeyboard(activity);
                    }
                    return false;
                }
            });
            // A click also opens the picker, which covers taps while the field already has focus
            // and no focus change fires.
            mBirthdayEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDatePickerDialog().show();
                }
            });

            // The button must be found before the values are restored below. setChecked on a
            // gender button fires the group listener, which calls firstViewButtonEnabled and sets
            // this button's state.
            mFirstViewNextButton = (Button) mFirstView.findViewById(R.id.nextButton);

            // set inputted info; the saved town is the fetcher's already, so the lookup watcher
            // is detached while it is written back
            BnUtils.setValue(mFirstnameEditText, user.getFirstname());
            BnUtils.setValue(mLastnameEditText, user.getLastname());
            BnUtils.setValue(mMiddlenameEditText, user.getMiddlename());
            mCityEditText.removeTextChangedListener(mCityEditTextWatcher);
            if(user.getTown() == null)
                BnUtils.setValue(mCityEditText, "");
            else
                BnUtils.setValue(mCityEditText, user.getTown().getName());
            mCityEditText.addTextChangedListener(mCityEditTextWatcher);

            BnUtils.setValue(mBirthdayEditText, BnDateFormatter.formattedDateString(user.getBirthdate()));

            // Checking a gender button fires the group listener, which re-checks the next button.
            // With no stored gender, neither button is checked and the explicit check below sets
            // the state.
            if (user.getGender() == User.GENDER_MALE) {
                mGenderMaleRadioButton.setChecked(true);
            } else if (user.getGender() == User.GENDER_FEMALE) {
                mGenderFemaleRadioButton.setChecked(true);
            }

            // A final check after all restores, so the button reflects the refilled values even
            // when no listener fired.
            firstViewButtonEnabled();


            mFirstViewNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saving before switching means the third step's restore and a later back
                    // navigation both see these values. The flow goes from here straight to the
                    // third step.
                    saveFirstViewData();
                    setContentView(getThirdView());
                }
            });
        }
        return mFirstView;
    }

//
//
// FOURTH VIEW
//
//

    private void saveFourthViewData() {
        User user = User.getInstance();
        user.setEmail(mEmailEditText.getText().toString());
        user.setPhoneNumber(mPhoneEditText.getText().toString());
        user.setPassword(mPasswordEditText.getText().toString());
        user.setAgreeEmail(mAgreeEmailCheckbox.isChecked());
        user.setAgreeOffer(mAgreeOfferCheckbox.isChecked());
        user.setAgreePersonalData(mAgreePersonalCheckbox.isChecked());

        user.save();
    }

    private View getFourthView() {
        if(mFourthView == null) {
            mFourthView = getLayoutInflater().inflate(R.layout.control_panel_registration_fourth, null);
            mEmailEditText = (EditText) mFourthView.findViewById(R.id.emailEditText);
            mEmailEditText.addTextChangedListener(new MyTextWatcher(4));
            mPhoneEditText = (EditText) mFourthView.findViewById(R.id.phoneEditText);
            mPhoneEditText.addTextChangedListener(new MyTextWatcher(4));
            // The formatting watcher may insert separators as the number is typed, and the phone
            // check runs on the resulting text.
            mPhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            mPasswordEditText = (EditText) mFourthView.findViewById(R.id.passwordTextField);
            // Masks the typed characters on screen only. saveFourthViewData still reads and stores
            // the plain text.
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mPasswordEditText.addTextChangedListener(new MyTextWatcher(4));
            mPasswordLayout = (TextInputLayout) mFourthView.findViewById(R.id.password_layout);
            mAgreeEmailCheckbox = (CheckBox) mFourthView.findViewById(R.id.agreeEmailCheckbox);
            mAgreePersonalCheckbox = (CheckBox) mFourthView.findViewById(R.id.agreePersonalCheckbox);
            mAgreePersonalTextView = (TextView) mFourthView.findViewById(R.id.agreePersonalTextView);

            // The whole label is underlined, with the span running from 0 to the label's length,
            // to mark it as tappable.
            SpannableString content1 = new SpannableString(mAgreePersonalTextView.getText());
            UnderlineSpan ulSpan1 = new UnderlineSpan();
            content1.setSpan(ulSpan1, 0, content1.length(), 0);
            mAgreePersonalTextView.setText(content1);
            mFourthViewNextButton = (Button) mFourthView.findViewById(R.id.nextButton);


            final TypedValue value = new TypedValue();
            // Resolves the theme's dialog icon attribute to a resource id for the confirmation
            // dialog below.
            getTheme().resolveAttribute(android.R.attr.dialogIcon, value, true);
            final TypedValue alertValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.alertDialogIcon, alertValue, true);

            final Activity activity = this;
            mAgreePersonalTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Asks before leaving the app. Yes opens the policy document with an
                    // ACTION_VIEW intent; cancel only closes the dialog.
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setMessage(R.string.control_panel_register_confirm_open_poplicy)
                            .setPositiveButton(R.string.bn_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fuel-portal.example/upload/politika_PD.pdf")));
                                }})
                            .setNegativeButton(R.string.bn_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }})
                            .setIcon(value.resourceId)
                            .create();
                    dialog.show();
                    BnUtils.makePrettyDialog(dialog);

                }
            });

            mAgreeOfferCheckbox = (CheckBox) mFourthView.findViewById(R.id.agreeOffertCheckbox);
            mAgreeOfferTextView = (TextView) mFourthView.findViewById(R.id.agreeOfferTextView);

            SpannableString content2 = new SpannableString(mAgreeOfferTextView.getText());
            UnderlineSpan ulSpan2 = new UnderlineSpan();
            content2.setSpan(ulSpan2, 0, content2.length(), 0);
            mAgreeOfferTextView.setText(content2);

            final TypedValue value2 = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.dialogIcon, value2, true);
            final TypedValue alertValue2 = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.alertDialogIcon, alertValue2, true);

            mAgreeOfferTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Follows the same pattern as the policy label, but opens a second page
                    // instead.
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setMessage(R.string.control_panel_register_confirm_open_pdf)
                            .setPositiveButton(R.string.bn_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fuel-portal.example/loyalty/about/")));
                                }})
                            .setNegativeButton(R.string.bn_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }})
                            .setIcon(value2.resourceId)
                            .create();
                    dialog.show();
                    BnUtils.makePrettyDialog(dialog);

                }
            });

            // A change to any of the three consents re-runs the button check, since all three must
            // be checked to continue.
            CheckBox[] checkboxes = {mAgreeEmailCheckbox, mAgreePersonalCheckbox, mAgreeOfferCheckbox};
            for (CheckBox checkbox : checkboxes) {
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        fourthViewNextButtonEnabled();
                    }
                });
            }


            // An initial check before the restore. The restore below runs after every listener is
            // in place, so values it changes re-run the check.
            fourthViewNextButtonEnabled();

            ((Button) mFourthView.findViewById(R.id.prevButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveFourthViewData();
                    setContentView(getThirdView());
                }
            });

            User user = User.getInstance();
            BnUtils.setValue(mEmailEditText, user.getEmail());
            BnUtils.setValue(mPhoneEditText, user.getPhoneNumber());
            BnUtils.setValue(mPasswordEditText, user.getPassword());

            // setChecked fires the change listener only when the state actually changes.
            mAgreeEmailCheckbox.setChecked(user.getAgreeEmail());
            mAgreePersonalCheckbox.setChecked(user.getAgreePersonalData());
            mAgreeOfferCheckbox.setChecked(user.getAgreeOffer());

            mFourthViewNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Next saves first, then moves to the fifth step, where the card and the SMS
                    // code are entered.
                    saveFourthViewData();
                    setContentView(getFifthView());
                }
            });
        }

        return mFourthView;
    }

    private void fourthViewNextButtonEnabled() {

        boolean isValidEmail =
                mEmailEditText.getText().toString().matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

        // The phone must be ten digits grouped 3-3-2-2. The first three may sit in parentheses,
        // and each gap may hold one dash, dot or space. So (912) 345-67-89 and 9123456789 pass,
        // but a leading plus or country code does not.
        boolean isValidPhone =
                mPhoneEditText.getText().toString().matches("^\\(?(\\d{3})\\)?[-. ]?(\\d{3})[-. ]?(\\d{2})[-. ]?(\\d{2})$");

        // The same password rule as the live error check in MyTextWatcher.
        boolean isValidPassword =
                mPasswordEditText.getText().toString().matches("(?=^.{8,}$)((?=.*\\d)|(?=.*\\W+))(?![.\\n])(?=.*[A-Z])(?=.*[a-z]).*$");

        // All three consents are required, the email one included.
        boolean enabled = isValidEmail && isValidPhone && isValidPassword &&
                mAgreePersonalCheckbox.isChecked() &&
                mAgreeEmailCheckbox.isChecked() &&
                mAgreeOfferCheckbox.isChecked();
        mFourthViewNextButton.setEnabled(enabled);
    }




//
//
// THIRD VIEW
//
//

    private View getThirdView() {
        if(mThirdView == null) {
            mThirdView = getLayoutInflater().inflate(R.layout.control_panel_registration_third, null);
            mFuelSpinner = (Spinner) mThirdView.findViewById(R.id.fuelSpinner);

            mCompetitorMemberYesRadioButton = (RadioButton) mThirdView.findViewById(R.id.competitorMemberYesRadioButton);
            mCompetitorMemberNoRadioButton = (RadioButton) mThirdView.findViewById(R.id.competitorMemberNoRadioButton);
            mQuademexLoyalYesRadioButton = (RadioButton) mThirdView.findViewById(R.id.quademexLoyalYesRadioButton);
            mQuademexLoyalNoRadioButton = (RadioButton) mThirdView.findViewById(R.id.quademexLoyalNoRadioButton);

            mChildYesRadioButton = (RadioButton) mThirdView.findViewById(R.id.childrenYesRadioButton);
            mChildNoRadioButton = (RadioButton) mThirdView.findViewById(R.id.childrenNoRadioButton);

            mMarriageSingleRadioButton = (RadioButton) mThirdView.findViewById(R.id.marriageSingleRadioButton);
            mMarriageMarriedRadioButton = (RadioButton) mThirdView.findViewById(R.id.marriageMarriedRadioButton);

            mPartnerFirstLayout = (LinearLayout) mThirdView.findViewById(R.id.partnerFirstLayout);
            mPartnerCardNumberFirstTextView = (TextView) mThirdView.findViewById(R.id.partnerCardNumberFirstTextView);
            mPartnerCardNumberFirstEditText = (EditText) mThirdView.findViewById(R.id.partnerCardNumberFirstEditText);

            // A partner row is shown only when a partner is found for card id 1, 2 or 3; otherwise
            // GONE removes it from the layout.
            Partner partner = Partner.getPartnerForCardId(1);
            if(partner != null) {
                mPartnerFirstLayout.setVisibility(View.VISIBLE);
                mPartnerCardNumberFirstTextView.setText(partner.getNameWithCard(this));
            } else {
                mPartnerFirstLayout.setVisibility(View.GONE);
            }

            mPartnerSecondLayout = (LinearLayout) mThirdView.findViewById(R.id.partnerSecondLayout);
            mPartnerCardNumberSecondTextView = (TextView) mThirdView.findViewById(R.id.partnerCardNumberSecondTextView);
            mPartnerCardNumberSecondEditText = (EditText) mThirdView.findViewById(R.id.partnerCardNumberSecondEditText);

            Partner partner2 = Partner.getPartnerForCardId(2);
            if(partner2 != null) {
                mPartnerSecondLayout.setVisibility(View.VISIBLE);
                mPartnerCardNumberSecondTextView.setText(partner2.getNameWithCard(this));
            } else {
                mPartnerSecondLayout.setVisibility(View.GONE);
            }


            mPartnerThirdLayout = (LinearLayout) mThirdView.findViewById(R.id.partnerThirdLayout);
            mPartnerCardNumberThirdTextView = (TextView) mThirdView.findViewById(R.id.partnerCardNumberThirdTextView);
            mPartnerCardNumberThirdEditText = (EditText) mThirdView.findViewById(R.id.partnerCardNumberThirdEditText);

            Partner partner3 = Partner.getPartnerForCardId(3);
            if(partner3 != null) {
                mPartnerThirdLayout.setVisibility(View.VISIBLE);
                mPartnerCardNumberThirdTextView.setText(partner3.getNameWithCard(this));
            } else {
                mPartnerThirdLayout.setVisibility(View.GONE);
            }


            ((TextView) mThirdView.findViewById(R.id.prevButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The previous button leads back to the first step, saving this step's answers
                    // first.
                    saveThirdViewData();
                    setContentView(getFirstView());
                }
            });

            mThirdViewNextButton = (Button) mThirdView.findViewById(R.id.nextButton);
            mThirdViewNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveThirdViewData();
                    setContentView(getFourthView());
                }
            });

            // No step-3 field has an enable check, so the order of restore and listeners does not
            // affect any button here.
            User user = User.getInstance();
            // Only a non-empty stored fuel is pushed into the spinner. An empty string means no
            // choice was made, and the spinner keeps its default position.
            if(user.getFuel().length() > 0)
                BnUtils.setValue(mFuelSpinner, user.getFuel());
            // Each question restores only a known stored value. Any other value leaves both of its
            // buttons unchecked.
            if(user.getQuademexExMember() == User.QUADEMEX_EX_YES)
                mQuademexLoyalYesRadioButton.setChecked(true);
            else if(user.getQuademexExMember() == User.QUADEMEX_EX_NO)
                mQuademexLoyalNoRadioButton.setChecked(true);

            if(user.getCompetitorMember() == User.COMPETITOR_MEMBER_YES)
                mCompetitorMemberYesRadioButton.setChecked(true);
            else if(user.getCompetitorMember() == User.COMPETITOR_MEMBER_NO)
                mCompetitorMemberNoRadioButton.setChecked(true);

            if(user.getMarriedStatus() == User.MARRIAGE_STATUS_MARRIED)
                mMarriageMarriedRadioButton.setChecked(true);
            else if(user.getMarriedStatus() == User.MARRIAGE_STATUS_SINGLE)
                mMarriageSingleRadioButton.setChecked(true);

            if(user.getChild() == User.CHILDREN_YES)
                mChildYesRadioButton.setChecked(true);
            else if(user.getChild() == User.CHILDREN_NO)
                mChildNoRadioButton.setChecked(true);

        }

        return mThirdView;
    }

    /**
     * Each yes/no answer is written only when one of its buttons is checked, so an unanswered
     * question keeps whatever User held before.
     */
    private void saveThirdViewData() {
        User user = User.getInstance();
        if(mQuademexLoyalYesRadioButton.isChecked())
            user.setQuademexExMember(User.QUADEMEX_EX_YES);
        else if(mQuademexLoyalNoRadioButton.isChecked())
            user.setQuademexExMember(User.QUADEMEX_EX_NO);
        if(mCompetitorMemberYesRadioButton.isChecked())
            user.setCompetitorMember(User.COMPETITOR_MEMBER_YES);
        else if(mCompetitorMemberNoRadioButton.isChecked())
            user.setCompetitorMember(User.COMPETITOR_MEMBER_NO);

        if(mChildYesRadioButton.isChecked())
            user.setChild(User.CHILDREN_YES);
        else if(mChildNoRadioButton.isChecked())
            user.setChild(User.CHILDREN_NO);

        if(mMarriageMarriedRadioButton.isChecked())
            user.setMarriedStatus(User.MARRIAGE_STATUS_MARRIED);
        else if(mMarriageSingleRadioButton.isChecked())
            user.setMarriedStatus(User.MARRIAGE_STATUS_SINGLE);

        // Position 0 of the fuel spinner counts as no choice and is stored as an empty string,
        // matching the restore rule in getThirdView. The stored value is the selected item's text,
        // not its index.
        if(mFuelSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION &&
                mFuelSpinner.getSelectedItemPosition() > 0) {
            user.setFuel(mFuelSpinner.getSelectedItem().toString());
        } else {
            user.setFuel("");
        }

        user.save();
    }


//
//
// FIFTH VIEW
//
//


    private void saveFifthViewData() {
        User user = User.getInstance();
        user.setCnum(mCardNumberEditText.getCardNumber());
        user.setCvcCode(mCardCodeEditText.getText().toString());
        user.setRrnCode(mRRNCodeEditText.getText().toString());
        user.setSmsCode(mSMSEditText.getText().toString());
        user.save();
    }


    /**
     * Builds the card step once: the card number, a choice between card code and RRN code, the SMS
     * code, and the SMS and register buttons.
     */
    private View getFifthView() {
        if(mFifthView == null) {
            mFifthView = getLayoutInflater().inflate(R.layout.control_panel_registration_fifth, null);
            mCardNumberEditText = (BnCardNumberEditText) mFifthView.findViewById(R.id.cardNumberEditText);
            // Changes to the card number re-run both fifth-step button checks.
            mCardNumberEditText.addTextChangedListener(new MyTextWatcher(5));

            mRegisterTypeRadioGroup = (RadioGroup) mFifthView.findViewById(R.id.registerTypeRadioGroup);
            // The listener reads radio buttons and code widgets that are found further down. It
            // only runs on a later check change, after all of them are assigned.
            mRegisterTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Showing one code input hides and clears the other, so the button checks and
                    // the saved data see only the chosen code. Clearing fires the step-5 watcher,
                    // which re-checks the buttons.
                    if(mCodeRadioButton.isChecked()) {
                        mCardCodeInputLayout.setVisibility(View.VISIBLE);
                        mCardCodeTextView.setVisibility(View.VISIBLE);
                        mCardCodeEditText.setVisibility(View.VISIBLE);

                        mRRNCodeInputLayout.setVisibility(View.GONE);
                        mRRNCodeEditText.setVisibility(View.GONE);
                        mRRNCodeTextView.setVisibility(View.GONE);
                        mFindRRNCodeTextView.setVisibility(View.GONE);
                        mRRNCodeEditText.setText("");
                    } else if(mRRNRadioButton.isChecked()) {
                        mCardCodeInputLayout.setVisibility(View.GONE);
                        mCardCodeTextView.setVisibility(View.GONE);
                        mCardCodeEditText.setVisibility(View.GONE);

                        mRRNCodeInputLayout.setVisibility(View.VISIBLE);
                        mRRNCodeEditText.setVisibility(View.VISIBLE);
                        mRRNCodeTextView.setVisibility(View.VISIBLE);
                        mFindRRNCodeTextView.setVisibility(View.VISIBLE);
                        mCardCodeEditText.setText("");
                    }
                }
            });

            mCodeRadioButton = (RadioButton) mFifthView.findViewById(R.id.registerByCode);
            mRRNRadioButton = (RadioButton) mFifthView.findViewById(R.id.registerByRRN);
            mCardCodeTextView = (TextView) mFifthView.findViewById(R.id.cardCodeTextView);
            mCardCodeInputLayout = (TextInputLayout) mFifthView.findViewById(R.id.cardCodeInputLayout);
            mCardCodeEditText = (EditText) mFifthView.findViewById(R.id.cardCodeEditText);
            mCardCodeEditText.addTextChangedListener(new MyTextWatcher(5));

            mRRNCodeTextView = (TextView) mFifthView.findViewById(R.id.rrnCodeTextView);
            mFindRRNCodeTextView = (TextView) mFifthView.findViewById(R.id.findRRNCodeTextView);
            mRRNCodeInputLayout = (TextInputLayout) mFifthView.findViewById(R.id.rrnCodeInputLayout);
            mRRNCodeEditText = (EditText) mFifthView.findViewById(R.id.rrnCodeEditText);
            mRRNCodeEditText.addTextChangedListener(new MyTextWatcher(5));
            final Activity activity = this;

            // Both the label and the link open the screen for finding the RRN code. No result is
            // read back from that screen.
            mRRNCodeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ControlPanelFindRRNCodeActivity.class);
                    startActivity(intent);
                }
            });


            mFindRRNCodeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ControlPanelFindRRNCodeActivity.class);
                    startActivity(intent);
                }
            });

            mSMSEditText = (EditText) mFifthView.findViewById(R.id.smsEditText);
            mSMSEditText.addTextChangedListener(new MyTextWatcher(5));

            mFifthViewSMSButton = (Button) mFifthView.findViewById(R.id.smsButton);
            mFifthViewSubmitButton = (Button) mFifthView.findViewById(R.id.registerButton);

            Button prevButton = (Button) mFifthView.findViewById(R.id.prevButton);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saving before going back keeps the card data for when the user returns here.
                    saveFifthViewData();
                    setContentView(getFourthView());
                }
            });

            final User user = User.getInstance();
            // Setting the card number fires the step-5 watcher, which reads both code fields, the
            // SMS field and both buttons, so this line must stay after all of them are found.
            mCardNumberEditText.setText(user.getCnum());

            mFifthViewSubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves first, so the User object that register is called on holds this step's
                    // current values.
                    saveFifthViewData();

                    // The progress dialog stays up until the callback, which cancels it and clears
                    // the shared field before handling the outcome.
                    mProgressDialog = BnProgressDialog.show(activity);

                    user.register(new IUserCallback() {
                        @Override
                        public void dataUpdated(int httpStatus, int result, String message) {

                            if (mProgressDialog != null) {
                                mProgressDialog.cancel();
                                mProgressDialog = null;
                            }

                            // A result code is inspected only on an HTTP 200 answer. Any other
                            // status shows the generic HTTP error.
                            if (httpStatus == HttpURLConnection.HTTP_OK) {
                                if (result == RegisterAsyncTask.REGISTER_SUCCESS) { // Success
                                    // On success the user is logged out, and pressing OK sets
                                    // result code 1 for the caller before finishing. Leaving
                                    // through the return dialog sets RESULT_CANCELED instead.
                                    user.logOut();
                                    int iconAttr = android.R.attr.dialogIcon;
                                    TypedValue value = new TypedValue();
                                    activity.getTheme().resolveAttribute(iconAttr, value, true);
                                    AlertDialog dialog = new AlertDialog.Builder(activity)
                                            .setMessage(R.string.control_panel_register_success)
                                            .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    setResult(1);
                                                    finish();
                                                }
                                            })
                                            .setIcon(value.resourceId)
                                            .create();

                                    dialog.show();
                                    BnUtils.makePrettyDialog(dialog);

                                } else if(result == 115 || result == 116 || result == 117) {

                                    // back to the first step, birthday field focused
                                    TypedValue alertValue = new TypedValue();
                                    activity.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, alertValue, true);
                                    AlertDialog alert = new AlertDialog.Builder(activity)
                                            .setTitle(R.string.bn_error)
                                            .setMessage(message)
                                            .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // These codes send the user back to the first step,
                                                    // and switching there updates the step index.
                                                    // Focusing the birthday field triggers its focus
                                                    // listener, which opens the date picker.
                                                    setContentView(mFirstView);
                                                    mBirthdayEditText.requestFocus();
                                                }
                                            }).setIcon(alertValue.resourceId).create();

                                    alert.show();
                                    BnUtils.makePrettyDialog(alert);

                                } else {
                                    //error
                                    TypedValue alertValue = new TypedValue();
                                    activity.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, alertValue, true);
                                    AlertDialog alert = new AlertDialog.Builder(activity)
                                            .setTitle(R.string.bn_error)
                                            .setMessage(message)
                                            .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                                // Any other result shows only the server's message
                                                // and keeps the user on this step.
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            }).setIcon(alertValue.resourceId).create();

                                    alert.show();
                                    BnUtils.makePrettyDialog(alert);
                                }
                            } else {
                                BnUtils.showAlertDialog(activity,R.string.bn_error, activity.getResources().getString(R.string.bn_http_error));
                            }
                        }
                    });
                }
            });


            // Requests an SMS code for the entered data. It saves the step first so User is
            // current, and it shares the same progress dialog field as register.
            mFifthViewSMSButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveFifthViewData();

                    mProgressDialog = BnProgressDialog.show(activity);

                    user.smsConfirm(new IUserCallback() {
                        @Override
                        public void dataUpdated(int httpStatus, int result, String message) {

                            if (mProgressDialog != null) {
                                mProgressDialog.cancel();
                                mProgressDialog = null;
                            }

                            if (httpStatus == HttpURLConnection.HTTP_OK) {
                                // Success shows a message and keeps the user on this step, where
                                // the submit button waits for a non-empty SMS code.
                                if (result == SMSConfirmAsyncTask.SMS_CONFIRM_SUCCESS) { // Success
                                    int iconAttr = android.R.attr.dialogIcon;
                                    TypedValue value = new TypedValue();
                                    activity.getTheme().resolveAttribute(iconAttr, value, true);
                                    AlertDialog dialog = new AlertDialog.Builder(activity)
                                            .setMessage(R.string.control_panel_sms_confirm_success)
                                            .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            })
                                            .setIcon(value.resourceId)
                                            .create();

                                    dialog.show();
                                    BnUtils.makePrettyDialog(dialog);
                                } else if (result == 140) { // Wrong phone number

                                    //error
                                    TypedValue alertValue = new TypedValue();
                                    activity.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, alertValue, true);
                                    AlertDialog alert = new AlertDialog.Builder(activity)
                                            .setTitle(R.string.bn_error)
                                            .setMessage(message)
                                            .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Code 140 returns to the fourth step with the phone
                                                    // field focused. The number can be corrected there
                                                    // and is saved again on the way forward.
                                                    setContentView(mFourthView);
                                                    mPhoneEditText.requestFocus();
                                                }
                                            }).setIcon(alertValue.resourceId).create();

                                    alert.show();
                                    BnUtils.makePrettyDialog(alert);

                                } else if (result == 150) { // Wrong email

                                    //error
                                    TypedValue alertValue = new TypedValue();
                                    activity.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, alertValue, true);
                                    AlertDialog alert = new AlertDialog.Builder(activity)
                                            .setTitle(R.string.bn_error)
                                            .setMessage(message)
                                            .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Code 150 does the same for the email field.
                                                    setContentView(mFourthView);
                                                    mEmailEditText.requestFocus();
                                                }
                                            }).setIcon(alertValue.resourceId).create();

                                    alert.show();
                                    BnUtils.makePrettyDialog(alert);

                                } else {
                                    //error
                                    TypedValue alertValue = new TypedValue();
                                    activity.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, alertValue, true);
                                    AlertDialog alert = new AlertDialog.Builder(activity)
                                            .setTitle(R.string.bn_error)
                                            .setMessage(message)
                                            .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            }).setIcon(alertValue.resourceId).create();

                                    alert.show();
                                    BnUtils.makePrettyDialog(alert);
                                }
                            } else {
                                BnUtils.showAlertDialog(activity,R.string.bn_error, activity.getResources().getString(R.string.bn_http_error));
                            }
                        }
                    });
                }
            });

        }

        return mFifthView;
    }



    /**
     * The card number text must be at least 16 characters long and one of the two codes must be
     * non-empty. For example, 15 characters keeps the button off whatever the codes hold.
     */
    private void fifthViewSMSButtonEnabled() {
        // Enable only if card number and card code is valid
        boolean enabled = mCardNumberEditText.getText().length() >= 16 &&
                (mRRNCodeEditText.getText().length() > 0 || mCardCodeEditText.getText().length() > 0);
        mFifthViewSMSButton.setEnabled(enabled);
    }
    /**
     * Applies the SMS button's rule plus a non-empty SMS code, so submit is never enabled while
     * the SMS button is off.
     */
    private void fifthViewSubmitButtonEnabled() {
        // Enable only if card number and card code and sms code is valid
        boolean enabled = mCardNumberEditText.getText().length() >= 16 &&
                (mRRNCodeEditText.getText().length() > 0 || mCardCodeEditText.getText().length() > 0) &&
                mSMSEditText.getText().length() > 0;
        mFifthViewSubmitButton.setEnabled(enabled);
    }


//
//
// COMMON
//
//

    private void showReturnDialog() {
        int iconAttr = android.R.attr.alertDialogIcon;
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(iconAttr, value, true);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.control_panel_register_interrupt_message_title)
                .setMessage(R.string.control_panel_register_interrupt_message_body)
                .setPositiveButton(R.string.bn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch(mCurrentViewIndex) {
                            case 1 : saveFirstViewData(); break;
                            case 3 : saveThirdViewData(); break;
                            case 4 : saveFourthViewData(); break;
                            case 5 : saveFifthViewData(); break;
                        }
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setNegativeButton(R.string.bn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .setIcon(value.resourceId)
                .create();

        dialog.show();
        BnUtils.makePrettyDialog(dialog);
    }

    /**
     * Creates the address fetcher once, with a callback whose updateState mirrors the fetcher's
     * state into the first step's region spinner and city field, and into the shared progress
     * dialog.
     */
    private AddressFetcher getAddressFetcher() {
        if(mAddressFetcher == null) {
            final Activity activity = this;
            mAddressFetcher = new AddressFetcher(new IAddressFetcher() {

                void setValues() {

                    // Casts rely on the spinner always being wrapped in a
                    // NothingSelectedSpinnerAdapter around a RegionAdapter, as set up in
                    // getFirstView.
                    NothingSelectedSpinnerAdapter nothingSelectedAdapter = (NothingSelectedSpinnerAdapter) mRegionSpinner.getAdapter();
                    final RegionAdapter regionAdapter = (RegionAdapter) nothingSelectedAdapter.getSpinnerAdapter();

                    // The current selection is read before the data refresh, so it can be compared
                    // with the fetcher's region afterwards.
                    Region selectedRegion = (Region) mRegionSpinner.getSelectedItem();
                    regionAdapter.updateData(getAddressFetcher().getRegions());

                    if(getAddressFetcher().getRegion() != null) {

                        // The spinner moves only when nothing is selected or the ids differ, so a
                        // selection already matching the fetcher is left alone. For example, if
                        // the fetcher's region sits at index 2 of the list, the loop stops with i
                        // = 2 and selects position 3.
                        if(selectedRegion == null ||
                                selectedRegion.getId_() != getAddressFetcher().getRegion().getId_()) {
                            // position 0 of the spinner is the "nothing selected" row
                            int i=0;
                            for (Region one: regionAdapter.getData()) {
                                if(one.getId_() == getAddressFetcher().getRegion().getId_()) {
                                    mRegionSpinner.setSelection(i + 1);
                                    break;
                                }
                                i++;
                            }


                        }
                    } else {
                        // With no region in the fetcher, the placeholder row is selected.
                        mRegionSpinner.setSelection(0);
                    }
                    // The city text is rewritten from the fetcher on each update, with the lookup
                    // watcher detached inside updateCityEditText.
                    updateCityEditText(mAddressFetcher.getCity());
                }

                void setEnability() {
                    // The enabled flags come straight from the fetcher on every update.
                    mRegionSpinner.setEnabled(mAddressFetcher.isRegionEnabled());
                    mCityEditText.setEnabled(mAddressFetcher.isCityEnabled());
                }

                // Moves focus to the field the fetcher marks active, skipping requestFocus when
                // that field already has it. Any other active-field value leaves focus where it
                // is.
                void setActive() {
                    EditText activeEditText = null;
                    switch (mAddressFetcher.getActiveField()) {
                        case AddressFetcher.AF_ZIPCODE :
                            activeEditText = mZipCodeEditText;
                            break;
                        case AddressFetcher.AF_CITY :
                            activeEditText = mCityEditText;
                            break;
                    }

                    if (activeEditText != null) {
                        if (!activeEditText.isFocused()) {
                            activeEditText.requestFocus();
                        }
                    }
                }

                // Suggestions are attached only while the city field has focus and the fetcher's
                // suggestions target the city, so an answer arriving later does not pop a list
                // over another field.
                void attachAutocompletion() {
                    final List<IAddress> data = mAddressFetcher.getAutocompletionData();

                    if (mCityEditText.isFocused() && getAddressFetcher().getAutocompleteField() == AddressFetcher.AF_CITY) {
                        if (data != null && data.size() > 0) {
                            // The adapter is created once, with threshold 1, and afterwards only
                            // its data is replaced. The dropdown is shown only when the field
                            // holds text. Null or empty data removes the adapter, so stale
                            // suggestions are not offered.
                            if (mCityEditText.getAdapter() == null) {
                                mCityEditText.setAdapter(new AddressObjectAdapter(activity, data));
                                mCityEditText.setThreshold(1);
                            } else {
                                ((AddressObjectAdapter) mCityEditText.getAdapter()).updateData(data);
                            }
                            if (mCityEditText.length() > 0) {
                                mCityEditText.showDropDown();
                            }
                        } else {
                            mCityEditText.setAdapter(null);
                        }
                    }

                }

                @Override
                public void updateState() {

                    // While the fetcher blocks the UI, a progress dialog is shown. Afterwards it is
                    // dismissed, so the field is free for the next block's or a request's dialog.
                    if (!getAddressFetcher().isBlockUI()) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }


                        // The small progress bar beside the city field shows while cities are
                        // being requested, apart from the blocking dialog.
                        mCityProgressBar.setVisibility(mAddressFetcher.isRequestingCities() ? View.VISIBLE : View.GONE);

                        // Values are refreshed first, then enabled state, focus and suggestions,
                        // so focus and the dropdown act on the refreshed field.
                        setValues();
                        setEnability();
                        setActive();
                        attachAutocompletion();

                    } else {
                        // Reuses any dialog already held, so repeated blocking updates do not
                        // stack dialogs.
                        if(mProgressDialog == null)
                            mProgressDialog = BnProgressDialog.show(activity);
                        else
                            mProgressDialog.show();
                    }

                }
            });
        }

        return mAddressFetcher;
    }

    private List<String> getRegionList() {
        ArrayList<String> regionNames = new ArrayList<>();
        List<Region> regions = getAddressFetcher().getRegions();
        for (Region region : regions) {
            regionNames.add(region.getTitle());
        }
        return regionNames;
    }

    /**
     * Detaches the lookup watcher while writing, so showing the fetcher's city does not start a
     * new lookup for that same text. A null city empties the field and drops its suggestion
     * adapter.
     */
    private void updateCityEditText(City city) {
        mCityEditText.removeTextChangedListener(mCityEditTextWatcher);
        if (city != null) {
            // clear plus append edits the field's existing Editable in place.
            mCityEditText.getText().clear();
            mCityEditText.getText().append(city.fullname());
        } else {
            mCityEditText.setText("");
            mCityEditText.setAdapter(null);
        }
        mCityEditText.addTextChangedListener(mCityEditTextWatcher);
    }

    private void updateFlatEditText(String flat) {
        mFlatEditText.removeTextChangedListener(mFlatEditTextWatcher);
        mFlatEditText.getText().clear();
        mFlatEditText.getText().append(flat != null ? flat : "");
        mFlatEditText.addTextChangedListener(mFlatEditTextWatcher);
    }

    private final TextWatcher mFlatEditTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            mAddressFetcher.flatUpdated(s.toString());
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };



    /**
     * A debounced lookup: each edit cancels the pending lookup and posts a new one DELAY_MILLIS
     * (1000 ms) later. So typing ab and then abc within a second looks up only abc. Text changes
     * made by picking a suggestion are ignored.
     */
    private final TextWatcher mCityEditTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            if (mCityEditText.isPerformingCompletion()) return;
            final String term = s.toString();
            // Runnables posted to a Handler carry message code 0, so this call drops the earlier
            // pending lookup.
            mCityAutocompleteHandler.removeMessages(0);
            mCityAutocompleteHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The term is captured when the lookup is posted, so the lookup uses the text
                    // as it stood at that edit.
                    getAddressFetcher().cityUpdated(term);
                }
            }, DELAY_MILLIS);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };


    /**
     * The dialog's starting date is the birthday already in the field, or today minus 30 years
     * when the field is empty. Because the dialog is cached, this is decided only when it is first
     * opened.
     */
    private DatePickerDialog getDatePickerDialog() {
        if (mDatePickerDialog == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);

            String birthdayString = mBirthdayEditText.getText().toString();
            if (birthdayString.length() > 0) {
                calendar = BnDateFormatter.calendarFromFormattedDateString(birthdayString);
            }

            final Activity activity = this;

            mDatePickerDialog = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            Calendar selectedCalendar = Calendar.getInstance();
                            // set keeps the current time of day. monthOfYear is zero-based, which
                            // matches Calendar.
                            selectedCalendar.set(year, monthOfYear, dayOfMonth);
                            // Writing the text fires the step-1 watcher, so the next button is
                            // re-checked with the new birthday.
                            mBirthdayEditText.setText(BnDateFormatter.formattedDateString(selectedCalendar));
                            BnUtils.hideKeyboard(activity);
                        }
                    }, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }

        return mDatePickerDialog;
    }
}
