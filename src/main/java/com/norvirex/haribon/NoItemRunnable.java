/*
 * Posted runnable that removes dialog 3, the progress dialog, when there is no item to look up.
 */
package com.norvirex.haribon;

/**
 * With no item to look up, the progress dialog goes away.
 */
final class NoItemRunnable implements Runnable {
    final Audio68335 activity;

    NoItemRunnable(Audio68335 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
    }
}
