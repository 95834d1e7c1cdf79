package com.syvovo.madcontacts;

import android.view.animation.AnimationUtils;

/**
 * Shakes the anchor view once the hint bubble text has slid into place.
 */
class BubbleShakeRunnable implements Runnable {

    private final BubbleMoveRunnable temp;

    BubbleShakeRunnable(BubbleMoveRunnable temp) {
        this.temp = temp;
    }

    @Override
    public void run() {
        // This runs after the slide finishes and draws attention to the anchor.
        temp.anchorView.startAnimation(AnimationUtils.loadAnimation(temp.activity, R.anim.shake));
    }
}
