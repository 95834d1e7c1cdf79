/*
 * Defines an abstract, position-indexed list of contact entries, each with an id, key, label,
 * photo, quick-action code and a selection flag. Subclasses provide the storage, and callers read
 * entries by position and rearrange them by moving, swapping, clearing, replacing or resizing.
 */
package com.syvovo.madcontacts.advancedrecyclerview;

import android.graphics.Bitmap;

public abstract class ContactListModel {
    abstract public int getItemCount();

    abstract public ContactEntry getItem(int position);

    abstract public void replaceItem(int position, String key, String label, Bitmap photo);

    abstract public void resize(int newSize);

    abstract public void moveItem(int fromPosition, int toPosition);

    abstract public void swapItems(int fromPosition, int toPosition);

    abstract public void clearItem(int position);

    public abstract static class ContactEntry {
        abstract public int getId();

        abstract public String getKey();

        abstract public String getLabel();

        abstract public Bitmap getPhoto();

        abstract public int getQuickAction();

        abstract public boolean isSelected();

        /**
         * Selection is the only entry state that has a setter here.
         */
        abstract public void setSelected(boolean selected);
    }
}
