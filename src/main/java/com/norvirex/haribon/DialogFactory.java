/*
 * Static factory for the activity's dialog 0, an AlertDialog that has only a title.
 */
package com.norvirex.haribon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

final class DialogFactory {
    /**
     * Private constructor, because the class only holds create.
     */
    private DialogFactory() {
    }

    /**
     * Dialog 0: a plain dialog titled with the app name.
     */
    static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity).setTitle(ThemeUtils.getAppName(activity, 0)).create();
    }
}
