/*
 * Drives RequestManager's timed sync against the gateway and checks what it leaves in the Cache
 * and in the gateway's request log. Each test launches the app through the inherited launch(),
 * starts a sync by one run of the timer task or by updateData, then calls Host.settle before
 * reading any result. Sends are counted from log lines tagged with this device's APPCID, so the
 * counts only grow and a run is judged by how far they move. The values under VER,
 * promotion_updated and petrol_stations_updated are deleted or backdated to make the actions due
 * or not due.
 */
package com.quademex.azs.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quademex.azs.data.Cache;
import com.quademex.azs.data.RequestManager;
import com.quademex.azs.promotions.AppSteps;
import com.quademex.azs.support.Host;

import java.lang.reflect.Constructor;
import java.util.TimerTask;

import org.junit.Test;

/** RequestManager's timed sync, run as its Timer runs it, without waiting for the Timer. */
public class SyncTest extends AppSteps {
    /**
     * Cache keys whose values the sync reads and rewrites; the tests delete or backdate them to
     * make the actions in ACTIONS due.
     */
    private static final String[] STAMPS = {"VER", "promotion_updated", "petrol_stations_updated"};
    /**
     * Action names as they appear in the gateway log, indexed as in the arrays sent() returns. The
     * trailing space after getPromoData keeps getPromoDataONE, whose name only begins with it, out
     * of that count, because the gateway logs the action name with a space before and after it.
     */
    private static final String[] ACTIONS = {"updateInstallationData", "getPromoData ", "getPetrolStations"};

    @Test
    public void timerSyncsOnlyWhileTheAppIsShownAndTheDeviceRegistered() throws Exception {
        final RequestManager manager = RequestManager.getInstance();
        // Before launch a timer run must store nothing, so VER is still absent.
        tick(manager);
        assertNull(Cache.getCacheForKey("VER"));

        launch();
        // The stamps are deleted after launch so that a later run has to write them again for the
        // final assertions to pass.
        for (String stamp : STAMPS) {
            Cache.deleteAll(Cache.class, "key = ?", stamp);
        }
        manager.stop();
        // With the manager stopped, a run must still leave VER absent.
        tick(manager);
        assertNull(Cache.getCacheForKey("VER"));

        manager.start();
        tick(manager);
        // Once started, one run writes VER as the version and the device token joined by a colon,
        // and writes both update stamps.
        assertEquals("1.3.27:" + Cache.getCacheForKey("token").getValue(), Cache.getCacheForKey("VER").getValue());
        assertNotNull(Cache.getCacheForKey("promotion_updated"));
        assertNotNull(Cache.getCacheForKey("petrol_stations_updated"));
    }

    @Test
    public void updateDataSendsWhatTheStampsSayIsDue() {
        launch();
        final String device = Cache.getCacheForKey("token").getValue();
        // The first run may find the stations seeded from the bundle just now: run it once more.
        RequestManager.getInstance().updateData();
        Host.settle();
        final int[] first = sent(device);
        RequestManager.getInstance().updateData();
        Host.settle();
        // The log counts only grow, so an unchanged sum after the second run means that run sent
        // none of the three actions.
        assertEquals(first[0] + first[1] + first[2], sum(sent(device)));

        final long now = System.currentTimeMillis();
        // Makes all three due: VER names an older version, and the promotion and station stamps
        // are 61 and 121 minutes old, ages the test expects to count as due.
        Cache.updateOrCreate("VER", "1.3.26:" + device);
        Cache.updateOrCreate("promotion_updated", Long.toString(now - 61 * 60_000L));
        Cache.updateOrCreate("petrol_stations_updated", Long.toString(now - 121 * 60_000L));
        RequestManager.getInstance().updateData();
        Host.settle();
        final int[] then = sent(device);
        for (int action = 0; action < ACTIONS.length; action++) {
            // Each action must appear in the log at least once more than after the first runs.
            assertTrue(ACTIONS[action], then[action] > first[action]);
        }
        assertEquals("1.3.27:" + device, Cache.getCacheForKey("VER").getValue());
        // The stamps hold epoch milliseconds and must be rewritten at or after the time taken
        // before the run.
        assertTrue(Long.parseLong(Cache.getCacheForKey("promotion_updated").getValue()) >= now);
        assertTrue(Long.parseLong(Cache.getCacheForKey("petrol_stations_updated").getValue()) >= now);
    }

    @Test
    public void pushTokenIsResentUntilTheGatewayTakesIt() {
        launch();
        // The fresh-install path asked Firebase for a token: without Play services there is none.
        assertNull(Cache.getCacheForKey("google_token"));
        assertNull(Cache.getCacheForKey("google_token_sent"));

        // Matches the gateway's log entry for a push-token MERGE on this connection, so the log
        // can be searched for it.
        final String merge = "push token for " + Cache.getCacheForKey("token").getValue();
        // A token marked unsent: the next sync is expected to send it and then set the flag to 1.
        Cache.updateOrCreate("google_token", "push-unsent");
        Cache.updateOrCreate("google_token_sent", "0");
        RequestManager.getInstance().updateData();
        Host.settle();
        assertEquals("1", Cache.getCacheForKey("google_token_sent").getValue());
        final int sends = gatewayLog(merge).size();
        assertEquals(1, sends);

        // A second run with the flag at 1 must not send the token again, so the count stays the
        // same.
        RequestManager.getInstance().updateData();
        Host.settle();
        assertEquals(sends, gatewayLog(merge).size());
    }

    private static int[] sent(String device) {
        final int[] counts = new int[ACTIONS.length];
        // Counts every logged line for this device, not only those from the latest run. The
        // leading space keeps an action name from matching when it appears as the tail of a longer
        // word.
        for (String line : gatewayLog("[APPCID " + device + "]")) {
            for (int action = 0; action < ACTIONS.length; action++) {
                counts[action] += line.contains(" " + ACTIONS[action]) ? 1 : 0;
            }
        }
        return counts;
    }

    private static int sum(int[] counts) {
        // Assumes exactly three counts, one for each entry in ACTIONS.
        return counts[0] + counts[1] + counts[2];
    }

    /** One run of the Timer's task, on a thread of its own as the Timer runs it. */
    private static void tick(RequestManager manager) throws Exception {
        // PeriodicTask is reached by reflection through its binary name, and its constructor that
        // takes the manager is opened with setAccessible.
        final Constructor<?> periodic = Class.forName(RequestManager.class.getName() + "$PeriodicTask")
                .getDeclaredConstructor(RequestManager.class);
        periodic.setAccessible(true);
        // The cast fails unless PeriodicTask is a TimerTask. Joining the thread makes the run
        // finish before settle and before the assertions read the cache.
        final Thread timer = new Thread((TimerTask) periodic.newInstance(manager));
        timer.start();
        timer.join();
        Host.settle();
    }
}
