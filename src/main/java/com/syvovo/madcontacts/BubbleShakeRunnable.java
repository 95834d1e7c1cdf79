package com.syvovo.madcontacts;

import android.view.animation.AnimationUtils;

/**
 * Shakes the anchor view once the hint bubble text has slid into place.
 */
class BubbleShakeRunnable implements Runnable {

    private final BubbleMoveRunnable moveRunnable;

    BubbleShakeRunnable(BubbleMoveRunnable moveRunnable) {
        this.moveRunnable = moveRunnable;
    }

    @Override
    public void run() {
        // This runs after the slide finishes and draws attention to the anchor.
        moveRunnable.anchorView.startAnimation(AnimationUtils.loadAnimation(moveRunnable.activity, R.anim.shake));
    }
}
