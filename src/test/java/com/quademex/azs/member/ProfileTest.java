/*
 * Drives the member profile screen through Robolectric: each test signs in a member, opens the
 * profile from the menu, switches tabs, fills fields, picks autocomplete suggestions and saves,
 * then checks the alert text and the values read back from User.getInstance(). On the address tab
 * the lookups chain: a zip code fills region, city and street, and city and street text is looked
 * up after a one-second pause, which debounce lets pass before settling. The race test holds the
 * app's requests with Host.hold latches and moves the fields on while they wait. It then releases
 * the latches one at a time to check that late answers change nothing. The private helpers pair
 * each screen action with Host.settle so the asserts see a finished state; enter is the exception,
 * since it only runs the main looper.
 */
package com.quademex.azs.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.quademex.azs.R;
import com.quademex.azs.data.User;
import com.quademex.azs.data.address.Street;
import com.quademex.azs.support.Host;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ProfileTest extends MemberTest {

    @Test
    public void aZipCodeFillsTheAddressWhichIsSavedAndReadBack() {
        signIn("7000000000116", PASSWORD);
        open(R.string.control_panel_menu_profile);
        tab(1);
        assertEquals("alexey.novikov@example.ru", text(R.id.emailTextView));
        assertEquals("+7 9170000116", text(R.id.phoneTextView));
        // For this member the email appears only as text and the editable field stays hidden,
        // unlike for the member in aBadEmailIsRefused.
        assertFalse(shown(R.id.emailEditText));

        // A complete six-digit zip code alone fills region, city and street, and the asserts
        // follow with no debounce step.
        type(R.id.zipCodeEditText, "450077");
        assertEquals("Республика Башкортостан", ((Spinner) main.findViewById(R.id.regionSpinner)).getSelectedItem().toString());
        assertEquals("Уфа", text(R.id.cityEditText));
        assertEquals("Ленина", text(R.id.streetEditText));
        type(R.id.houseEditText, "1");
        // Typing "1" only narrows the house list; row 1 of the suggestions is the house "12" that
        // the field then holds.
        pick(R.id.houseEditText, 1);
        assertEquals("12", text(R.id.houseEditText));
        type(R.id.flatEditText, "7");
        tap(R.id.saveButton);
        assertEquals(string(R.string.bn_user_data_updated_success), alert());

        // The values are checked on the User singleton rather than on the screen, so the save must
        // have reached the stored profile.
        final User user = User.getInstance();
        assertEquals("450077", user.getZipCode());
        assertEquals("02000001000012300", user.getStreet().getId());
        assertEquals("12", user.getHouse().getHouse());
        assertEquals("7", user.getFlat());
    }

    @Test
    public void typedCityStreetAndHouseAreLookedUp() {
        signIn("7000000000116", PASSWORD);
        open(R.string.control_panel_menu_profile);
        tab(1);
        type(R.id.cityEditText, "Уфа");
        // The city lookup starts only after the one-second pause, so debounce must come before
        // pick, which asserts that the popup is showing.
        debounce();
        pick(R.id.cityEditText, 0);
        type(R.id.streetEditText, "Окт");
        debounce();
        pick(R.id.streetEditText, 0);
        assertEquals("Октября", text(R.id.streetEditText));
        type(R.id.houseEditText, "7");
        // Picking a house fills the zip code from the address, the reverse of the first test's
        // direction.
        pick(R.id.houseEditText, 1);
        assertEquals("450054", text(R.id.zipCodeEditText));
        type(R.id.flatEditText, "3");
        tap(R.id.saveButton);
        assertEquals(string(R.string.bn_user_data_updated_success), alert());

        final User user = User.getInstance();
        assertEquals("0200000100000", user.getTown().getId());
        assertEquals("Октября", user.getStreet().getName());
        assertEquals("73", user.getHouse().getHouse());
        assertEquals("450054", user.getZipCode());
    }

    @Test
    public void aZipCodeSharedByTwoTownsOffersBothInTheTownField() {
        signIn("7000000000116", PASSWORD);
        open(R.string.control_panel_menu_profile);
        tab(1);
        type(R.id.zipCodeEditText, "453100");
        type(R.id.cityEditText, "Ст");
        debounce();
        pick(R.id.cityEditText, 0);
        // Street and house arrive from the picked town under that zip code without being typed.
        assertEquals("Мира", text(R.id.streetEditText));
        assertEquals("5", text(R.id.houseEditText));
    }

    @Test
    public void lookupsAnsweredAfterTheUserMovedOnChangeNothing() {
        signIn("7000000000116", PASSWORD);
        open(R.string.control_panel_menu_profile);
        tab(1);
        // A town's lookup answers once the user has picked a town from the ones found before and
        // types the street.
        type(R.id.cityEditText, "Уфа");
        debounce();
        // From here the town lookups for "Уфим" and then "Уфа" wait unanswered while the user
        // picks from the list found earlier.
        final CountDownLatch town = Host.hold();
        enter(R.id.cityEditText, "Уфим");
        pass(1);
        enter(R.id.cityEditText, "Уфа");
        pass(1);
        // The pick is made by hand because pick ends with Host.settle while the town lookup is
        // still held.
        final AutoCompleteTextView city = main.findViewById(R.id.cityEditText);
        city.setListSelection(0);
        city.performCompletion();
        // A second hold catches the street lookup, so the town answer can be released on its own.
        final CountDownLatch street = Host.hold();
        enter(R.id.streetEditText, "Лен");
        pass(1);
        town.countDown();
        // The loop runs the main looper until the city progress bar goes away, and gives up after
        // ten seconds of wall-clock time so a stuck answer fails the asserts instead of hanging.
        final long end = System.currentTimeMillis() + 10_000;
        while (shown(R.id.cityProgressBar) && System.currentTimeMillis() < end) {
            pass(0);
        }
        final AutoCompleteTextView streets = main.findViewById(R.id.streetEditText);
        // The late town answer must not have put town rows into the street field: the street field
        // has either no adapter or one holding Street items.
        assertTrue(streets.getAdapter() == null || streets.getAdapter().getItem(0) instanceof Street);
        street.countDown();
        Host.settle();
        pick(R.id.streetEditText, 0);
        assertEquals("Ленина", text(R.id.streetEditText));

        // The zip code is shortened while its lookup is on the way.
        final CountDownLatch zip = Host.hold();
        enter(R.id.zipCodeEditText, "450077");
        enter(R.id.zipCodeEditText, "45007");
        zip.countDown();
        Host.settle();
        assertEquals("", text(R.id.cityEditText));
    }

    @Test
    public void personalDataAndProgrammeAnswersAreSavedAndReadBack() {
        signIn("7000000000116", PASSWORD);
        open(R.string.control_panel_menu_profile);
        assertEquals("21.05.1991", text(R.id.birthDateTextView));
        // Each value written is the opposite of the stored one, so the save visibly changes
        // something whatever an earlier run left; for example, a stored status 1 makes married 2,
        // and the Married button is checked.
        final int married = User.getInstance().getMarriedStatus() == 1 ? 2 : 1;
        type(R.id.middlenameTextView, "Юрьевич");
        check(married == 1 ? R.id.marriageSingleRadioButton : R.id.marriageMarriedRadioButton);
        tap(R.id.saveButton);
        assertEquals(string(R.string.bn_user_data_updated_success), alert());
        assertEquals(married, User.getInstance().getMarriedStatus());

        tab(2);
        final boolean agree = !((CheckBox) main.findViewById(R.id.agreeEmailCheckbox)).isChecked();
        final String fuel = User.getInstance().getFuel().equals("ДТ") ? "Газ" : "ДТ";
        final int competitor = User.getInstance().getCompetitorMember() == 1 ? 0 : 1;
        check(R.id.agreeEmailCheckbox, agree);
        final Spinner fuels = main.findViewById(R.id.fuelSpinner);
        // The spinner is searched for the item equal to the wanted fuel; if none matches, the
        // selection stays as it was and the final fuel assert fails.
        for (int i = 0; i < fuels.getCount(); i++) {
            if (fuel.equals(fuels.getItemAtPosition(i))) {
                fuels.setSelection(i);
            }
        }
        Host.settle();
        check(competitor == 1 ? R.id.competitorMemberYesRadioButton : R.id.competitorMemberNoRadioButton);
        tap(R.id.saveButton);
        assertEquals(string(R.string.bn_user_data_updated_success), alert());

        final User user = User.getInstance();
        assertEquals(agree, user.getAgreeEmail());
        assertEquals(fuel, user.getFuel());
        assertEquals(competitor, user.getCompetitorMember());
    }

    @Test
    public void aBadEmailIsRefused() {
        signIn("7000000000318", PASSWORD);
        open(R.string.control_panel_menu_profile);
        tab(1);
        assertTrue(shown(R.id.emailEditText));
        // The address has nothing after the at sign, so the save is refused with the syntax alert
        // and the stored email keeps its old value.
        type(R.id.emailEditText, "oleg.vasiliev@");
        tap(R.id.saveButton);
        assertEquals(string(R.string.bn_invalid_email_syntax), alert());
        assertEquals("oleg.vasiliev@example.ru", User.getInstance().getEmail());
    }

    /**
     * The tab host is looked up inside the layout placeholder, so the tabs clicked are those of
     * the screen shown there.
     */
    private void tab(int index) {
        ((FragmentTabHost) main.findViewById(R.id.layout_placeholder).findViewById(android.R.id.tabhost))
                .getTabWidget().getChildTabViewAt(index).performClick();
        Host.settle();
    }

    private void check(int id) {
        check(id, true);
    }

    private void check(int id, boolean checked) {
        ((CompoundButton) main.findViewById(id)).setChecked(checked);
        Host.settle();
    }

    /** Picks a row of the suggestions the field shows. */
    private void pick(int field, int row) {
        final AutoCompleteTextView view = main.findViewById(field);
        // This fails at once if no suggestions are showing, for example when a debounce step was
        // left out.
        assertTrue(view.isPopupShowing());
        view.setListSelection(row);
        view.performCompletion();
        Host.settle();
    }

    /** Types into a field while the app's requests are held: the screen follows, nothing is settled. */
    private void enter(int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
        // No time passes and nothing is settled, so the text watchers run but requests that are
        // held stay held.
        pass(0);
    }

    /** Lets {@code seconds} pass on the screen only. */
    private static void pass(int seconds) {
        // Advances the Robolectric main looper clock and runs whatever falls due; pass(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets the city and street fields' one-second pause pass. */
    private static void debounce() {
        // One second covers the pause, and settling then lets the lookup that the pause started
        // finish.
        pass(1);
        Host.settle();
    }
}
