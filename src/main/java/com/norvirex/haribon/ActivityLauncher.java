/*
 * Starts activities either from a ready Intent or from a class name taken relative to the app's
 * package. Both launch paths hand a LaunchRequest to PlaybackHelper. For a named class, an
 * Activity subclass gets a CLEAR_TOP intent, while any other class is instantiated and its
 * runIntent methods are called with the current activity. Failures to load or create the class are
 * logged rather than thrown.
 */
package com.norvirex.haribon;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void startActivityWithIntent(Activity fromActivity, Intent intent) {
        // prepare() runs before execute() on both launch paths; keep that order when adding
        // another path.
        PlaybackHelper.prepare();
        PlaybackHelper.execute(fromActivity, new LaunchRequest(fromActivity, intent));
    }

    public static void launchActivityByName(Activity currentActivity, String activityName, String activityTag) {
        // The name is joined with a dot and no other checks, so package "a.b" and name "Main" give
        // "a.b.Main".
        String fullName = currentActivity.getPackageName() + "." + activityName;
        try {
            Class cls = Class.forName(fullName);
            if (Activity.class.isAssignableFrom(cls)) {
                Intent launchIntent = new Intent(currentActivity, cls);
                // If that activity is already in the task, the activities above it are finished
                // and no second copy is stacked on top.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PlaybackHelper.prepare();
                PlaybackHelper.execute(currentActivity, new LaunchRequest(currentActivity, launchIntent));
            } else {
                // A non-activity class needs an accessible no-argument constructor; otherwise the
                // catch below logs "Cannot create" and nothing runs.
                Object instance = cls.newInstance();
                for (Method method : cls.getDeclaredMethods()) {
                    // Every declared method named runIntent is invoked, whatever its parameters;
                    // an exception thrown from inside it is discarded and the loop goes on.
                    if (method.getName().equals("runIntent")) {
                        try {
                            method.invoke(instance, currentActivity);
                        } catch (InvocationTargetException invocationTargetException) {
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // An unknown class ends the call without launching anything and without throwing; the
            // error is logged.
            String errorMsg = "Unknown class '" + fullName + "' for '" + activityTag + "' activity.";
            Log.e("ActivityLauncher", errorMsg, e);
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e("ActivityLauncher", "Cannot create '" + fullName + "' for '" + activityTag + "' activity.", e);
        }
    }
}
