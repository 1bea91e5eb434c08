package com.quademex.azs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.quademex.azs.support.AppTest;
import com.quademex.azs.support.Host;
import com.quademex.azs.thirdparty.fcm.MyFirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import playservices.FusedLocationHost;
import playservices.MapsHost;

/**
 * The start command (see README): launches the app from IntroActivity with Robolectric as the
 * Android host, then runs the steps given in -Dsteps="step; step; ..." as a user would:
 * {@code click <id name>}, {@code type <id name> <text>}, {@code back}, and for the hosts' parts
 * {@code fix <latitude> <longitude>}, {@code marker <title>}, and FCM's
 * {@code push <key=value,...>} and {@code token <token>}. After the launch and after
 * each step it prints the texts the screen shows and saves a screenshot under target/start/.
 * An activity the app starts is shown the way Android would show it, and one that finishes
 * gives the screen back to the one below it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    private Activity mScreen;
    private final Deque<Activity> mBackStack = new ArrayDeque<>();
    private int mShot;

    @Test
    public void run() throws Exception {
        mScreen = launch();
        show("launch");
        for (String step : System.getProperty("steps", "").split(";")) {
            final String[] words = step.trim().split(" ", 3);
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
                case "back":
                    mScreen.onBackPressed();
                    break;
                case "fix": // the user lets the app use the location, and the fused provider gets a fix
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    FusedLocationHost.fix(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    break;
                case "marker": // a tap on the map's marker with this title, then on its info window
                    MapsHost.map().tap(MapsHost.map().marker(step.trim().substring("marker ".length())));
                    MapsHost.map().tapInfoWindow();
                    break;
                case "push":
                    push(step.trim().substring(4).trim());
                    break;
                case "token":
                    Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(words[1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            Host.settle();
            while (mScreen.isFinishing() && !mBackStack.isEmpty()) {
                mScreen = mBackStack.pop();
            }
            final Intent started = shadowOf(mScreen).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                mBackStack.push(mScreen);
                mScreen = Robolectric.buildActivity(classOf(started), started).setup().get();
                Host.settle();
            }
            show(step.trim());
        }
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
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + mScreen.getClass().getSimpleName());
        }
        return view;
    }

    private void show(String step) throws IOException {
        final View root = mScreen.getWindow().getDecorView().getRootView();
        System.out.println("== " + step + " -> " + mScreen.getClass().getSimpleName());
        printTexts(root);
        final File file = new File("target/start", String.format("%02d.png", mShot++));
        file.getParentFile().mkdirs();
        final int width = root.getResources().getDisplayMetrics().widthPixels;
        final int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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
            String id = "";
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                // a view without a resource id
            }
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
