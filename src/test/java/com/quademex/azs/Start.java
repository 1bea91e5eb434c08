package com.quademex.azs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.quademex.azs.support.AppTest;
import com.quademex.azs.support.GatewayProcess;
import com.quademex.azs.support.Host;
import com.quademex.azs.thirdparty.fcm.MyFirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import playservices.FusedLocationHost;
import playservices.MapsHost;

/**
 * The start command (see README): launches the app from IntroActivity with Robolectric as the
 * Android host, then runs the steps given in -Dsteps="step; step; ..." as a user would (the
 * README lists them). After the launch and after each step it prints the texts the screen shows,
 * then those of a dialog and of popup windows that are showing, and saves a screenshot under
 * target/start/. An activity the app starts is shown the way Android would show it, and one that
 * finishes gives its result and the screen back to the one below it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    /** A screen on the back stack, with the intent and request code it was started with. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> mStack = new ArrayDeque<>();
    private Activity mScreen;
    private int mShot;

    @Test
    public void run() throws Exception {
        mStack.push(new Screen(Robolectric.buildActivity(IntroActivity.class).setup(), null, -1));
        mScreen = mStack.peek().controller.get();
        follow();
        show("launch");
        for (String step : System.getProperty("steps", "").split(";")) {
            final String[] words = step.trim().split(" ", 3);
            final String rest = step.trim().substring(words[0].length()).trim();
            if (words[0].isEmpty()) {
                continue;
            }
            switch (words[0]) {
                case "click":
                    view(words[1]).performClick();
                    break;
                case "type":
                    ((EditText) view(words[1])).setText(words.length > 2 ? words[2] : "");
                    break;
                case "code": // what the SMS or mail stand-in sent to a phone or an e-mail, as the user reads it
                    final String[] from = words[2].split(" ");
                    final String code = GatewayProcess.lastCode(from[0] + ".log", from[1]);
                    if (code == null) {
                        throw new IllegalArgumentException("no " + from[0] + " was sent to " + from[1]);
                    }
                    ((EditText) view(words[1])).setText(code);
                    break;
                case "tap":
                    tap(rest, windows());
                    break;
                case "select":
                    select(view(words[1]), words.length > 2 ? words[2] : "");
                    break;
                case "up": // the action bar's left button
                    final ActionBar bar = ((AppCompatActivity) mScreen).getSupportActionBar();
                    if (bar == null || (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0) {
                        throw new IllegalArgumentException("no up button on " + mScreen.getClass().getSimpleName());
                    }
                    shadowOf(mScreen).clickMenuItem(android.R.id.home);
                    break;
                case "action": // the action bar's right button
                    view("action_settings").performClick();
                    break;
                case "wait":
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
                    break;
                case "back":
                    mScreen.onBackPressed();
                    break;
                case "fix": // the user lets the app use the location, and the fused provider gets a fix
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    FusedLocationHost.fix(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    break;
                case "marker": // a tap on the map's marker with this title, then on its info window
                    MapsHost.map().tap(MapsHost.map().marker(rest));
                    MapsHost.map().tapInfoWindow();
                    break;
                case "push":
                    push(rest);
                    break;
                case "token":
                    Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(words[1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            follow();
            show(step.trim());
        }
    }

    /** Shows the screens the app starts and gives a finished one's place and result to the one below. */
    private void follow() {
        while (true) {
            frames();
            if (mScreen.isFinishing() && mStack.size() > 1) {
                final Screen done = mStack.pop();
                final ActivityController<? extends Activity> below = mStack.peek().controller;
                done.controller.pause();
                below.restart();
                if (done.requestCode >= 0) {
                    final ShadowActivity finished = shadowOf(done.controller.get());
                    shadowOf(below.get()).receiveResult(done.intent, finished.getResultCode(), finished.getResultIntent());
                }
                below.resume();
                done.controller.stop().destroy();
                mScreen = below.get();
                continue;
            }
            final ShadowActivity.IntentForResult started = shadowOf(mScreen).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null) {
                mStack.peek().controller.pause();
                final Screen next = new Screen(Robolectric.buildActivity(classOf(started.intent), started.intent).setup(),
                        started.intent, started.requestCode);
                mStack.peek().controller.stop();
                mStack.push(next);
                mScreen = next.controller.get();
                continue;
            }
            return;
        }
    }

    /**
     * Lets the frames pass that the screen shows while something on it moves (a drawer that
     * slides open, a list that scrolls), until two frames are alike, or for 60 frames at most.
     */
    private void frames() {
        Bitmap last = null;
        for (int i = 0; i < 60; i++) {
            Host.settle();
            // Drawing moves what is moving one step, as each frame of the display does.
            final Bitmap frame = draw(mScreen.getWindow().getDecorView());
            if (last != null && frame.sameAs(last)) {
                return;
            }
            last = frame;
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
    }

    /**
     * Taps the shown view whose text is {@code text}: in the showing dialog first, then in a
     * showing popup, then on the screen; a list that holds it in a row out of sight is scrolled to
     * that row first. The tap goes to the first view on the way up that takes clicks, or to the
     * list that holds the row, as a finger's would.
     */
    private void tap(String text, List<View> windows) {
        View found = null;
        for (View root : windows) {
            found = found != null ? found : find(root, text);
        }
        for (int i = 0; found == null && i < windows.size(); i++) {
            if (scrollTo(windows.get(i), text)) {
                frames();
                found = find(windows.get(i), text);
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("nothing shows \"" + text + "\" on " + mScreen.getClass().getSimpleName());
        }
        for (View view = found; view != null; ) {
            final ViewParent parent = view.getParent();
            if (view.hasOnClickListeners() || view.isClickable()) {
                view.performClick();
                return;
            }
            if (parent instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) parent;
                final int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = parent instanceof View ? (View) parent : null;
        }
        throw new IllegalArgumentException("\"" + text + "\" takes no tap");
    }

    /** Picks the item that shows {@code text} from a spinner, or from a text field's suggestions. */
    private void select(View field, String text) {
        if (field instanceof AutoCompleteTextView) {
            if (!((AutoCompleteTextView) field).isPopupShowing()) {
                throw new IllegalArgumentException("no suggestions are showing");
            }
            tap(text, popups());
            return;
        }
        final Spinner spinner = (Spinner) field;
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            final View item = spinner.getAdapter().getDropDownView(i, null, spinner);
            if (find(item, text) != null) {
                spinner.setSelection(i);
                return;
            }
            if (item instanceof TextView) {
                items.add(((TextView) item).getText().toString());
            }
        }
        throw new IllegalArgumentException("the spinner has no item \"" + text + "\", only: " + String.join(" | ", items));
    }

    /** The windows of the screen that are showing: its dialog, its popups (the newest first), its own. */
    private List<View> windows() {
        final List<View> windows = new ArrayList<>();
        final View dialog = dialog();
        if (dialog != null) {
            windows.add(dialog);
        }
        windows.addAll(popups());
        windows.add(mScreen.getWindow().getDecorView());
        return windows;
    }

    /** The window of the screen's newest dialog that is showing, or null. */
    private View dialog() {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && activityOf(dialogs.get(i).getContext()) == mScreen) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return null;
    }

    /** The screen's popup windows that are showing, the newest first. */
    private List<View> popups() {
        final List<View> popups = new ArrayList<>();
        final List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(mScreen.getWindowManager())).getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            final ViewGroup.LayoutParams params = views.get(i).getLayoutParams();
            if (params instanceof WindowManager.LayoutParams && ((WindowManager.LayoutParams) params).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                    && ((WindowManager.LayoutParams) params).type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
                    && views.get(i).isShown() && activityOf(views.get(i).getContext()) == mScreen) {
                popups.add(views.get(i));
            }
        }
        return popups;
    }

    private static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The first visible view under {@code view} whose text is {@code text}. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the first visible list under {@code view} that has a row showing {@code text} to that row. */
    private static boolean scrollTo(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            final AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (find(list.getAdapter().getView(i, null, list), text) != null) {
                    list.setSelection(i);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scrollTo(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * FCM's part: delivers a message to the app's messaging service (keys title and body make its
     * notification part, the others its data), prints the notification the app posts and taps it.
     */
    private void push(String spec) throws PendingIntent.CanceledException {
        final Bundle message = new Bundle();
        for (String pair : spec.split(",")) {
            final String[] kv = pair.split("=", 2);
            final boolean shown = kv[0].equals("title") || kv[0].equals("body");
            message.putString(shown ? "gcm.n." + kv[0] : kv[0], kv[1]);
            if (shown) {
                message.putString("gcm.n.e", "1");
            }
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        final List<Notification> shown = shadowOf((NotificationManager) mScreen.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        final Notification last = shown.get(shown.size() - 1);
        System.out.println("   notification: " + last.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + last.extras.getCharSequence(Notification.EXTRA_TEXT));
        last.contentIntent.send();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private View view(String idName) {
        final int id = mScreen.getResources().getIdentifier(idName, "id", mScreen.getPackageName());
        final View view = mScreen.getWindow().getDecorView().findViewById(id);
        if (view == null || !view.isShown()) {
            throw new IllegalArgumentException("no view " + idName + " shows on " + mScreen.getClass().getSimpleName());
        }
        return view;
    }

    /** Lays the window out at the display's size and draws it, as the screen shows it. */
    private static Bitmap draw(View root) {
        final int width = root.getResources().getDisplayMetrics().widthPixels;
        final int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void show(String step) throws IOException {
        final View root = mScreen.getWindow().getDecorView().getRootView();
        final Bitmap bitmap = draw(root);
        System.out.println("== " + step + " -> " + mScreen.getClass().getSimpleName());
        printTexts(root);
        final View dialog = dialog();
        if (dialog != null) {
            System.out.println("-- dialog");
            printTexts(dialog);
        }
        for (View popup : popups()) {
            System.out.println("-- popup");
            printTexts(popup);
        }
        final File file = new File("target/start", String.format("%02d.png", mShot++));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Only a resource id has a name: a view without one, or with a generated one, shows none.
            final String id = view.getId() >>> 24 != 0 && view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
            final CharSequence text = ((TextView) view).getText();
            // A password field shows dots, as its transformation draws it.
            System.out.println("   " + id + ": " + (((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod
                    ? "•".repeat(text.length()) : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
