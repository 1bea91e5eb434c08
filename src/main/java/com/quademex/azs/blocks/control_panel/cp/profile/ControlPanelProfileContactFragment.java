/*
 * Keeps the contact part of a profile form (email, phone and postal address) in step with an
 * AddressFetcher and copies it into the User singleton on save. Typing in the address fields goes
 * through TextWatchers into the fetcher; city and street lookups wait one second after the last
 * keystroke. The fetcher reports back through the IAddressFetcher callback's updateState, which
 * redraws values, enablement, focus and autocomplete lists. The field-specific watchers are
 * detached while that redraw writes text, so the fetcher's own values do not come back to it as
 * user input. Watchers are added in onResume and removed in onPause, and every view must exist
 * before onResume runs.
 */
package com.quademex.azs.blocks.control_panel.cp.profile;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.data.Region;
import com.quademex.azs.data.User;
import com.quademex.azs.data.address.AddressFetcher;
import com.quademex.azs.data.address.AddressObjectAdapter;
import com.quademex.azs.data.address.City;
import com.quademex.azs.data.address.House;
import com.quademex.azs.data.address.IAddress;
import com.quademex.azs.data.address.IAddressFetcher;
import com.quademex.azs.data.address.RegionAdapter;
import com.quademex.azs.data.address.Street;
import com.quademex.azs.lib.bn_nothing_selected_spinner_adapter.NothingSelectedSpinnerAdapter;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_utils.BnUtils;

import java.util.List;

/**
 * The view fields are null until onCreateView has run, and the watchers and the fetcher callback
 * all dereference them. The fetcher field is created lazily and then kept for the fragment's
 * lifetime.
 */
public class ControlPanelProfileContactFragment extends ControlPanelProfileBaseFragment implements IControlPanelProfile {

	/**
	 * Debounce interval for city and street lookups: a lookup runs only once typing has paused
	 * this long.
	 */
	private static final int DELAY_MILLIS = 1000;

	private EditText mEmailEditText;
	private EditText mPhoneEditText;
	private EditText mZipCodeEditText;
	private Spinner mRegionSpinner;
	private AutoCompleteTextView mCityEditText;
	private AutoCompleteTextView mStreetEditText;
	private AutoCompleteTextView mHouseEditText;
	private EditText mFlatEditText;
	private TextView mEmailTextView;
	private TextView mPhoneTextView;
	private TextView mPrefixPhoneTextView;
	private AddressFetcher mAddressFetcher;
	/**
	 * Each Handler is bound to the looper of the thread that constructs the fragment, so the
	 * delayed lookups run on that same thread.
	 */
	private final Handler mCityAutocompleteHandler = new Handler();
	private final Handler mStreetAutocompleteHandler = new Handler();
	private BnProgressDialog mProgressDialog;
	private ProgressBar mCityProgressBar;
	private ProgressBar mStreetProgressBar;
	
