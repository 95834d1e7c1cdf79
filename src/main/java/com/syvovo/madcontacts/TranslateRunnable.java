/*
 * Slides textView over 500 ms to positions[0] minus its measured width plus 10 dp, which places it
 * beside the target, then runs ShakeRunnable to shake the target.
 */
package com.syvovo.madcontacts;

import android.view.View;
import android.widget.TextView;

class TranslateRunnable implements Runnable {

    final TextView textView;
    /**
     * Screen coordinates of the target; only x is used.
     */
    final int[] positions;
    final float density;
    final View target;
    final PrefContacts activity;

    TranslateRunnable(PrefContacts activity, TextView textView, int[] positions, float density, View target){
        this.activity = activity;
        this.textView = textView;
        this.positions = positions;
        this.density = density;
        this.target = target;
    }

    @Override
    public void run() {
        textView.animate().translationX(positions[0] - (textView.getMeasuredWidth() - 10 * density)).setDuration(500).withEndAction(new ShakeRunnable(this));
    }
}
