/*
 * Runnable that starts an animation on a view when run, and does nothing if the view has been
 * collected, no animation was given, or the view is GONE at that moment.
 */
package com.ixbeto.faresabadquranmp3full;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    /**
     * Held weakly so this runnable does not keep the view alive; once get() returns null, run()
     * simply returns.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = this.viewRef.get();
        if ((view == null) || (animation == null)) {
            return;
        }
        // Only GONE views are skipped; an INVISIBLE view still gets the animation started.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        view.startAnimation(animation);
    }
}
