/*
 * Runs once the hint text is in its start position: slides the text beside the anchor over 500 ms,
 * then hands itself to BubbleShakeRunnable, which shakes the anchor.
 */
package com.syvovo.madcontacts;

import android.view.View;
import android.widget.TextView;

/**
 * Slides the hint bubble text next to the anchor view, then shakes the anchor.
 */
class BubbleMoveRunnable implements Runnable {

    final MoreContacts activity;
    final TextView messageText;
    final int[] location;
    final float density;
    final View anchorView;

    BubbleMoveRunnable(MoreContacts activity, TextView messageText, int[] location,
                       float density, View anchorView) {
        this.activity = activity;
        this.messageText = messageText;
        this.location = location;
        this.density = density;
        this.anchorView = anchorView;
    }

    @Override
    public void run() {
        // E.g. anchor X 600 px, text 300 px wide, density 2: 600 - (300 - 20) = 320 px.
        messageText.animate().translationX(location[0] - (messageText.getMeasuredWidth()
                - 10 * density)).setDuration(500).withEndAction(new BubbleShakeRunnable(this));
    }
}
