/*
 * Drives a self-reposting Handler loop that runs a step, then schedules itself again after
 * interval ms for as long as running stays true.
 */
package com.norvirex.haribon;

import android.os.Handler;

/**
 * Repeats a step every interval milliseconds while running. The receivers post runnable, remove
 * it and set running themselves; runnable posts itself again only while running is set.
 */
final class TimeUpdater {
    /**
     * Created without a Looper argument, so it binds to the constructing thread's looper, and
     * steps run on that thread.
     */
    final Handler handler = new Handler();
    final Runnable runnable;
    boolean running;
    long interval = 500L;

    TimeUpdater(final Runnable step) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                // The flag is read after the step, so a step that clears running ends the chain
                // after its own run.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
