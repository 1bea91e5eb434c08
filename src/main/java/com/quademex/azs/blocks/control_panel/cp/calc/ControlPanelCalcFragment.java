/*
 * Estimates what a purchase costs and how many bonus points it earns, updating as the user types.
 * The fuel amount, fuel price and other goods fields, plus the fuel spinner, all call updateView,
 * which recomputes both totals from the current inputs. Point rates come from Calc, and a field
 * that does not parse adds nothing to either total.
 */
package com.quademex.azs.blocks.control_panel.cp.calc;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quademex.azs.R;
import com.quademex.azs.data.Calc;
import com.quademex.azs.lib.bn_utils.BnUtils;

public class ControlPanelCalcFragment extends Fragment {

    /**
     * Kept across onCreateView calls so the first inflated layout is reused rather than inflated
     * again.
     */
    private View mView;
    private TextView mMoneyTextView;
    private TextView mRubTextView;
    private TextView mBonusTextView;
    private TextView mUnitBonusTextView;
    private EditText mFuelAmountEditText;
    private EditText mFuelPriceEditText;
    private Spinner mFuelSpinner;
    private EditText mOtherPriceEditText;

    /**
     * Each part is parsed in its own try block, so a blank or invalid field adds zero without
     * dropping the other; for example other price "150", amount "10" and price "" give 150,
     * because the fuel product needs both numbers.
     */
    private float evalTotalMoney() {
        float total_money = 0;
        try {
            total_money += Float.parseFloat(mOtherPriceEditText.getText().toString());
        } catch (NumberFormatException e) {
        }
        try {
            float fuel_money = Float.parseFloat(mFuelAmountEditText.getText().toString()) * Float.parseFloat(mFuelPriceEditText.getText().toString());
            total_money += fuel_money;
        }
        catch (NumberFormatException e) {
        }
        return total_money;
    }

    /**
     * Points are the other goods price times Calc.getGoodsNumber() plus fuel money times a rate
     * picked from the spinner label; for example 10 units at 50 with the standard rate r add 500 ×
     * r.
     */
    private float evalTotalPoints() {
        float total_points = 0;
        try {
            total_points += Float.parseFloat(mOtherPriceEditText.getText().toString()) * Calc.getGoodsNumber();
        } catch (NumberFormatException e) {
        }
        try {
            float fuel_amount = Float.parseFloat(mFuelAmountEditText.getText().toString());
            float fuel_price = Float.parseFloat(mFuelPriceEditText.getText().toString());
            float fuel_points = 0;
            // The label is matched by substring and the premium check runs first, so a label
            // containing "98" or "100" gets the premium rate even if it also contains "80"; labels
            // with "80" alone earn no points, and all others use the standard rate.
            if (mFuelSpinner.getSelectedItem().toString().contains("ATUM")
                    || mFuelSpinner.getSelectedItem().toString().contains("98")
                    || mFuelSpinner.getSelectedItem().toString().contains("100")) {
                fuel_points = fuel_amount * fuel_price * Calc.getPremiumFuelNumber();
            } else if (mFuelSpinner.getSelectedItem().toString().contains("80")) {
                fuel_points = 0;
            } else {
                fuel_points = fuel_amount * fuel_price * Calc.getFuelNumber();
            }

            total_points += fuel_points;
        } catch (NumberFormatException e) {
        }
        return total_points;
    }

    private void updateView() {
        float total_money = evalTotalMoney();
        float total_points = evalTotalPoints();

        // The value and its unit label are set from the same total and resource key, keeping the
        // number and its unit consistent.
        mMoneyTextView.setText(BnUtils.humanizeVal(getActivity(), total_money, "bn_ruble"));
        mRubTextView.setText(BnUtils.humanizeUnit(getActivity(), total_money, "bn_ruble"));

        mBonusTextView.setText(BnUtils.humanizeVal(getActivity(), total_points, "bn_point"));
        mUnitBonusTextView.setText(BnUtils.humanizeUnit(getActivity(), total_points,"bn_point"));
    }

    /**
     * Only afterTextChanged does work; each field gets its own instance, but every instance
     * recomputes the whole view.
     */
    private class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view is created when there is no parent container.
        if (container == null) {
            return null;
        }

        if (mView == null) {
            mView = inflater.inflate(R.layout.control_panel_calc, container, false);
        }

        mMoneyTextView = (TextView) mView.findViewById(R.id.moneyTextView);
        mRubTextView = (TextView) mView.findViewById(R.id.rubTextView);
        mBonusTextView = (TextView) mView.findViewById(R.id.bonusTextView);
        mUnitBonusTextView = (TextView) mView.findViewById(R.id.unitBonusTextView);
        mFuelAmountEditText = (EditText) mView.findViewById(R.id.fuelAmountEditText);
        mFuelPriceEditText = (EditText) mView.findViewById(R.id.fuelPriceEditText);
        mFuelSpinner = (Spinner) mView.findViewById(R.id.fuelSpinner);
        // Changing the fuel type also recomputes the totals, since the points rate depends on the
        // label.
        mFuelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mOtherPriceEditText = (EditText) mView.findViewById(R.id.otherPriceEditText);

        mFuelAmountEditText.addTextChangedListener(new MyTextWatcher());
        mFuelPriceEditText.addTextChangedListener(new MyTextWatcher());
        mOtherPriceEditText.addTextChangedListener(new MyTextWatcher());

        // The other price field is the last input, so its keyboard action is set to Done.
        mOtherPriceEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Shows the zero totals before anything is typed.
        updateView();

        return mView;
    }
}
