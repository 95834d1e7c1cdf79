package com.syvovo.madcontacts.advancedrecyclerview;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridAutoFitLayoutManager extends GridLayoutManager {
    private int columnWidth;
    private boolean sizeDirty = true;

    public GridAutoFitLayoutManager(final Context context, final int columnWidth) {
        // Starts at one column; the real count is derived in onLayoutChildren once sizes are known.
        super(context, 1);
        this.setColumnWidth(resolveColumnWidth(context, columnWidth));
    }

    // Falls back to 48dp when no positive width is given
    private int resolveColumnWidth(final Context context, final int columnWidth) {
        if (columnWidth > 0) {
            return columnWidth;
        }
        // The cast truncates the pixel result.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        // Recompute the span count from the available space once the column width changed
        if (this.sizeDirty && this.columnWidth > 0 && width > 0 && height > 0) {
            int totalSpace;
            if (this.getOrientation() == VERTICAL) {
                totalSpace = width - this.getPaddingRight() - this.getPaddingLeft();
            }
            else {
                totalSpace = height - this.getPaddingTop() - this.getPaddingBottom();
            }
            // Floors and never drops below 1: 1000 over 300 gives 3, 200 over 300 still 1.
            this.setSpanCount(Math.max(1, totalSpace / this.columnWidth));
            // Cleared only after a pass with positive sizes, so zero-size passes retry later.
            this.sizeDirty = false;
        }
        super.onLayoutChildren(recycler, state);
    }

    public void setColumnWidth(final int newColumnWidth) {
        if (newColumnWidth > 0 && newColumnWidth != this.columnWidth) {
            this.columnWidth = newColumnWidth;
            this.sizeDirty = true;
        }
    }
}
