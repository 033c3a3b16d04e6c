/*
 * Resolves a style resource by name at run time, searching only the app's own package.
 */
package com.norvirex.haribon;

import android.content.Context;

final class ThemeHelper {
    /**
     * The style resource of that name in the app's package, or 0 when there is none.
     */
    int getStyle(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }
}
