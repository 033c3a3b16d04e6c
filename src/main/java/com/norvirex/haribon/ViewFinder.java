/*
 * Non-instantiable static wrapper over View.findViewById for lookups under a given root.
 */
package com.norvirex.haribon;

import android.view.View;

final class ViewFinder {
    private ViewFinder() {
    }

    /**
     * The view with that id under root, or null.
     */
    static View find(View root, int id) {
        return root.findViewById(id);
    }
}
