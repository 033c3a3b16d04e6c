/*
 * Starts a stored Animation on a view when run, for example after being posted. The view is held
 * weakly, so a pending run does not keep it alive. The run does nothing if the view was collected,
 * the animation is null or the view is GONE.
 */
package com.norvirex.haribon;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View targetView, Animation animation) {
        viewRef = new WeakReference<View>(targetView);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        // Invisible views still get the animation.
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
