/*
 * Adapter contract for a drag-to-reorder grid: move, hide or remove an item, and report the item
 * count.
 */
package ralrano.core.component.draggridview;

/**
 * 长按拖动排列的适配器接口
 */
public interface DragGridBaseAdapter {
    void reorderItems(int oldPosition, int newPosition);

    void setHideItem(int hidePosition);

    void removeItem(int position);

    int getItemsCount();
}
