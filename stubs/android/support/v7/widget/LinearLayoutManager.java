// Stand-in for the support library's LinearLayoutManager: one row to a line, with the position
// queries and the scroll the app calls, worked on the RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first row wholly inside the visible part of the list, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        int top = recyclerView.getScrollY();
        for (RecyclerView.ViewHolder holder : recyclerView.holders) {
            View view = holder.itemView;
            if (view.getHeight() > 0 && view.getTop() >= top && view.getBottom() <= top + recyclerView.getHeight()) {
                return holder.getAdapterPosition();
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Scrolls the row at position to the top, at the next layout. */
    public void scrollToPosition(int position) {
        recyclerView.pendingScroll = position;
        recyclerView.requestLayout();
    }
}
