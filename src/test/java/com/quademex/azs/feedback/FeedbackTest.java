/*
 * Fills and submits the feedback form on MainActivity the way a user does, as a guest and as a
 * signed-in member, and checks the resulting dialog and how the form resets. The private helpers
 * find views by id and call Host.settle after each change. rows and choose treat a null first
 * adapter item as a placeholder: labels are matched only among the real rows, while the selection
 * index still counts the placeholder. dialog scans every dialog Robolectric saw shown for one
 * whose message matches, so a test can keep it and click its buttons.
 */
package com.quademex.azs.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.data.User;
import com.quademex.azs.support.AppTest;
import com.quademex.azs.support.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FeedbackTest extends AppTest {

    @Test
    public void guestSendsFeedbackAndTheFormIsCleared() {
        final MainActivity main = openFeedback();
        final Spinner stations = main.findViewById(R.id.petrolStationSpinner);
        // The station list depends on the region, so it stays disabled until a region is picked.
        assertFalse(stations.isEnabled());
        choose(main, R.id.regionSpinner, "Республика Татарстан");
        assertTrue(stations.isEnabled());
        // Only the stations of the chosen region are offered, in this order, with the placeholder
        // row left out by rows.
        assertEquals(Arrays.asList("АЗС №11, г. Казань, ул. Баумана, 1", "АЗС №12, г. Казань, пр. Победы, 139",
                "АЗС №13, г. Казань, ул. Пушкина, 26", "АЗС №14, г. Казань, Сибирский тракт, 34",
                "АЗС №15, г. Набережные Челны, пр. Мира, 49", "АЗС №16, г. Альметьевск, ул. Ленина, 100"), rows(stations));
        choose(main, R.id.petrolStationSpinner, "АЗС №12, г. Казань, пр. Победы, 139");
        choose(main, R.id.topicTypeSpinner, "Жалоба");
        type(main, R.id.fullnameEditText, "Пётр Гостев");
        type(main, R.id.emailEditText, "guest@example.ru");
        type(main, R.id.feedback_phoneEditText, "9001234567");
        type(main, R.id.messageEditText, "Не работает колонка 3");
        ((CheckBox) main.findViewById(R.id.agreePersonalCheckbox)).setChecked(true);

        main.findViewById(R.id.submitButton).performClick();
        Host.settle();
        dialog(main.getString(R.string.company_mail_sent));
        // A successful send clears the message and returns the region spinner to its first
        // position.
        assertEquals("", text(main, R.id.messageEditText));
        assertEquals(0, ((Spinner) main.findViewById(R.id.regionSpinner)).getSelectedItemPosition());
    }

    @Test
    public void signedInFeedbackIsSentAgainAfterTheSessionIsRenewedOrAsksToSignInAgain() {
        final MainActivity main = openFromIntro(R.id.cpButtonLinearLayout);
        signIn(main, "7000000000017", "Qwerty123");
        tab(main, 3);
        // For a signed-in member the name field is hidden, and the e-mail and phone fields show
        // the account's values as hints, the phone grouped with a space and dashes.
        assertEquals(View.GONE, main.findViewById(R.id.fullnameEditText).getVisibility());
        assertEquals("ivan.petrov@example.ru", ((EditText) main.findViewById(R.id.emailEditText)).getHint().toString());
        assertEquals("917 000-00-17", ((EditText) main.findViewById(R.id.feedback_phoneEditText)).getHint().toString());

        User.getInstance().setAccessToken("EXPIRED0000000000000000000000000"); // the gateway ended the session
        choose(main, R.id.regionSpinner, "Москва");
        type(main, R.id.messageEditText, "Спасибо за сервис");
        ((CheckBox) main.findViewById(R.id.agreePersonalCheckbox)).setChecked(true);
        // With the account's contact data, region, message and consent are enough to enable
        // submit.
        assertTrue(main.findViewById(R.id.submitButton).isEnabled());
        main.findViewById(R.id.submitButton).performClick();
        Host.settle();

        // The send succeeds with a token that is no longer the expired one, so the session was
        // renewed and the request sent again.
        assertNotEquals("EXPIRED0000000000000000000000000", User.getInstance().getAccessToken());
        dialog(main.getString(R.string.company_mail_sent));
        assertEquals("", text(main, R.id.messageEditText));

        User.getInstance().setAccessToken("EXPIRED0000000000000000000000000"); // and the sign-in is void too
        User.getInstance().setAuthToken("VOID00000000000000000000000000000");
        choose(main, R.id.regionSpinner, "Москва");
        type(main, R.id.messageEditText, "Спасибо за сервис");
        main.findViewById(R.id.submitButton).performClick();
        Host.settle();
        // With both tokens void the renewal fails, the user is signed out and a dialog asks to
        // sign in again.
        final AlertDialog signInAgain = (AlertDialog) dialog(main.getString(R.string.bn_http_error_password_changed));
        assertFalse(User.getInstance().loggedIn());
        signInAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Its positive button starts an activity whose "id" extra is 0; the default of -1 tells a
        // missing extra apart.
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("id", -1));
    }

    @Test
    public void guestSubmitNeedsEveryFieldTheCodeAsksForAndAValidEmail() {
        final MainActivity main = openFeedback();
        final View submit = main.findViewById(R.id.submitButton);
        choose(main, R.id.regionSpinner, "Москва");
        type(main, R.id.fullnameEditText, "Пётр Гостев");
        type(main, R.id.messageEditText, "Вопрос");
        ((CheckBox) main.findViewById(R.id.agreePersonalCheckbox)).setChecked(true);
        assertFalse(submit.isEnabled()); // a guest gives an e-mail
        type(main, R.id.emailEditText, "guest@example");
        // The button only waits for a non-empty e-mail: "guest@example" enables it, even though
        // the syntax check on submit refuses it.
        assertTrue(submit.isEnabled());
        ((CheckBox) main.findViewById(R.id.agreePersonalCheckbox)).setChecked(false);
        // Unticking consent, or clearing the name below, disables submit again.
        assertFalse(submit.isEnabled());
        ((CheckBox) main.findViewById(R.id.agreePersonalCheckbox)).setChecked(true);
        type(main, R.id.fullnameEditText, "");
        assertFalse(submit.isEnabled());
        type(main, R.id.fullnameEditText, "Пётр Гостев");

        submit.performClick();
        Host.settle();
        dialog(main.getString(R.string.bn_invalid_email_syntax));
        // A refused e-mail keeps the typed message, unlike a successful send.
        assertEquals("Вопрос", text(main, R.id.messageEditText));
    }

    @Test
    public void hotlineOpensTheDiallerAndConsentTextOpensThePolicy() {
        final MainActivity main = openFeedback();
        main.findViewById(R.id.phoneButton).performClick();
        final Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The hotline button opens the dialler with the number filled in rather than placing the
        // call.
        assertEquals("tel:8-800-000-00-00", dial.getDataString());

        main.findViewById(R.id.agreePersonalTextView).performClick();
        // Tapping the consent text first asks for confirmation, and only the positive button opens
        // the policy document.
        final AlertDialog ask = (AlertDialog) dialog(main.getString(R.string.control_panel_register_confirm_open_poplicy));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        final Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://fuel-stations.example/upload/politika_PD.pdf", policy.getDataString());
    }

    private static MainActivity openFeedback() {
        return openFromIntro(R.id.contactButtonLinearLayout);
    }

    private static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
        Host.settle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The rows a spinner offers, after its placeholder when it has one. */
    private static List<String> rows(Spinner spinner) {
        final List<String> rows = new ArrayList<>();
        // Starts at 1 when the adapter's first item is null, a placeholder with no label to
        // compare.
        for (int i = spinner.getAdapter().getItem(0) == null ? 1 : 0; i < spinner.getAdapter().getCount(); i++) {
            final View row = spinner.getAdapter().getView(i, null, spinner);
            // A row view is either the TextView itself or a layout holding one under
            // android.R.id.text1.
            rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(android.R.id.text1))).getText().toString());
        }
        return rows;
    }

    /** Picks the row showing {@code label}, as a user does in the drop-down. */
    private static void choose(MainActivity main, int id, String label) {
        final Spinner spinner = main.findViewById(id);
        final int offset = spinner.getAdapter().getItem(0) == null ? 1 : 0;
        final int row = rows(spinner).indexOf(label);
        if (row < 0) {
            // The failure lists the offered rows, so a renamed label or a different region list is
            // easy to spot.
            throw new AssertionError("no " + label + " in " + rows(spinner));
        }
        // rows drops the placeholder, so its index is shifted back by offset: with a placeholder,
        // a label at rows index 1 becomes spinner position 2.
        spinner.setSelection(row + offset);
        Host.settle();
    }

    /** The dialog on screen that says {@code text}. */
    private static Dialog dialog(String text) {
        final List<String> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            final View message = dialog.findViewById(android.R.id.message);
            // The isShowing check skips dialogs that were shown and later closed, and dialogs
            // without a TextView message are ignored.
            if (dialog.isShowing() && message instanceof TextView) {
                if (text.equals(((TextView) message).getText().toString())) {
                    return dialog;
                }
                shown.add(((TextView) message).getText().toString());
            }
        }
        // The failure lists the messages of the other open dialogs.
        throw new AssertionError("no dialog \"" + text + "\" among " + shown);
    }
}
