/*
 * Non-instantiable holder for a static window setup step that activities call with themselves.
 */
package com.norvirex.haribon;

import android.app.Activity;

final class WindowHelper {
    private WindowHelper() {
    }

    static void setup(Activity activity) {
    }
}
