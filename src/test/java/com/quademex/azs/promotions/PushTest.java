/*
 * Exercises push handling through MyFirebaseMessagingService and the intro screen. Messages and
 * tokens are handed to the service directly. The notification posted is read from the shadow
 * NotificationManager, and tap sends its PendingIntent and builds the MainActivity it started. The
 * token test checks the google_token and google_token_sent cache keys and counts lines in the
 * gateway log. The routing tests start IntroActivity with push extras and follow each activity it
 * starts, and a Host.hold latch lets a screen close before its answer arrives.
 */
package com.quademex.azs.promotions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.google.firebase.messaging.RemoteMessage;
import com.quademex.azs.IntroActivity;
import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.blocks.promotions.PromotionDetailActivity;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.RequestManager;
import com.quademex.azs.support.Host;
import com.quademex.azs.thirdparty.fcm.MyFirebaseMessagingService;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppSteps {

    @Test
    public void pushMessageShowsANotificationThatOpensThePromotionsTab() throws Exception {
        launch();
        // A data message carries the alert and the campaign id, and the alert becomes the
        // notification title.
        service().onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("alert", "Кофе в подарок!").addData("campaignId", "C-00000552").build());

        final Notification notification = lastNotification();
        assertEquals("Кофе в подарок!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        final MainActivity main = tap(notification.contentIntent);
        assertEquals(2, ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
        // The campaign id reaches MainActivity as the promoId extra.
        assertEquals("C-00000552", main.getIntent().getStringExtra("promoId"));
    }

    @Test
    public void newPushTokenIsStoredAndRegisteredWithTheGateway() {
        // Before the device is registered there is nowhere to send it: it is kept, marked unsent.
        service().onNewToken("push-early");
        Host.settle();
        assertEquals("push-early", Cache.getCacheForKey("google_token").getValue());
        assertEquals("0", Cache.getCacheForKey("google_token_sent").getValue());

        launch();
        // The device token cached by launch names this install in the gateway's "push token for"
        // lines.
        final String device = Cache.getCacheForKey("token").getValue();
        service().onNewToken("push-late");
        Host.settle();
        assertEquals("push-late", Cache.getCacheForKey("google_token").getValue());
        // With the device registered, a new token is sent at once and the flag is set to "1".
        assertEquals("1", Cache.getCacheForKey("google_token_sent").getValue());
        assertFalse(gatewayLog("push token for " + device).isEmpty());

        // A token stored with no flag at all, as when it came before the device had registered,
        // goes out with the next sync.
        final int sent = gatewayLog("push token for " + device).size();
        // The flag row is deleted rather than set to "0", so this checks that a flag that is
        // absent also counts as unsent.
        Cache.getCacheForKey("google_token_sent").delete();
        RequestManager.getInstance().updateData();
        Host.settle();
        assertEquals("1", Cache.getCacheForKey("google_token_sent").getValue());
        // Exactly one more send line shows that updateData sent the token once.
        assertEquals(sent + 1, gatewayLog("push token for " + device).size());
    }

    @Test
    public void openingTheAppFromAPushSendsTheReceiptAndShowsThePromotion() {
        launch();
        final Intent push = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class)
                .putExtra("campaignId", "C-00000552").putExtra("alert", "Кофе в подарок!");
        // The push reaches IntroActivity as extras on its starting intent; follow then takes it on
        // to MainActivity and from there to the detail screen.
        final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, push).setup().get();
        Host.settle();
        final MainActivity main = follow(intro, MainActivity.class);
        final PromotionDetailActivity detail = follow(main, PromotionDetailActivity.class);

        // No member is signed in, and the receipt line has "-" where the promotions test's line
        // has the member's number.
        assertFalse(gatewayLog("acknowledged: - C-00000552 PUSH 210").isEmpty());
        final ExpandableListView list = main.findViewById(R.id.promotionExpandableListView);
        assertTrue(list.isGroupExpanded(PromotionsTest.titles(list.getExpandableListAdapter()).indexOf("Кофе в подарок")));
        assertEquals("Акция", ((TextView) detail.getSupportActionBar().getCustomView()).getText().toString());
        assertEquals("При заправке от 30 литров — кофе в подарок.\nПредложение действует на АЗС Республики Башкортостан.",
                ((TextView) detail.findViewById(R.id.detailTextView)).getText().toString());
        assertTrue(detail.findViewById(R.id.imageView).isShown());

        // Left before the promotion arrives: no detail opens over the closed screen.
        final Intent again = shadowOf(Robolectric.buildActivity(IntroActivity.class, push).setup().get()).getNextStartedActivity();
        final CountDownLatch gate = Host.hold();
        // With requests held, that MainActivity is created and torn down; the hold is released
        // only afterwards, so the answer comes after the screen is closed and must start nothing.
        final ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class, again).setup();
        left.pause().stop().destroy();
        gate.countDown();
        Host.settle();
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void pushRoutingBranches() throws Exception {
        launch();
        // A notification message without data: its title and body, and a tap opens the promotions tab.
        final Bundle fcm = new Bundle();
        // gcm.n.e set to "1" makes RemoteMessage treat the bundle as a notification message, so
        // the title and body come from the gcm.n keys.
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.n.title", "Акции недели");
        fcm.putString("gcm.n.body", "Новые акции на АЗС");
        service().onMessageReceived(new RemoteMessage(fcm));
        final Notification notification = lastNotification();
        assertEquals("Акции недели", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Новые акции на АЗС", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        final MainActivity fromNotification = tap(notification.contentIntent);
        assertEquals(2, ((FragmentTabHost) fromNotification.findViewById(android.R.id.tabhost)).getCurrentTab());
        // No detail screen follows, because the message carried no campaign.
        assertNull(shadowOf(fromNotification).getNextStartedActivity());

        // Opened from a push with an alert and no campaign: the promotions tab, no detail.
        final Intent alertOnly = new Intent().putExtra("alert", "Акции недели");
        final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, alertOnly).setup().get();
        Host.settle();
        final MainActivity main = follow(intro, MainActivity.class);
        assertEquals(2, ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A push tapped while the intro screen is open: the promotion, without a receipt.
        final int receipts = gatewayLog("C-00000553 PUSH").size();
        final ActivityController<IntroActivity> open = Robolectric.buildActivity(IntroActivity.class).setup();
        Host.settle();
        // newIntent hands the push to an intro screen that is already open; it starts the
        // promotion with promoId, and the receipt count must not grow.
        open.newIntent(new Intent().putExtra("alert", "Мойка").putExtra("campaignId", "C-00000553"));
        Host.settle();
        assertEquals("C-00000553", shadowOf(open.get()).getNextStartedActivity().getStringExtra("promoId"));
        assertEquals(receipts, gatewayLog("C-00000553 PUSH").size());

        // Opened without a push: the intro screen stays.
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    private static MyFirebaseMessagingService service() {
        // setupService creates the service and runs its onCreate, so each call gives a fresh
        // instance.
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    private static Notification lastNotification() {
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must have been posted, and each test that calls this posts a
        // single message.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** The user taps the notification: Android sends its intent and shows the activity. */
    private static MainActivity tap(PendingIntent intent) throws Exception {
        intent.send();
        // Robolectric records the activity the intent would start without starting it, so the
        // intent is read back here and the activity is built from it.
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        Host.settle();
        return main;
    }
}
