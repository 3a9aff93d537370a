/*
 * Stands in for the framework's process and service handling while tests run under Robolectric.
 * The constructor resets statics by reflection and through the managers' setters, then creates one
 * AudioCacheService and registers its binder for bindService. runStartedServices takes intents
 * from Robolectric's started-service queue, runs each one and idles the main looper after it.
 * waitFor repeats that until a condition holds or ten seconds pass.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Does what Android would do for the app under Robolectric: serves one AudioCacheService to
 * bindService and to startService, and runs each other service the app starts, an IntentService's
 * onHandleIntent on the calling thread. Each Host starts as a new process would: without the
 * statics (broadcast manager, cache map table, playlists) that an earlier test left.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;

    Host() {
        // With the singleton nulled, the next getInstance builds a new manager, which drops
        // receivers that earlier tests registered.
        forget(LocalBroadcastManager.class, "mInstance");
        forget(AudioCacheService.class, "cacheMaps");
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1588502556_5738d33777_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1588522412_706daadff6_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        Intent intent = new Intent(app, AudioCacheService.class);
        // Created but never started; this one instance answers both binds and starts for the whole
        // test.
        cacheService = Robolectric.buildService(AudioCacheService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(intent));
    }

    private static void forget(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            // The receiver is null because the field is static; a renamed field ends the test with
            // an IllegalStateException.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the services started so far, and those they start, with the main looper idle between. */
    void runStartedServices() throws Exception {
        idle();
        // A service run here can start others; those join the same queue and this loop picks them
        // up.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            run(intent);
        }
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent) throws Exception {
        // The service class comes from the intent's component, so only explicit intents can be run
        // here.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (type == AudioCacheService.class) {
            // Robolectric records bindService's intent as a start too; a bind runs no onStartCommand
            if (intent.getAction() != null) cacheService.onStartCommand(intent, 0, 1);
            return;
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        // getDeclaredMethod finds onHandleIntent only where the class itself declares it, not
        // where it is inherited.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), intent);
        // Destroyed after each intent, so every run starts from a new instance.
        controller.destroy();
    }

    /** Runs services and the main looper until the condition holds; other threads may be at work. */
    void waitFor(BooleanSupplier condition) throws Exception {
        // Caps the wait at ten seconds; the 10 ms sleep gives download threads time to progress
        // between checks.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    static void idle() {
        // Runs every task queued on the main looper, which is where local broadcasts reach their
        // receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
