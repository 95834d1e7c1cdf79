package com.syvovo.madcontacts.advancedrecyclerview;

import android.graphics.Bitmap;

/**
 * Declares operations without behaviour, so bounds checks and how positions shift after moves or
 * removals are left to each subclass.
 */
public abstract class ContactListModel {
    abstract public int getItemCount();

    abstract public ContactEntry getItem(int position);

    abstract public void addItem(int position, String name, String phone, Bitmap photo);

    abstract public void removeItem(int position);

    abstract public void moveItem(int fromPosition, int toPosition);

    abstract public void swapItems(int fromPosition, int toPosition);

    abstract public void toggleItem(int position);

    /**
     * Selection state is held per entry.
     */
    public abstract static class ContactEntry {
        abstract public int getId();

        abstract public String getName();

        abstract public String getPhone();

        abstract public Bitmap getPhoto();

        abstract public int getPosition();

        abstract public boolean isSelected();

        abstract public void setSelected(boolean selected);
    }
}
