/*
 * AsyncTask's own final cancel(boolean) fulfills this, so implementers need no code for it.
 */
package com.norvirex.haribon;

/**
 * A background lookup that the activity keeps and may cancel; the AsyncTasks implement it.
 */
interface TaskCallback {
    boolean cancel(boolean mayInterruptIfRunning);
}
