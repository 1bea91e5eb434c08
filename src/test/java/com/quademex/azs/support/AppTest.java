package com.quademex.azs.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.quademex.azs.IntroActivity;
import com.quademex.azs.MainActivity;
import com.quademex.azs.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the tests that run the app from its start: the host is set up before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startHost() {
        Host.start();
    }

    @After
    public void stopHost() {
        Host.stop();
    }

    /** Launches the intro screen as the launcher does and waits for its start-up requests. */
    protected static IntroActivity launch() {
        final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Host.settle();
        return intro;
    }

    /** Builds and shows the activity that {@code from} started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle();
        return activity;
    }

    /** Launches the app and taps the intro tile {@code tile}: the main screen it opens. */
    protected static MainActivity openFromIntro(int tile) {
        final IntroActivity intro = launch();
        intro.findViewById(tile).performClick();
        return follow(intro, MainActivity.class);
    }

    /** Fills the control panel's login form and taps its button, as a member signs in. */
    protected static void signIn(MainActivity main, String login, String password) {
        ((EditText) main.findViewById(R.id.loginTextField)).setText(login);
        ((EditText) main.findViewById(R.id.passwordTextField)).setText(password);
        main.findViewById(R.id.loginButton).performClick();
        Host.settle();
    }

    /** Taps the main screen's tab button {@code tab}. */
    protected static void tab(MainActivity main, int tab) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).performClick();
        Host.settle();
    }

    /** Opens the member menu with the left action-bar button: its rows. */
    protected static List<View> openMenu(MainActivity main) {
        shadowOf(main).clickMenuItem(android.R.id.home);
        Host.settle();
        return menuRows(main);
    }

    /** The member menu's rows as its list holds them. */
    protected static List<View> menuRows(MainActivity main) {
        final ListView list = main.findViewById(R.id.leftMenuListView);
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    protected static String titleOf(View menuRow) {
        return ((TextView) menuRow.findViewById(R.id.menuTitleTextView)).getText().toString();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
