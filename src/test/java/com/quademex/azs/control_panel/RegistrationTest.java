/*
 * Walks the registration wizard opened from the sign-in form. Step one takes names, gender,
 * birthday, region and city, step three the survey radios, and step four the contacts, password
 * and consent boxes. The card step requests an SMS code, which is read back from the gateway's sms
 * log. The tests cover registering by card code and by RRN, an underage birthday sent back to step
 * one, and validation that keeps next off. They also cover refusals that return focus to their
 * field, and the interrupt dialog after which a reopened wizard refills the saved answers.
 */
package com.quademex.azs.control_panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.textfield.TextInputLayout;

import com.quademex.azs.R;
import com.quademex.azs.blocks.control_panel.cp.verify.ControlPanelVerifyFragment;
import com.quademex.azs.blocks.control_panel.login.ControlPanelLoginFragment;
import com.quademex.azs.blocks.control_panel.register.ControlPanelFindRRNCodeActivity;
import com.quademex.azs.blocks.control_panel.register.ControlPanelRegistrationActivity;
import com.quademex.azs.data.Region;
import com.quademex.azs.data.User;
import com.quademex.azs.support.GatewayProcess;
import com.quademex.azs.support.Host;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The registration wizard: steps 1, 3, 4 and 5, the SMS code request and the registration. */
public class RegistrationTest extends PanelTest {
    /**
     * The wizard activity of the current test; openRegistration sets it and every step helper
     * works on it.
     */
    private ControlPanelRegistrationActivity reg;

    private void openRegistration() {
        openPanel();
        click(main, R.id.registerTextView);
        reg = follow(main, ControlPanelRegistrationActivity.class);
    }

    /** Lets the time pass: the spinner's selection comes with the next frame, a city lookup 1 s after the typing. */
    private static void later(long millis) {
        // idleFor advances the main looper's clock, so callbacks posted with a delay run;
        // Host.settle is then called to handle what they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    private void pickBirthday(int year, int month, int day) {
        click(reg, R.id.birthDateExitText);
        setTheShownPicker(year, month, day);
    }

