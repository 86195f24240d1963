// Stands in for the support library's LinearLayoutManager: scrolls and reads the RecyclerView's list.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.listView.setSelection(position);
        }
    }

    /**
     * The first row whose whole height is inside the list, or NO_POSITION.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            ListView listView = recyclerView.listView;

            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);

                if (child.getTop() >= 0 && child.getBottom() <= listView.getHeight()) {
                    return listView.getFirstVisiblePosition() + i;
                }
            }
        }

        return RecyclerView.NO_POSITION;
    }
}
