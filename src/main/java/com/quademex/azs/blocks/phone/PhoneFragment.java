/*
 * Runs a feedback form: choosing a region fills the station spinner with that region's active
 * stations sorted by number, and the contact fields, topic and message are sent through
 * SendFeedbackAsyncTask. The text watchers, the region listener, the consent checkbox, onResume
 * and the send callback all call updateSubmitButtonEnabled, which decides from the sign-in state
 * and the field contents whether sending is allowed. The inflated view is kept and returned again
 * by later onCreateView calls, while its listeners and adapters are attached anew each time. The
 * send callback closes the progress dialog and either resets the form or reports the returned
 * status in a dialog.
 */
package com.quademex.azs.blocks.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.blocks.BlockFragment;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.Region;
import com.quademex.azs.data.Station;
import com.quademex.azs.data.User;
import com.quademex.azs.data.address.PetrolStationAdapter;
import com.quademex.azs.data.address.RegionAdapter;
import com.quademex.azs.data.requests.SendFeedbackAsyncTask;
import com.quademex.azs.lib.bn_nothing_selected_spinner_adapter.NothingSelectedSpinnerAdapter;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_utils.BnUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneFragment extends BlockFragment {

	/**
	 * Inflated once and reused by later onCreateView calls, so the same widgets and their typed
	 * text come back instead of a fresh layout.
	 */
	private View mView;

	private TextView mFullnameTextView;
	private EditText mFullnameEditText;
	private TextView mEmailTextView;
	private EditText mEmailEditText;
	private TextView mPhoneTextView;
	private EditText mPhoneEditText;
    private TextView mCardTextView;
    private EditText mCardEditText;

	private Spinner mRegionSpinner;
	private List<Region> mRegionList;
	/**
	 * Filled on the first call to getPetrolStationList and only read after that, so stations stay
	 * as they were then for the life of this fragment instance.
	 */
	private List<Station> mPetrolStationList;

	private Spinner mPetrolStationSpinner;
	private Spinner mTopicSpinner;

	private EditText mMessageEditText;
	private Button mSubmitButton;
	private Button mPhoneButton;
    private CheckBox mAgreePersonalCheckbox;
    private TextView mAgreePersonalTextView;
	private BnProgressDialog mProgressDialog;

	/**
	 * Prefers the regions from Region.listAllUsed and falls back to every stored Region only when
	 * that list is empty.
	 */
	private List<Region> getRegionList() {
		if (Region.listAllUsed().size() == 0) {
			return Region.listAll(Region.class);
		}

		return Region.listAllUsed();
	}

	private List<Station> getPetrolStationList() {
		if (mPetrolStationList == null) {
			mPetrolStationList = new ArrayList<>();
			mPetrolStationList.addAll(Station.listAllActive());
		}

		return mPetrolStationList;
	}

	/**
	 * Keeps the cached stations whose region id matches the region, then sorts them by number
	 * character by character without regard to case; for example, "b2", "A7" and "B10" sort as
	 * "A7", "B10", "b2".
	 */
	private List<Station> getPetrolFilteredStationList(Region region) {

		List<Station> filteredList = new ArrayList<>();

		for (Station station : getPetrolStationList()) {
			if (station.getRegionId() == region.getId_()) {
				filteredList.add(station);
			}
		}

		Collections.sort(filteredList, new Comparator<Station>() {
			@Override
			public int compare(Station lhs, Station rhs) {
				return lhs.getNumber().compareToIgnoreCase(rhs.getNumber());
			}
		});

		return filteredList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no parent container there is nothing to attach to, so no layout is inflated and no
		// listeners are set.
		if (container == null) {
			return null;
		}

		if (mView == null) {
			mView = inflater.inflate(R.layout.contact, container, false);
		}

		final Activity activity = getActivity();

		mRegionSpinner = (Spinner) mView.findViewById(R.id.regionSpinner);

		mPetrolStationSpinner = (Spinner) mView
				.findViewById(R.id.petrolStationSpinner);
		// Stays disabled until a region that has stations is chosen.
		mPetrolStationSpinner.setEnabled(false);

        mAgreePersonalCheckbox = (CheckBox) mView.findViewById(R.id.agreePersonalCheckbox);
        mAgreePersonalTextView = (TextView) mView.findViewById(R.id.agreePersonalTextView);

		// The wrapper puts a placeholder row at position 0, so each real region sits one position
		// higher than in the RegionAdapter.
		mRegionSpinner
				.setAdapter(new NothingSelectedSpinnerAdapter(new RegionAdapter(
						getActivity(), getRegionList()),
						R.layout.region_spinner_row_nothing_selected,
						getActivity()));

		mRegionSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						NothingSelectedSpinnerAdapter spinnerAdapter = (NothingSelectedSpinnerAdapter) mRegionSpinner
								.getAdapter();
						RegionAdapter regionAdapter = (RegionAdapter) spinnerAdapter
								.getSpinnerAdapter();

						// Position 0 is the placeholder; otherwise the index is shifted down by
						// one, so position 3 reads regionAdapter.getData().get(2).
						if (position > 0) {
							Region pRegion = regionAdapter.getData().get(
									position - 1);
							List<Station> pPetrolStationList = getPetrolFilteredStationList(pRegion);

							// A region with no stations gets a placeholder-only adapter and a
							// disabled spinner rather than an empty selectable list.
							if (pPetrolStationList.size() > 0) {
								mPetrolStationSpinner
										.setAdapter(new NothingSelectedSpinnerAdapter(
												new PetrolStationAdapter(
														getActivity(),
														pPetrolStationList),
												R.layout.petrol_station_spinner_row_nothing_selected,
												getActivity()));
								mPetrolStationSpinner.setEnabled(true);
							} else {
								mPetrolStationSpinner
										.setAdapter(new NothingSelectedSpinnerAdapter(
												new PetrolStationAdapter(
														getActivity(),
														new ArrayList<Station>()),
												R.layout.petrol_station_spinner_row_nothing_selected,
												getActivity()));
								mPetrolStationSpinner.setEnabled(false);
							}

							// Only a real region choice can make the form complete; going back to
							// the placeholder makes it incomplete again.
							updateSubmitButtonEnabled();
						} else {
							// Returning to the placeholder clears any earlier station choice by
							// swapping in an empty adapter.
							mPetrolStationSpinner
									.setAdapter(new NothingSelectedSpinnerAdapter(
											new PetrolStationAdapter(
													getActivity(),
													new ArrayList<Station>()),
											R.layout.petrol_station_spinner_row_nothing_selected,
											getActivity()));
							mPetrolStationSpinner.setEnabled(false);
							updateSubmitButtonEnabled();
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});

		mTopicSpinner = (Spinner) mView.findViewById(R.id.topicTypeSpinner);

		mFullnameTextView = (TextView) mView
				.findViewById(R.id.fullnameTextView);
		mFullnameEditText = (EditText) mView
				.findViewById(R.id.fullnameEditText);

		// Every edit in this field re-evaluates whether the form may be sent.
		mFullnameEditText.addTextChangedListener(new MyTextWatcher());

		mEmailTextView = (TextView) mView.findViewById(R.id.emailTextView);
		mEmailEditText = (EditText) mView.findViewById(R.id.emailEditText);

		mEmailEditText.addTextChangedListener(new MyTextWatcher());

		mPhoneTextView = (TextView) mView
				.findViewById(R.id.feedback_phoneTextView);
		mPhoneEditText = (EditText) mView
				.findViewById(R.id.feedback_phoneEditText);

		mPhoneEditText.addTextChangedListener(new MyTextWatcher());
		// Two watchers: the first re-evaluates the submit button, and the second reformats the
		// digits as they are typed.
		mPhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		// For a signed-in user the account email and phone appear only as hints, so the fields
		// stay empty unless typed into, and the send reads the typed text, not the hint.
		if (User.getInstance().loggedIn()) {
			String userEmail = User.getInstance().getEmail();
			String userPhone = User.getInstance().getPhoneNumber();
			mEmailEditText.setHint(userEmail);

			// Keeps the raw stored number when it does not fit the pattern, and stays null when
			// there is no stored phone.
			String formattedPhone = userPhone;

			if (userPhone != null) {
				if (userPhone.matches("^\\(?(\\d{3})\\)?[-. ]?(\\d{3})[-. ]?(\\d{2})[-. ]?(\\d{2})$")) {
					// The pattern's digit groups, whatever separates them: "1234567890" and
					// "(123) 456-78-90" both become "123 456-78-90".
					formattedPhone = userPhone.replaceAll("^\\(?(\\d{3})\\)?[-. ]?(\\d{3})[-. ]?(\\d{2})[-. ]?(\\d{2})$", "$1 $2-$3-$4");
				}

			}
			mPhoneEditText.setHint(formattedPhone);
		} else {
			mEmailEditText.setHint("");
			mPhoneEditText.setHint(R.string.company_mail_phone_prompt);
		}

        mCardTextView = (TextView) mView.findViewById(R.id.cardTextView);
        mCardEditText = (EditText) mView
				.findViewById(R.id.cardEditText);

		mMessageEditText = (EditText) mView
				.findViewById(R.id.messageEditText);
		mMessageEditText.addTextChangedListener(new MyTextWatcher());

		mMessageEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    BnUtils.hideKeyboard(activity);
                }
                // Returning false lets the default handling of the action still run after the
                // keyboard is hidden.
                return false;
            }
        });

		mSubmitButton = (Button) mView.findViewById(R.id.submitButton);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Region pRegion = (Region) mRegionSpinner.getSelectedItem();
				Station pPetrolStation = (Station) mPetrolStationSpinner
						.getSelectedItem();

				if (pRegion != null && (mEmailEditText.getText().length() == 0
						|| (mEmailEditText.getText().length() > 0 && mEmailEditText
								.getText().toString()
								.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")))) {
					// Kept in a field so the callback can close it once the reply arrives.
					mProgressDialog = BnProgressDialog.show(activity);

					SendFeedbackAsyncTask task = new SendFeedbackAsyncTask(
							new IUserCallback() {

								@Override
								public void dataUpdated(int httpCode, int status,
										String errorText) {

									// The field is cleared after cancelling, so a second close
									// finds null and does nothing.
									if (mProgressDialog != null) {
										mProgressDialog.cancel();
										mProgressDialog = null;
									}

									// Runs before any reset below, so after a successful send the
									// cleared message leaves the button disabled again.
									updateSubmitButtonEnabled();

									if (httpCode == HttpURLConnection.HTTP_OK) {

                                        // Status 100 is the only reply treated as sent. Only then
                                        // is the form reset. 131 asks to sign in again, 403 is
                                        // being resent after a silent sign-in, and any other status
                                        // shows the gateway's text.
                                        if (status == SendFeedbackAsyncTask.SEND_FEEDBACK_SUCCESS) {
                                            reset();
                                            // Resolves the theme's alert icon so the dialog uses
                                            // the platform's icon for the current theme.
                                            TypedValue typedValue = new TypedValue();
                                            activity.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
                                            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                                    .setMessage(R.string.company_mail_sent)
                                                    .setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }

                                                    })
                                                    .setIcon(typedValue.resourceId)
                                                    .create();

                                            dialog.show();
                                            BnUtils.makePrettyDialog(dialog);
                                        } else if (status == 131) {
											TypedValue typedValue = new TypedValue();
											activity.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
											final AlertDialog dialog = new AlertDialog.Builder(getActivity())
													.setTitle(R.string.bn_error)
													.setMessage(R.string.bn_http_error_password_changed)
													.setPositiveButton(R.string.bn_ok, new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int id) {
															// Posts the logout notification first, then reopens
															// MainActivity with an "id" extra of 0.
															BnObservingService.getInstance().postNotification("kNotificationUserLogout", null);
															Intent intent = new Intent(activity, MainActivity.class);
															intent.putExtra("id", 0);
															startActivity(intent);
														}

													})
													.setIcon(typedValue.resourceId)
													.create();

											dialog.show();
											BnUtils.makePrettyDialog(dialog);
										} else if (status != 403) {
											BnUtils.showAlertDialog(activity, R.string.bn_error, errorText);
										}
                                    } else {
                                        BnUtils.showAlertDialog(activity, R.string.bn_error, activity.getResources().getString(R.string.bn_http_error));
                                    }

								}
							}, pRegion.getId_(),
							(pPetrolStation != null ? pPetrolStation.getNumber()
									: "-"),
							mEmailEditText.getText().toString(),
							mFullnameEditText.getText().toString(),
							(String) mTopicSpinner.getSelectedItem(),
							mMessageEditText.getText().toString(),
							mPhoneEditText.getText().toString(),
                            mCardEditText.getText().toString());
					// Runs in the background; the callback above fires later with the HTTP code
					// and gateway status.
					task.execute();

				} else {
					BnUtils.showAlertDialog(activity, R.string.bn_error,
							activity.getString(R.string.bn_invalid_email_syntax));
				}
			}

		});

		mPhoneButton = (Button) mView.findViewById(R.id.phoneButton);
		mPhoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dials whatever number text the button currently shows.
				BnUtils.makeCall(activity, mPhoneButton.getText().toString());
			}
		});

        mAgreePersonalCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitButtonEnabled();
            }
        });

        // Underlines the whole consent text so it reads as a tappable link.
        SpannableString personalAgreementString = new SpannableString(mAgreePersonalTextView.getText());
        personalAgreementString.setSpan(new UnderlineSpan(), 0, personalAgreementString.length(), 0);
        mAgreePersonalTextView.setText(personalAgreementString);

        // Resolved once per onCreateView and captured by the click listener below.
        final TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.dialogIcon, typedValue, true);

        mAgreePersonalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(R.string.control_panel_register_confirm_open_poplicy)
                        .setPositiveButton(R.string.bn_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the privacy policy document in whichever app handles a
                                // view intent for it.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fuel-stations.example/upload/politika_PD.pdf"));
                                activity.startActivity(intent);
                            }

                        })
                        .setNegativeButton(R.string.bn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(typedValue.resourceId)
                        .create();
                alertDialog.show();
                BnUtils.makePrettyDialog(alertDialog);
            }
        });
		return mView;
	}

	/**
	 * A signed-in user needs neither email nor name, while a signed-out user needs both to be
	 * non-empty; every case also needs a message, a ticked consent box and a selected region item.
	 * For example, a signed-out user with an email and a message but no name gets a disabled
	 * button, and the phone and card fields never affect the result.
	 */
	private void updateSubmitButtonEnabled() {
		boolean isShow = ((User.getInstance().loggedIn() || (!User
				.getInstance().loggedIn() && mEmailEditText.length() > 0)))
				&& ((User.getInstance().loggedIn() || (!User.getInstance()
						.loggedIn() && mFullnameEditText.length() > 0)))
				&& mMessageEditText.getText().toString().length() > 0 &&
                mAgreePersonalCheckbox.isChecked() &&
				mRegionSpinner.getSelectedItem() != null;
		mSubmitButton.setEnabled(isShow);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Computed on each resume so the name and card fields follow sign-in changes made while
		// the fragment was away.
		int visibility = User.getInstance().loggedIn() ? View.GONE
				: View.VISIBLE;

		mFullnameTextView.setVisibility(visibility);
		mFullnameEditText.setVisibility(visibility);
        mCardTextView.setVisibility(visibility);
        mCardEditText.setVisibility(visibility);

		updateSubmitButtonEnabled();
	}

	/**
	 * Clears the typed fields and selects the placeholder region; when a region had been chosen,
	 * that change fires the region listener, which empties and disables the station spinner.
	 */
	public void reset() {
		mMessageEditText.getText().clear();
		mEmailEditText.getText().clear();
		mPhoneEditText.getText().clear();
        mCardEditText.getText().clear();
		mRegionSpinner.setSelection(0);
		// Sets the topic back to the first entry.
		mTopicSpinner.setSelection(0);
	}

	@Override
	public String getTitle() {
		return getString(R.string.company_contact);
	}

	/**
	 * Only afterTextChanged acts, so the button is re-evaluated once the edit has been applied to
	 * the field.
	 */
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			updateSubmitButtonEnabled();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

}
