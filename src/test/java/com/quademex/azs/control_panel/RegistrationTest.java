package com.quademex.azs.control_panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.quademex.azs.R;
import com.quademex.azs.blocks.control_panel.cp.verify.ControlPanelVerifyFragment;
import com.quademex.azs.blocks.control_panel.login.ControlPanelLoginFragment;
import com.quademex.azs.blocks.control_panel.register.ControlPanelRegistrationActivity;
import com.quademex.azs.data.Region;
import com.quademex.azs.support.GatewayProcess;
import com.quademex.azs.support.Host;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The registration wizard: steps 1, 3, 4 and 5, the SMS code request and the registration. */
public class RegistrationTest extends PanelTest {
    private ControlPanelRegistrationActivity reg;

    private void openRegistration() {
        openPanel();
        click(main, R.id.registerTextView);
        reg = follow(main, ControlPanelRegistrationActivity.class);
    }

    private void pickBirthday(int year, int month, int day) {
        click(reg, R.id.birthDateExitText);
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** Step 1 as a user fills it: names, gender and birthday first, then region and city. */
    private void fillStepOne(int birthYear) {
        type(reg, R.id.lastnameEditText, "Соколов");
        type(reg, R.id.firstnameEditText, "Игорь");
        click(reg, R.id.genderMaleRadioButton);
        pickBirthday(birthYear, 4, 15);
        assertFalse(reg.findViewById(R.id.nextButton).isEnabled());

        final Spinner regions = reg.findViewById(R.id.regionSpinner);
        for (int i = 1; i < regions.getCount(); i++) {
            if (((Region) regions.getItemAtPosition(i)).getTitle().equals("Республика Башкортостан")) {
                regions.setSelection(i);
            }
        }
        Host.settle();
        final AutoCompleteTextView city = reg.findViewById(R.id.cityEditText);
        city.setText("Уфа");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle();
        assertTrue(city.isPopupShowing());
        city.setListSelection(0);
        city.performCompletion();
        Host.settle();
    }

    private void fillStepsThreeAndFour(String email, String phone) {
        ((Spinner) reg.findViewById(R.id.fuelSpinner)).setSelection(3);
        click(reg, R.id.quademexLoyalNoRadioButton);
        click(reg, R.id.competitorMemberYesRadioButton);
        click(reg, R.id.childrenYesRadioButton);
        click(reg, R.id.marriageMarriedRadioButton);
        click(reg, R.id.nextButton);

        type(reg, R.id.emailEditText, email);
        type(reg, R.id.phoneEditText, phone);
        type(reg, R.id.passwordTextField, PASSWORD);
        click(reg, R.id.agreeEmailCheckbox);
        click(reg, R.id.agreePersonalCheckbox);
        click(reg, R.id.agreeOffertCheckbox);
        click(reg, R.id.nextButton);
    }

    /**
     * Step 5 up to the SMS code: the first of {@code cards} the gateway still has free (a gateway
     * that outlived an earlier run has the others registered), with its card code or RRN.
     */
    private String requestTheSmsCode(boolean byRrn, String[][] cards) {
        for (String[] card : cards) {
            type(reg, R.id.cardNumberEditText, card[0]);
            click(reg, byRrn ? R.id.registerByRRN : R.id.registerByCode);
            type(reg, byRrn ? R.id.rrnCodeEditText : R.id.cardCodeEditText, byRrn ? card[2] : card[1]);
            click(reg, R.id.smsButton);
            if (!"Карта уже зарегистрирована".equals(dialogText())) {
                assertEquals(string(R.string.control_panel_sms_confirm_success), dialogText());
                pressOk();
                return card[0];
            }
            pressOk();
        }
        throw new AssertionError("no free card left on this gateway: restart it");
    }

    private static final String PASSWORD = "Sokolov2024";
    private static final String[][] CODE_CARDS = {{"7000000001008", "4821", ""}, {"7000000000208", "2208", ""}, {"7000000000215", "2215", ""}};
    private static final String[][] RRN_CARDS = {{"7000000001015", "", "301234567815"}, {"7000000000222", "", "300000000222"}, {"7000000000239", "", "300000000239"}};

    @Test
    public void aNewMemberRegistersWithTheCardCodeAndThenSignsIn() {
        openRegistration();
        fillStepOne(1990);
        assertTrue(reg.findViewById(R.id.nextButton).isEnabled());
        click(reg, R.id.nextButton);
        final String email = "igor." + System.currentTimeMillis() + "@example.ru";
        fillStepsThreeAndFour(email, "9170002008");
        final String card = requestTheSmsCode(false, CODE_CARDS);

        type(reg, R.id.smsEditText, GatewayProcess.lastCode("sms.log", "9170002008"));
        click(reg, R.id.registerButton);
        assertEquals(string(R.string.control_panel_register_success), dialogText());
        pressOk();
        returnFrom(reg);
        assertTrue(shown() instanceof ControlPanelLoginFragment);

        signIn(card, PASSWORD);
        assertTrue(shown() instanceof ControlPanelVerifyFragment);
    }
}
