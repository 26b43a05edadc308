package com.elrirex.radioinn.view.helper;

/**
 * A view holder told by SimpleItemTouchHelperCallback when it is picked up and let go.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * The holder is picked up; actionState is ItemTouchHelper's drag or swipe state.
     */
    void onItemSelected(int actionState);

    /**
     * The holder is let go and its move or swipe is over.
     */
    void onItemClear();
}
