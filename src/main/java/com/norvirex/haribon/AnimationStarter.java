package com.norvirex.haribon;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Holds the view weakly so a pending post does not keep it alive. A collected view is simply
 * skipped.
 */
final class AnimationStarter implements Runnable {
    private final WeakReference viewRef;
    private final Animation animation;

    public AnimationStarter(View targetView, Animation animation) {
        viewRef = new WeakReference(targetView);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = (View) viewRef.get();
        Animation anim = this.animation;
        // Invisible views still get the animation.
        if (view != null && anim != null && view.getVisibility() != View.GONE) {
            view.startAnimation(anim);
        }
    }
}
