/*
 * A ScrollView whose measured height is capped at the screen height minus 20dp and which forwards
 * each scroll change to one registered listener.
 */
package com.syvovo.madcontacts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

public class ContactScrollView extends ScrollView {
	private OnScrollViewListener scrollListener;
	private DisplayMetrics displayMetrics;
	
	public ContactScrollView(Context context, AttributeSet as) {
		super(context, as);

		displayMetrics = context.getResources().getDisplayMetrics();
	}
	
	public ContactScrollView(Context context) {
		super(context);
		
		displayMetrics = context.getResources().getDisplayMetrics();
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    	int width = getMeasuredWidth();
    	int height = getMeasuredHeight();
    	// For a 1920-pixel-high screen at density 3 the cap is 1920 − 60 = 1860 pixels; the
    	// measured width is kept.
    	int maxHeight = Math.round(displayMetrics.heightPixels - 20 * displayMetrics.density); 
    	
    	if(height > maxHeight)
    		height = maxHeight;
    	
        setMeasuredDimension(width, height);
    }
	
    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        // The listener is called before the base class and is used without a check, so one must be
        // set before the first scroll.
        scrollListener.onScrollChanged2(this, l, t, oldl, oldt);

    	super.onScrollChanged(l, t, oldl, oldt);
    }
    
    // Listener notified whenever the scroll position changes
    public interface OnScrollViewListener {
        public void onScrollChanged2(ContactScrollView v, int l, int t, int oldl, int oldt);
    }

    public void setOnScrollViewListener(final OnScrollViewListener listener) {
        this.scrollListener = listener;
    }
}
