/*
 * Checks that a long press followed by a drag reorders grid items, and that dropping outside the
 * grid removes one. A list-backed adapter implements the drag interface so the test can read the
 * resulting order and hidden position straight from it. Gestures are built from raw MotionEvents,
 * with the looper clock advanced past the long-press timeout before any move is sent, since
 * dragging only starts after a long press.
 */
package ralrano.core.component.draggridview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DragGridViewTest {

    /**
     * Keeps the items in a mutable list and records the hidden position, so the grid's reorder,
     * hide and remove calls can be read back directly.
     */
    private static class LetterAdapter extends BaseAdapter implements DragGridBaseAdapter {
        final List<String> items = new ArrayList<String>(Arrays.asList("A", "B", "C", "D"));
        /**
         * -1 means no cell is hidden; after a drop the test expects it back at -1.
         */
        int hidden = -1;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = new TextView(parent.getContext());
            tv.setText(items.get(position));
            // Fixed 80 by 80 cells make the cell centers predictable.
            tv.setLayoutParams(new AbsListView.LayoutParams(80, 80));
            // The hidden cell is INVISIBLE rather than GONE, so it keeps its slot while the
            // dragged copy moves.
            tv.setVisibility(position == hidden ? View.INVISIBLE : View.VISIBLE);
            return tv;
        }

        @Override
        public void reorderItems(int oldPosition, int newPosition) {
            // Remove, then insert at the new index: reorder(0, 2) on [A, B, C, D] gives [B, C, D]
            // and then [B, C, A, D]; two steps 0 to 1 and 1 to 2 end the same way.
            items.add(newPosition, items.remove(oldPosition));
        }

        @Override
        public void setHideItem(int hidePosition) {
            hidden = hidePosition;
            notifyDataSetChanged();
        }

        @Override
        public void removeItem(int removePosition) {
            items.remove(removePosition);
            notifyDataSetChanged();
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }
    }

    private DragGridView grid;
    private LetterAdapter adapter;

    private void setUpGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new DragGridView(activity);
        // Four columns put all four items in one row.
        grid.setNumColumns(4);
        adapter = new LetterAdapter();
        grid.setAdapter(adapter);
        activity.setContentView(grid);
        ShadowLooper.idleMainLooper();
    }

    private float centerX(int position) {
        // Children are indexed from the first visible position, not from adapter position 0.
        View child = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return child.getLeft() + child.getWidth() / 2f;
    }

    private float centerY(int position) {
        View child = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return child.getTop() + child.getHeight() / 2f;
    }

    private void longPressDrag(float fromX, float fromY, float toX, float toY) {
        // Every event of one gesture shares down time t, as MotionEvent expects.
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Advancing past the long-press timeout plus 50 ms lets the pending long-press callback
        // run so dragging has begun before the first move.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        for (int i = 1; i <= 10; i++) {
            // Ten evenly spaced steps, so the pointer passes over each cell between start and end.
            float x = fromX + (toX - fromX) * i / 10;
            float y = fromY + (toY - fromY) * i / 10;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + i * 50, MotionEvent.ACTION_MOVE, x, y, 0));
            ShadowLooper.idleMainLooper();
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, toX, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressAndDragMovesTheItemAndDropOutsideRemovesIt() {
        setUpGrid();
        assertEquals(DragGridView.DisableItems.None, grid.getDisableItems());
        // Drags A from column 0 to column 2 within the same row.
        longPressDrag(centerX(0), centerY(0), centerX(2), centerY(0));
        assertEquals("[B, C, A, D]", adapter.items.toString());
        assertEquals(-1, adapter.hidden);

        // Drags D to 100 px below the grid's bottom edge, outside the grid, which must remove it.
        longPressDrag(centerX(3), centerY(3), centerX(3), grid.getHeight() + 100);
        assertEquals("[B, C, A]", adapter.items.toString());
    }
}
