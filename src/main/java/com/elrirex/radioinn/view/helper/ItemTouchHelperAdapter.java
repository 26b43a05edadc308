package com.elrirex.radioinn.view.helper;

/**
 * An adapter whose items SimpleItemTouchHelperCallback moves and dismisses.
 */
public interface ItemTouchHelperAdapter {

    /**
     * An item dragged from fromPosition over toPosition.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * An item swiped away at position.
     */
    void onItemDismiss(int position);
}
