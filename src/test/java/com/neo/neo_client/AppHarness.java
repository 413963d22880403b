package com.neo.neo_client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dispatch.PendingReply;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity for a test and plays the Dart side through its messenger. */
public abstract class AppHarness {
    protected ActivityController<MainActivity> controller;
    protected BinaryMessenger dart;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void close() {
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
    }

    /** Waits for a reply that a worker thread hands back to the main looper. */
    public static void waitFor(PendingReply reply) throws InterruptedException {
        for (int wait = 0; wait < 1500 && !reply.done; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
