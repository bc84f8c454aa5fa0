package ralrano.core.component.draggridview;

/**
 * What a {@link DragGridView} asks of its adapter while the user drags an item.
 */
public interface DragGridBaseAdapter {

    /** Moves the item at oldPosition to newPosition, shifting the items in between by one. */
    void reorderItems(int oldPosition, int newPosition);

    /** Hides the item at hidePosition (the gap the dragged item will drop into); -1 hides none. */
    void setHideItem(int hidePosition);

    /** Removes the item at removePosition. */
    void removeItem(int removePosition);

    /** Number of items, the non-draggable ones at the end included. */
    int getItemsCount();
}
