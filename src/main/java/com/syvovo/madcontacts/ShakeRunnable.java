/*
 * Plays the shake animation on the TranslateRunnable's target, loading it through that runnable's
 * activity; TranslateRunnable runs this once its slide ends.
 */
package com.syvovo.madcontacts;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class ShakeRunnable implements Runnable{

    final TranslateRunnable translateRunnable;

    ShakeRunnable(TranslateRunnable translateRunnable){
        this.translateRunnable = translateRunnable;
    }

    @Override
    public void run() {
        Animation shake = AnimationUtils.loadAnimation(translateRunnable.activity, R.anim.shake);
        translateRunnable.target.startAnimation(shake);
    }

}
