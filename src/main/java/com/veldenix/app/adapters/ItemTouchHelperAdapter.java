package com.veldenix.app.adapters;

/**
 * Interface to notify an item adapter about items being moved or dismissed.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item is moved from one position to another.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item is dismissed.
     */
    void onItemDismiss(int position);

}