	/**
	 * One instance is attached to all seven inputs. The update helpers below detach only the
	 * field-specific watchers, so this one also sees text the code writes itself.
	 */
	private final MyTextWatcher watcher = new MyTextWatcher();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class may return no view; every lookup below is skipped in that case.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null) {
			User user = User.getInstance();

			mEmailTextView = (TextView) view.findViewById(R.id.emailTextView);
			mEmailTextView.setText(user.getEmail());
			mEmailEditText = (EditText) view.findViewById(R.id.emailEditText);
			mEmailEditText.setText(user.getEmail());
			mPrefixPhoneTextView = (TextView) view.findViewById(R.id.prefix_phoneTextView);
			mPhoneTextView = (TextView) view.findViewById(R.id.phoneTextView);
			// The read-only phone text carries the "+7 " prefix inline. The editable phone field
			// holds the number alone, and its prefix is shown by mPrefixPhoneTextView.
			mPhoneTextView.setText("+7 " + user.getPhoneNumber());
			mPhoneEditText = (EditText) view.findViewById(R.id.phoneEditText);
			mPhoneEditText.setText(user.getPhoneNumber());

			// Verified users get read-only email and phone labels; unverified users get editable
			// fields plus the separate phone prefix.
			if (user.isVerified()) {
				mEmailTextView.setVisibility(View.VISIBLE);
				mEmailEditText.setVisibility(View.GONE);
				mPhoneTextView.setVisibility(View.VISIBLE);
				mPrefixPhoneTextView.setVisibility(View.GONE);
				mPhoneEditText.setVisibility(View.GONE);
			} else {
				mEmailTextView.setVisibility(View.GONE);
				mEmailEditText.setVisibility(View.VISIBLE);
				mPhoneTextView.setVisibility(View.GONE);
				mPrefixPhoneTextView.setVisibility(View.VISIBLE);
				mPhoneEditText.setVisibility(View.VISIBLE);
			}

			mZipCodeEditText = (EditText) view.findViewById(R.id.zipCodeEditText);
			mZipCodeEditText.setText(user.getZipCode());
			mRegionSpinner = (Spinner) view.findViewById(R.id.regionSpinner);
			// The wrapper puts a "nothing selected" row at position 0 in front of the
			// RegionAdapter rows. Building the adapter also makes the first call to
			// getAddressFetcher, which creates the fetcher.
			mRegionSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
					new RegionAdapter(getActivity(), getAddressFetcher().getRegions()),
					R.layout.region_spinner_row_nothing_selected, getActivity()));
			mRegionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					NothingSelectedSpinnerAdapter adapter = (NothingSelectedSpinnerAdapter) mRegionSpinner.getAdapter();
					RegionAdapter regionAdapter = (RegionAdapter) adapter.getSpinnerAdapter();
					// Position 0 is the placeholder and is ignored. Otherwise the data index is
					// shifted by one, so tapping position 3 selects
					// regionAdapter.getData().get(2).
					if (position > 0) {
						getAddressFetcher().regionSelected(regionAdapter.getData().get(position - 1));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			mCityProgressBar = (ProgressBar) view.findViewById(R.id.cityProgressBar);
			mCityProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.bn_color2), PorterDuff.Mode.MULTIPLY);
			mCityEditText = (AutoCompleteTextView) view.findViewById(R.id.cityEditText);
			// A picked suggestion is sent to the fetcher as a City object rather than as typed
			// text; the city watcher skips the text change this pick causes.
			mCityEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					City city = (City) parent.getItemAtPosition(pos);
					getAddressFetcher().autocompleteSelected(city);
				}
			});
			mStreetProgressBar = (ProgressBar) view.findViewById(R.id.streetProgressBar);
			mStreetProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.bn_color2), PorterDuff.Mode.MULTIPLY);
			mStreetEditText = (AutoCompleteTextView) view.findViewById(R.id.streetEditText);
			mStreetEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					Street street = (Street) parent.getItemAtPosition(pos);
					getAddressFetcher().autocompleteSelected(street);
				}
			});
			
			mHouseEditText = (AutoCompleteTextView) view.findViewById(R.id.houseEditText);
			mHouseEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					House house = (House) parent.getItemAtPosition(pos);
					getAddressFetcher().autocompleteSelected(house);
				}
			});
			
			mFlatEditText = (EditText) view.findViewById(R.id.flatEditText);
			// The flat is the last field, so the keyboard shows a Done action instead of Next.
			mFlatEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Field watchers go in first. The fetcher callback is then asked to refresh the form, and
		// the shared watcher is attached last.
		mCityEditText.addTextChangedListener(mCityEditTextWatcher);
		mStreetEditText.addTextChangedListener(mStreetEditTextWatcher);
		mHouseEditText.addTextChangedListener(mHouseEditTextWatcher);
		mZipCodeEditText.addTextChangedListener(mZipcodeTextWatcher);
		mFlatEditText.addTextChangedListener(mFlatEditTextWatcher);

		// The refresh is only requested when a User instance exists.
		if (User.getInstance() != null )
			getAddressFetcher().getCallback().updateState();
		
		mCityEditText.addTextChangedListener(watcher);
		mStreetEditText.addTextChangedListener(watcher);
		mHouseEditText.addTextChangedListener(watcher);
		mZipCodeEditText.addTextChangedListener(watcher);
		mFlatEditText.addTextChangedListener(watcher);
		mEmailEditText.addTextChangedListener(watcher);
		mPhoneEditText.addTextChangedListener(watcher);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Exactly what onResume added is removed here. TextView keeps a list of listeners, so
		// skipping this would stack duplicates on the next resume and fire each one twice.
		mCityEditText.removeTextChangedListener(mCityEditTextWatcher);
		mStreetEditText.removeTextChangedListener(mStreetEditTextWatcher);
		mHouseEditText.removeTextChangedListener(mHouseEditTextWatcher);
		mZipCodeEditText.removeTextChangedListener(mZipcodeTextWatcher);
		mFlatEditText.removeTextChangedListener(mFlatEditTextWatcher);
		
		mCityEditText.removeTextChangedListener(watcher);
		mStreetEditText.removeTextChangedListener(watcher);
		mHouseEditText.removeTextChangedListener(watcher);
		mZipCodeEditText.removeTextChangedListener(watcher);
		mFlatEditText.removeTextChangedListener(watcher);
		mEmailEditText.removeTextChangedListener(watcher);
		mPhoneEditText.removeTextChangedListener(watcher);

	}

	@Override
	public int getLayoutId() {
		return R.layout.control_panel_profile_contacts;
	}

	@Override
	public void saveButtonEnabled() {
		// Save is enabled only with a non-empty phone, a non-empty email and a city chosen in the
		// fetcher. For example, phone "9001234567", email "a" and no city gives false. Email
		// syntax is not checked here; updateUser checks it.
		boolean result = (mPhoneEditText.getText().length() > 0)
				&& (mEmailEditText.getText().length() > 0)
				&&(getAddressFetcher().getCity() != null);
		mSaveButton.setEnabled(result);
	}
	
	@Override
	public void updateUser() {
		// The button is disabled before validation, so a second tap cannot start another save
		// while this one runs.
		mSaveButton.setEnabled(false);
		String pattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		if (mEmailEditText.getText().toString().matches(pattern) && getAddressFetcher().getCity() != null) {
			User user = User.getInstance();
			user.setEmail(mEmailEditText.getText().toString());
			user.setPhoneNumber(mPhoneEditText.getText().toString());
			user.setZipCode(mZipCodeEditText.getText().toString());
			// The city is mandatory. Region, street and house only overwrite the user's stored
			// values when the fetcher has one, so a null leaves the earlier value in place. Email,
			// phone, zip code and flat are always overwritten, with empty strings if the fields
			// are empty.
			user.setTown(getAddressFetcher().getCity());
			if (getAddressFetcher().getRegion() != null)
				user.setRegion(getAddressFetcher().getRegion());
			if (getAddressFetcher().getStreet() != null )
				user.setStreet(getAddressFetcher().getStreet());
			if (getAddressFetcher().getHouse() != null )
				user.setHouse(getAddressFetcher().getHouse());
			user.setFlat(mFlatEditText.getText().toString());
			// The user is saved locally before the base class's updateUser runs.
			user.save();

			super.updateUser();
		} else {
			// Reached when the email does not match the pattern or no city is chosen.
			BnUtils.showAlertDialog(getActivity(), R.string.bn_error,
					getActivity().getString(R.string.bn_invalid_email_syntax));
		}
	}

	/**
	 * The fetcher is built on first use and then reused. Its callback captures the Activity
	 * present at that moment for the dialog and the autocomplete adapters.
	 */
	private AddressFetcher getAddressFetcher() {
		if (mAddressFetcher == null) {
			final Activity activity = getActivity();
			mAddressFetcher = new AddressFetcher(new IAddressFetcher() {
				@Override
				public void updateState() {
					// A paused screen is left alone: onResume redraws it from the fetcher's state.
					if (!isResumed()) return;
					// While the fetcher blocks the UI, a modal progress dialog is shown and the
					// form is left untouched. Once blocking ends, the dialog is dismissed and
					// dropped, and the form is redrawn.
					if (!getAddressFetcher().isBlockUI()) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						// The small spinners next to city and street show whether that lookup is
						// still in flight.
						mCityProgressBar.setVisibility(mAddressFetcher.isRequestingCities() ? View.VISIBLE : View.GONE);
						mStreetProgressBar.setVisibility(mAddressFetcher.isRequestingStreets() ? View.VISIBLE : View.GONE);
						setValues();
						setEnability();
						// Focus is set before autocompletion because attachAutocompletion only
						// serves the focused field.
						setActive();
						attachAutocompletion();
					} else {
						// The dialog is created once and re-shown after that, so repeated blocking
						// states do not stack dialogs.
						if (mProgressDialog == null)
							mProgressDialog = BnProgressDialog.show(activity);
						else
							mProgressDialog.show();
					}
				}

				void setValues() {
					// A missing zip code is shown as an empty field.
					String zipcode = mAddressFetcher.getZipcode();
					if (zipcode != null){
						updateZipcodeEditText(zipcode);
					} else {
						updateZipcodeEditText("");
					}

					NothingSelectedSpinnerAdapter regionSpinnerAdapter = (NothingSelectedSpinnerAdapter) mRegionSpinner
							.getAdapter();
					RegionAdapter regionAdapter = ((RegionAdapter) regionSpinnerAdapter.getSpinnerAdapter());
					Region currentRegionSelected = (Region) mRegionSpinner.getSelectedItem();

					// The spinner's region list is replaced with the fetcher's current list before
					// any selection is made against it.
					regionAdapter.updateData(getAddressFetcher().getRegions());

					Region fetchedRegion = getAddressFetcher().getRegion();
					if (fetchedRegion != null) {
						// Regions are compared by id, and the selection changes only when the
						// fetcher's region differs from the one shown. This avoids a redundant
						// setSelection and the onItemSelected call to regionSelected that it can
						// cause.
						if (currentRegionSelected == null
								|| currentRegionSelected.getId_() != getAddressFetcher().getRegion().getId_()) {
							// The loop counts data rows, and the offset comment below maps them to
							// spinner rows. A match at data index 2 selects spinner row 3. If no
							// row matches, the selection is left as it was.
							int j = 0;
							for (Region r : regionAdapter.getData()) {
								if (r.getId_() == getAddressFetcher().getRegion().getId_()) {
									// position 0 of the spinner is the "nothing selected" row
									mRegionSpinner.setSelection(j + 1);
									break;
								}
								j++;
							}
						}
					} else {
						// With no region in the fetcher, the spinner falls back to the placeholder
						// row.
						mRegionSpinner.setSelection(0);
					}

					// These helpers write text with the field watchers detached, so redrawing does
					// not send the fetcher's own values back to it as edits.
					updateCityEditText(mAddressFetcher.getCity());
					updateStreetEditText(mAddressFetcher.getStreet());
					updateHouseEditText(mAddressFetcher.getHouse());
					updateFlatEditText(mAddressFetcher.getFlat());
				}

				void setEnability() {
					// Which address fields are editable is decided entirely by the fetcher's
					// state.
					mRegionSpinner.setEnabled(mAddressFetcher.isRegionEnabled());
					mCityEditText.setEnabled(mAddressFetcher.isCityEnabled());
					mStreetEditText.setEnabled(mAddressFetcher.isStreetEnabled());
					mHouseEditText.setEnabled(mAddressFetcher.isHouseEnabled());
					mFlatEditText.setEnabled(mAddressFetcher.isFlatEnabled());
				}

				void setActive() {
					EditText activeField = null;
					// 1 zip code, 2 city, 3 street, 4 house, 5 flat
					switch (mAddressFetcher.getActiveField()) {
						case AddressFetcher.AF_ZIPCODE:
							activeField = mZipCodeEditText;
							break;
						case AddressFetcher.AF_CITY:
							activeField = mCityEditText;
							break;
						case AddressFetcher.AF_STREET:
							activeField = mStreetEditText;
							break;
						case AddressFetcher.AF_HOUSE:
							activeField = mHouseEditText;
							break;
						case AddressFetcher.AF_FLAT:
							activeField = mFlatEditText;
							break;
					}
					// Focus is requested only when it would actually move, so a field the user is
					// already typing in is left alone.
					if (activeField != null && !activeField.isFocused()) {
						activeField.requestFocus();
  				}
				}

				void attachAutocompletion() {
					// The fetcher keeps one suggestion list. getAutocompleteField says which field
					// the list belongs to, and it is shown only if that field also has focus.
					List<IAddress> autocompletionData = mAddressFetcher.getAutocompletionData();
					if (mCityEditText.isFocused()
							&& getAddressFetcher().getAutocompleteField() == AddressFetcher.AF_CITY) {
						if (autocompletionData != null && autocompletionData.size() > 0) {
							// The adapter is created on the first results, with a threshold of 1
							// so suggestions can appear after one character. Later results refresh
							// the same adapter through updateData.
							if (mCityEditText.getAdapter() == null) {
								mCityEditText.setAdapter(new AddressObjectAdapter(activity, autocompletionData));
								mCityEditText.setThreshold(1);
							} else {
								((AddressObjectAdapter) mCityEditText.getAdapter()).updateData(autocompletionData);
							}
							// The dropdown is opened only when the field has text, so an empty
							// field shows no list even if suggestions arrived.
							if (mCityEditText.length() > 0)
								mCityEditText.showDropDown();
						} else {
							// An empty or missing result list removes the adapter, so no stale
							// suggestions stay on screen.
							mCityEditText.setAdapter(null);
						}
					}
					// Same steps as for the city, applied to the street field and its own adapter.
					if (mStreetEditText.isFocused()
							&& getAddressFetcher().getAutocompleteField() == AddressFetcher.AF_STREET) {
						if (autocompletionData != null && autocompletionData.size() > 0) {
							if (mStreetEditText.getAdapter() == null) {
								mStreetEditText.setAdapter(new AddressObjectAdapter(activity, autocompletionData));
								mStreetEditText.setThreshold(1);
							} else {
								((AddressObjectAdapter) mStreetEditText.getAdapter()).updateData(autocompletionData);
							}
							if (mStreetEditText.length() > 0)
								mStreetEditText.showDropDown();
						} else {
							mStreetEditText.setAdapter(null);
						}
					}
					// Same steps again for the house field.
					if (mHouseEditText.isFocused()
							&& getAddressFetcher().getAutocompleteField() == AddressFetcher.AF_HOUSE) {
						if (autocompletionData != null && autocompletionData.size() > 0) {
							if (mHouseEditText.getAdapter() == null) {
								mHouseEditText.setAdapter(new AddressObjectAdapter(activity, autocompletionData));
								mHouseEditText.setThreshold(1);
							} else {
								((AddressObjectAdapter) mHouseEditText.getAdapter()).updateData(autocompletionData);
							}
							if (mHouseEditText.length() > 0)
								mHouseEditText.showDropDown();
				} else {
							mHouseEditText.setAdapter(null);
			}
		}
				}
			});
		}
		return mAddressFetcher;
	}

	/**
	 * Debounced city watcher: each edit cancels the pending lookup and schedules a new one
	 * DELAY_MILLIS later.
	 */
	private final TextWatcher mCityEditTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// When a suggestion is picked, the widget replaces the text itself. That change is
			// skipped here because the pick already reached the fetcher through onItemClick.
			if (mCityEditText.isPerformingCompletion())
				return;
			final String term = s.toString();
			// Runnables posted with postDelayed are queued as messages with what 0, so this drops
			// the lookup still waiting. Only the last text within one second reaches cityUpdated.
			mCityAutocompleteHandler.removeMessages(0);
			mCityAutocompleteHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// The term is the text at the moment of that edit, captured when the runnable
					// was scheduled.
					getAddressFetcher().cityUpdated(term);
		}
			}, DELAY_MILLIS);
		}
	};

	private final TextWatcher mStreetEditTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Same completion guard as for the city.
			if (mStreetEditText.isPerformingCompletion())
				return;
			final String term = s.toString();
			// Street lookups are debounced the same way, on their own Handler, so street typing
			// never cancels a pending city lookup.
			mStreetAutocompleteHandler.removeMessages(0);
			mStreetAutocompleteHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					getAddressFetcher().streetUpdated(term);
		}
			}, DELAY_MILLIS);
		}
	};

	private final TextWatcher mHouseEditTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mHouseEditText.isPerformingCompletion())
				return;
			// House edits are not debounced; every change goes to the fetcher at once.
			getAddressFetcher().houseUpdated(s.toString());
		}
	};

	private final TextWatcher mFlatEditTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// This uses the field directly instead of getAddressFetcher; the fetcher already
			// exists by then because onCreateView created it.
			mAddressFetcher.flatUpdated(s.toString());
		}
	};

	private final TextWatcher mZipcodeTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every zip code change is sent immediately, without a completion guard or delay.
			getAddressFetcher().zipcodeUpdated(s.toString());
		}
	};

	/**
	 * The text is rewritten with the city watcher detached. The shared watcher stays attached and
	 * still sees the change. A null city also drops the adapter so old suggestions cannot reopen.
	 */
	private void updateCityEditText(City city) {
		mCityEditText.removeTextChangedListener(mCityEditTextWatcher);
		if (city != null) {
			mCityEditText.getText().clear();
			mCityEditText.getText().append(city.fullname());
			} else {
			mCityEditText.setText("");
			mCityEditText.setAdapter(null);
		}
		mCityEditText.addTextChangedListener(mCityEditTextWatcher);
	}

	/**
	 * Same steps for the street, including dropping its adapter when the street is null.
	 */
	private void updateStreetEditText(Street street) {
		mStreetEditText.removeTextChangedListener(mStreetEditTextWatcher);
		if (street != null) {
			mStreetEditText.getText().clear();
			mStreetEditText.getText().append(street.fullname());
		} else {
			mStreetEditText.setText("");
			mStreetEditText.setAdapter(null);
		}
		mStreetEditText.addTextChangedListener(mStreetEditTextWatcher);
	}

	/**
	 * For a null house only the text is cleared; the house adapter is kept.
	 */
	private void updateHouseEditText(House house) {
		mHouseEditText.removeTextChangedListener(mHouseEditTextWatcher);
		if (house != null) {
			mHouseEditText.getText().clear();
			mHouseEditText.getText().append(house.fullname());
		} else {
			mHouseEditText.setText("");
		}
		mHouseEditText.addTextChangedListener(mHouseEditTextWatcher);
	}

	private void updateFlatEditText(String flat) {
		mFlatEditText.removeTextChangedListener(mFlatEditTextWatcher);
		mFlatEditText.getText().clear();
		// A null flat becomes an empty field.
		mFlatEditText.getText().append(flat != null ? flat : "");
		mFlatEditText.addTextChangedListener(mFlatEditTextWatcher);
	}
	
	private void updateZipcodeEditText(String zipcode) {
		// While the zip code field has focus it is not overwritten, so the fetcher's redraw cannot
		// replace what the user is typing. It is updated on a later redraw once focus has moved.
		if (!mZipCodeEditText.isFocused()) {
			mZipCodeEditText.removeTextChangedListener(mZipcodeTextWatcher);
			mZipCodeEditText.setText(zipcode);
			mZipCodeEditText.addTextChangedListener(mZipcodeTextWatcher);
		}
	}
}
