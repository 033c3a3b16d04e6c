/*
 * Plays the Android host for Robolectric tests. It keeps one created instance per service class,
 * hands their binders to bindService, and gives every MediaPlayer data source a fixed duration.
 * Start intents the app queues are not run by Robolectric itself. deliver pops them and calls
 * onStartCommand, and waitUntil repeats that together with idling the main looper, so work can
 * bounce between activity, services and worker threads until a condition holds. Tests must call
 * start or settle after each action for any of it to happen.
 */
package com.norvirex.haribon;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Does the host's part under Robolectric: one running instance of each service, which both the
 * app's bindService and startService calls reach, and media info for MediaPlayer.
 */
final class AppHost {
    /** Length of every track that MediaPlayer is given, in ms. */
    static final int DURATION = 5000;

    /**
     * Every test in the same run shares this application, so files written under its files dir are
     * visible to a later AppHost within that test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps the controllers so a test can drive a service's lifecycle, for instance destroy, on
     * the very instance the app uses.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented for each delivered start, giving every onStartCommand a distinct, rising id as
     * the platform would.
     */
    private int startId;

    AppHost() {
        // A preparation delay of 0 lets prepare finish at once, and the 5000 ms duration lets a
        // test end a track by advancing the clock that far.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The player is bound with its START or PLAY intent, the cache with its START intent.
        ComponentName player = new ComponentName(app, AudioService.class);
        // Registered by component alone, so any bind intent aimed at AudioService gets this
        // binder, and calling service() here creates the instance up front.
        shadowOf(app).setComponentNameAndServiceForBindService(player, service(AudioService.class).onBind(null));
        // Registered by full intent, so only a bind that carries this exact action and component
        // reaches the cache service's binder.
        Intent cache = new Intent("com.norvirex.haribon.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
            service(AudioCacheService.class).onBind(cache));
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // computeIfAbsent builds and creates a controller only on first request; later calls for
        // that class return the same instance.
        return (T)services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>)c).create()).get();
    }

    /** Starts Audio68335 and runs until the playlist manager is done. */
    ActivityController<Audio68335> start() {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the queued work is run.
        ActivityController<Audio68335> controller = Robolectric.buildActivity(Audio68335.class).setup();
        settle();
        return controller;
    }

    /**
     * Hands every queued start and bind intent to its service's onStartCommand and runs the main
     * looper, until nothing is queued and no playlist work is pending.
     */
    void settle() {
        // Audio68335_PlaylistManager.isActive is read against the app after every round, so settle
        // returns only once it reports false.
        waitUntil(() -> !Audio68335_PlaylistManager.isActive(app));
    }

    /** Runs the app as settle does until the condition holds; fails after five seconds. */
    void waitUntil(BooleanSupplier condition) {
        // Wall-clock deadline, because work on real background threads cannot be finished by
        // idling the looper.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Short-circuit order matters: a round that delivered anything never ends the wait.
            // The condition must hold, a second round must deliver nothing, and the condition must
            // still hold, so a start intent queued by the first check's looper run is not missed.
            if (!deliver() && condition.getAsBoolean() && !deliver() && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep gives worker threads and the HTTP server time to progress
                // between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean deliver() {
        // Idled first so runnables already posted can queue start intents before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean any = false;
        Intent intent;
        // getNextStartedService removes the intent it returns, so each start is delivered exactly
        // once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            try {
                // The start intent must carry an explicit component, because its class is loaded
                // by that name.
                Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
                // Creates the service on its first start so the controller lookup below cannot
                // come back empty.
                service(cls);
                services.get(cls).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idled after each command so that command's broadcasts and posts land before the next
            // intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // True when at least one start was delivered, which tells waitUntil the app is not yet
        // quiet.
        return any;
    }

    /**
     * Managed dialogs as the platform keeps them: removeDialog dismisses, recreation restores
     * them. robolectric.properties names it for every test.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct reflector calls Activity's own code, bypassing ShadowActivity's version,
            // so the framework's managed-dialog bookkeeping runs.
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
