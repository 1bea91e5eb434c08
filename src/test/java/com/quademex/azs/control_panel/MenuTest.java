/*
 * Signs in through the control panel and checks the member menu. It compares the ordered row
 * titles the drawer lists for two accounts, one of which also gets the verify row. Picking the
 * profile row must show the profile screen with its action-bar title. The settings action must ask
 * for confirmation before it signs out and returns to the sign-in form under the panel's title.
 */
package com.quademex.azs.control_panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.quademex.azs.R;
import com.quademex.azs.blocks.control_panel.cp.profile.ControlPanelProfileFragment;
import com.quademex.azs.blocks.control_panel.login.ControlPanelLoginFragment;
import com.quademex.azs.data.User;
import com.quademex.azs.support.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The member menu in the left drawer and the logout button on the right. */
public class MenuTest extends PanelTest {

    /**
     * Resolves string resource ids to their texts in the given order, so the expected list
     * compares element by element with the titles openMenu reads from the rows.
     */
    private List<String> titles(int... ids) {
        final List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(string(id));
        }
        return titles;
    }

    @Test
    public void theMenuListsTheMemberScreensWithTheLockRowAndOpensThePickedOne() {
        openPanel();
        signIn("7000000000017", "Qwerty123");

        assertEquals(titles(R.string.control_panel_menu_dashboard, R.string.control_panel_menu_profile,
                R.string.control_panel_menu_order_history, R.string.control_panel_menu_calc, R.string.control_panel_menu_partners,
                R.string.control_panel_menu_rules, R.string.control_panel_card_locking, R.string.control_panel_menu_change_password),
                openMenu());

        pickMenuRow(R.string.control_panel_menu_profile);
        assertTrue(shown() instanceof ControlPanelProfileFragment);
        assertEquals(string(R.string.control_panel_menu_profile), ((TextView) main.getSupportActionBar().getCustomView()).getText().toString());
    }

    @Test
    public void anUnverifiedMemberSeesTheEmailCheckFirstAndStillTheLockRowForAnActiveCard() {
        openPanel();
        signIn("olga.smirnova@example.ru", "Qwerty123");

        // This account gets nine rows: the verify row is put first, and the other eight keep the
        // same order as for the first account.
        assertEquals(titles(R.string.control_panel_menu_verify, R.string.control_panel_menu_dashboard, R.string.control_panel_menu_profile,
                R.string.control_panel_menu_order_history, R.string.control_panel_menu_calc, R.string.control_panel_menu_partners,
                R.string.control_panel_menu_rules, R.string.control_panel_card_locking, R.string.control_panel_menu_change_password),
                openMenu());
    }

    @Test
    public void logoutAsksFirstThenReturnsToTheSignInForm() {
        openPanel();
        signIn("7000000000017", "Qwerty123");

        // The settings action item is the logout button here; Host.settle is called before the
        // dialog text is read.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Host.settle();
        assertEquals(string(R.string.control_panel_exit_prompt_body), dialogText());
        pressOk();

        assertFalse(User.getInstance().loggedIn());
        assertTrue(shown() instanceof ControlPanelLoginFragment);
        assertEquals(string(R.string.control_panel_action_bar_title), ((TextView) main.getSupportActionBar().getCustomView()).getText().toString());
    }
}