    private static void setTheShownPicker(int year, int month, int day) {
        // It reads whatever dialog opened last, so it must follow the click or refusal that shows
        // the picker.
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // updateDate takes a zero-based month, so 4 here selects May and 0 in the RRN test selects
        // January.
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
        // Next stays off at this point because region and city are still empty.
        assertFalse(reg.findViewById(R.id.nextButton).isEnabled());

        final Spinner regions = reg.findViewById(R.id.regionSpinner);
        // The search starts at index 1, so the spinner's first item is never compared or cast to
        // Region.
        for (int i = 1; i < regions.getCount(); i++) {
            if (((Region) regions.getItemAtPosition(i)).getTitle().equals("Республика Башкортостан")) {
                regions.setSelection(i);
            }
        }
        later(100);
        final AutoCompleteTextView city = reg.findViewById(R.id.cityEditText);
        city.setText("Уфа");
        later(1000);
        assertTrue(city.isPopupShowing());
        // Taking the first suggestion with performCompletion sets the city; the last test reads
        // this town back from the User singleton.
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
     * Step 5 up to the reply to the SMS code request, for the first of {@code cards} the gateway
     * still has free (a gateway that outlived an earlier run has the others registered).
     */
    private String requestTheSmsCode(boolean byRrn, String[][] cards) {
        // Each card row holds the number, the card code and the RRN, and the field the method does
        // not use is empty. A card the gateway reports as registered is dismissed and the next row
        // is tried. Any other dialog text, refusals included, ends the loop and returns that
        // card's number.
        for (String[] card : cards) {
            type(reg, R.id.cardNumberEditText, card[0]);
            click(reg, byRrn ? R.id.registerByRRN : R.id.registerByCode);
            type(reg, byRrn ? R.id.rrnCodeEditText : R.id.cardCodeEditText, byRrn ? card[2] : card[1]);
            click(reg, R.id.smsButton);
            if (!"Карта уже зарегистрирована".equals(dialogText())) {
                return card[0];
            }
            pressOk();
        }
        throw new AssertionError("no free card left on this gateway: restart it");
    }

    private void registerWithTheSmsCode(String phone) {
        assertEquals(string(R.string.control_panel_sms_confirm_success), dialogText());
        pressOk();
        // The SMS code is taken from the gateway's sms log for the phone the request was sent to.
        type(reg, R.id.smsEditText, GatewayProcess.lastCode("sms.log", phone));
        click(reg, R.id.registerButton);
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
        // The timestamp makes the address unique per run, so the gateway has not seen it
        // registered before.
        final String email = "igor." + System.currentTimeMillis() + "@example.ru";
        fillStepsThreeAndFour(email, "9170002008");
        final String card = requestTheSmsCode(false, CODE_CARDS);
        registerWithTheSmsCode("9170002008");
        assertEquals(string(R.string.control_panel_register_success), dialogText());
        pressOk();
        returnFrom(reg);
        assertTrue(shown() instanceof ControlPanelLoginFragment);

        // The new member signs in with the card number and lands on the verify screen, not the
        // dashboard.
        signIn(card, PASSWORD);
        assertTrue(shown() instanceof ControlPanelVerifyFragment);
    }

    @Test
    public void byRrnAnUnderageBirthdayIsSentBackToStepOneAndTheFixedFormRegisters() {
        openRegistration();
        // A birthday ten years back passes step one; the refusal comes only from the gateway when
        // registering.
        fillStepOne(LocalDate.now().getYear() - 10);
        click(reg, R.id.nextButton);
        fillStepsThreeAndFour("olga." + System.currentTimeMillis() + "@example.ru", "9170002015");
        click(reg, R.id.registerByRRN);
        assertTrue(reg.findViewById(R.id.rrnCodeEditText).isShown());
        assertFalse(reg.findViewById(R.id.cardCodeEditText).isShown());
        click(reg, R.id.findRRNCodeTextView);
        // The find-RRN help screen shows its image, and the wizard is still used afterwards for
        // the SMS request.
        final ControlPanelFindRRNCodeActivity where = follow(reg, ControlPanelFindRRNCodeActivity.class);
        assertTrue(((SubsamplingScaleImageView) where.findViewById(R.id.imageView)).hasImage());

        requestTheSmsCode(true, RRN_CARDS);
        registerWithTheSmsCode("9170002015");
        assertEquals("Участником программы может стать лицо старше 18 лет", dialogText());
        pressOk();
        // The refusal focuses the birthday field and opens its date picker, which
        // setTheShownPicker then changes to an adult birthday.
        assertTrue(reg.findViewById(R.id.birthDateExitText).isFocused());
        setTheShownPicker(1985, 0, 20);
        // Three presses of next walk from step one back to the card step, and register is pressed
        // without asking for a new SMS code.
        for (int step = 1; step <= 3; step++) {
            click(reg, R.id.nextButton);
        }
        click(reg, R.id.registerButton);
        assertEquals(string(R.string.control_panel_register_success), dialogText());
    }

    @Test
    public void stepFourKeepsNextOffUntilEveryFieldHoldsAndTheSmsRequestSendsRefusalsBack() {
        openRegistration();
        fillStepOne(1990);
        click(reg, R.id.nextButton);
        // Step three is passed with nothing chosen, so its answers are not needed for next.
        click(reg, R.id.nextButton);
        type(reg, R.id.emailEditText, "igor.sokolov@example");
        type(reg, R.id.phoneEditText, "917000");
        type(reg, R.id.passwordTextField, "sokolov2024");
        click(reg, R.id.agreePersonalCheckbox);
        click(reg, R.id.agreeOffertCheckbox);
        // Lowercase letters with digits are still flagged as an unsafe password.
        assertEquals(string(R.string.unsafe_password), ((TextInputLayout) reg.findViewById(R.id.password_layout)).getError());
        final int[] fields = {R.id.emailEditText, R.id.phoneEditText, R.id.passwordTextField};
        final String[] good = {"ivan.petrov@example.ru", "4950002008", PASSWORD};
        // Fixing one field at a time, next stays off while any of email, phone or password is
        // still bad.
        for (int i = 0; i < fields.length; i++) {
            assertFalse(reg.findViewById(R.id.nextButton).isEnabled());
            type(reg, fields[i], good[i]);
        }
        // With all three fields good, next stays off until the email consent box is ticked as
        // well.
        assertFalse(reg.findViewById(R.id.nextButton).isEnabled());
        click(reg, R.id.agreeEmailCheckbox);
        click(reg, R.id.nextButton);

        // A number and code pair the gateway does not accept gets its refusal, and the wizard
        // stays on the card step.
        type(reg, R.id.cardNumberEditText, "7000000009999");
        type(reg, R.id.cardCodeEditText, "1234");
        click(reg, R.id.smsButton);
        assertEquals("Неверный номер или код карты", dialogText());
        pressOk();
        // an e-mail of another member, then a number that is no mobile one: each goes back to its field
        requestTheSmsCode(false, CODE_CARDS);
        assertEquals("Этот e-mail уже зарегистрирован", dialogText());
        pressOk();
        assertTrue(reg.findViewById(R.id.emailEditText).isFocused());
        type(reg, R.id.emailEditText, "igor." + System.currentTimeMillis() + "@example.ru");
        // Next from step four returns to the card step, and the SMS button is pressed again
        // without retyping the card.
        click(reg, R.id.nextButton);
        click(reg, R.id.smsButton);
        assertEquals("Неверный номер телефона", dialogText());
        pressOk();
        assertTrue(reg.findViewById(R.id.phoneEditText).isFocused());
    }

    @Test
    public void theBackArrowAsksAndReopeningRefillsTheSavedSteps() {
        openRegistration();
        fillStepOne(1990);
        click(reg, R.id.nextButton);
        click(reg, R.id.childrenNoRadioButton);
        click(reg, R.id.nextButton);
        type(reg, R.id.emailEditText, "igor.sokolov@example.ru");
        // The home arrow does not leave at once: it shows the interrupt dialog, and OK finishes
        // the wizard.
        shadowOf(reg).clickMenuItem(android.R.id.home);
        Host.settle();
        assertEquals(string(R.string.control_panel_register_interrupt_message_body), dialogText());
        pressOk();
        assertTrue(reg.isFinishing());
        // The finished wizard is replaced by a new instance, so the refilled fields come from
        // saved answers, not the old views.
        returnFrom(reg);

        openRegistration();
        assertEquals("Соколов", ((TextView) reg.findViewById(R.id.lastnameEditText)).getText().toString());
        assertEquals("Уфа", ((TextView) reg.findViewById(R.id.cityEditText)).getText().toString());
        // Two seconds let the refilled city's lookup run, after which next is enabled.
        later(2000);
        assertTrue(reg.findViewById(R.id.nextButton).isEnabled());
        click(reg, R.id.nextButton);
        assertTrue(((RadioButton) reg.findViewById(R.id.childrenNoRadioButton)).isChecked());
        click(reg, R.id.nextButton);
        assertEquals("igor.sokolov@example.ru", ((TextView) reg.findViewById(R.id.emailEditText)).getText().toString());
        // The town picked in step one is read back from the User singleton with its id.
        assertEquals("0200000100000", User.getInstance().getTown().getId());
    }
}

