package com.quademex.azs.support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the Android host does for the app and Robolectric leaves out: it starts the manifest's
 * providers (Picasso's, Firebase's), runs AsyncTasks one after another on a background thread as
 * Android's serial executor does, and lets the tests wait until the app has nothing left to do.
 * A new Robolectric application gets a new database, so the app's singletons are let go too.
 */
public final class Host {
    private static final AtomicInteger sPending = new AtomicInteger();
    private static final ExecutorService sBackground = Executors.newSingleThreadExecutor();
    private static final List<CountDownLatch> sHeld = new ArrayList<>();

    private Host() {
    }

    /** Call before each test or start, before any activity is built. */
    public static void start() {
        // On Android an activity's context has its display (the history popups measure it).
        System.setProperty("robolectric.createActivityContexts", "true");
        GatewayProcess.ensureStarted();
        forget("com.quademex.azs.data.User", "mInstance");
        forget("com.quademex.azs.lib.bn_observer.BnObservingService", "mInstance");
        forget("com.quademex.azs.data.address.AddressFetcherCache", "mInstance");
        forget("com.quademex.azs.data.Station", "mFilters");
        forget("com.quademex.azs.data.Station", "mFilterData");
        write(com.quademex.azs.data.UserLocation.getInstance(), "mLastLocation", null);
        stop();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            sPending.incrementAndGet();
            sBackground.execute(() -> {
                try {
                    command.run();
                } finally {
                    sPending.decrementAndGet();
                }
            });
        });
        Robolectric.setupContentProvider(PicassoProvider.class, "com.quademex.azs.com.squareup.picasso");
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.quademex.azs.firebaseinitprovider");
    }

    /** Ends the app's process: RequestManager's timer stops with it, and the next start makes a new one. */
    public static void stop() {
        sHeld.forEach(CountDownLatch::countDown);
        sHeld.clear();
        final Object requestManager = forget("com.quademex.azs.data.RequestManager", "mInstance");
        if (requestManager != null) {
            ((Timer) read(requestManager, "mTimer")).cancel();
        }
    }

    /**
     * Holds the app's background work, as a slow network would, until the returned gate opens:
     * the screens go on (idle the main looper, not settle) while their requests wait.
     */
    public static CountDownLatch hold() {
        final CountDownLatch gate = new CountDownLatch(1);
        sHeld.add(gate);
        sBackground.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /** Runs the main looper until no AsyncTask is pending and nothing more is posted. */
    public static void settle() {
        final long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (sPending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("the app did not settle within 30 s");
    }

    private static Object forget(String className, String field) {
        try {
            final Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            final Object old = f.get(null);
            f.set(null, null);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Object target, String field, Object value) {
        try {
            final Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Object target, String field) {
        try {
            final Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
