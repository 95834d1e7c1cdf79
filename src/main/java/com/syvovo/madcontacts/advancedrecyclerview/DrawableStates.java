/*
 * Resets a drawable to an empty state set, which drops any pressed or selected look; a null
 * drawable is ignored.
 */
package com.syvovo.madcontacts.advancedrecyclerview;

import android.graphics.drawable.Drawable;

public class DrawableStates {

  private static final int[] emptyState = {};

  public static void clearState(Drawable drawable) {
    if (drawable != null) {
      drawable.setState(emptyState);
    }
  }
}
