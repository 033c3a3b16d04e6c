/*
 * Static helpers that resolve an activity's theme through the package manager, set the action bar
 * title to the application label, and make the home item close the activity. All state lives in
 * the Activity and ActionBar passed in, so the helpers may be called in any order.
 */
package com.norvirex.haribon;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Theme and action bar helpers shared by the app's activities.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme the manifest gives the activity, or the application's theme when it has none.
     */
    static int getThemeId(Activity activity) {
        try {
            // ActivityInfo.theme is 0 when the manifest's activity entry sets no theme, hence the
            // fallback to the application theme.
            int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme;
            return theme != 0 ? theme : activity.getApplicationInfo().theme;
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when the package manager does not know this component; the application theme
            // is still a usable answer.
            return activity.getApplicationInfo().theme;
        }
    }

    /**
     * The application's label.
     */
    static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int styleId) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        actionBar.setTitle(getAppName(activity, themeId));
    }

    static void updateActionBar(ActionBar actionBar, int themeId) {
        // Unlike setupActionBar and applyTheme, this tolerates an activity that has no action bar.
        if (actionBar != null) {
            // The themed context shares the application's info, so the title equals the one
            // applyTheme sets.
            actionBar.setTitle(getAppName(actionBar.getThemedContext(), themeId));
        }
    }

    /**
     * Home finishes the activity; every other item is left to the caller.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        // android.R.id.home is the item id the platform gives the action bar's home or Up button.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
