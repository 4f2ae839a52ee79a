// Stand-in for the support library's RecyclerView: a vertically scrolling view group that creates
// a holder for every item of its adapter, binds it, and lays the rows out as a list or a grid (the
// layout manager's span count) with the offsets of its item decorations. Taps, long presses and
// context menus reach the rows' own views.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private final List<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
    private final Rows rows;
    private Adapter adapter;
    private LayoutManager layoutManager;
    int pendingScroll = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new Rows(context);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Every row is made at once, so a fixed size changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
        rows.requestLayout();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        rows.requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        rows.removeAllViews();
        this.adapter = adapter;
        // A null adapter fails here with a NullPointerException, unlike the support library, which
        // accepts null to detach the adapter.
        adapter.recyclerView = this;
        update();
    }

    /** Creates the holders still missing, drops the surplus ones, and binds every row. */
    @SuppressWarnings("unchecked")
    void update() {
        // Unlike the support library, which creates holders only for rows near the screen and
        // recycles them, this stub keeps one holder per item and rebinds them all on every change.
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            holder.position = NO_POSITION;
            rows.removeView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // viewType is always 0 here, since this stub has no getItemViewType.
                ViewHolder holder = adapter.onCreateViewHolder(this, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            holders.get(i).position = i;
            adapter.onBindViewHolder(holders.get(i), i);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScroll != NO_POSITION && pendingScroll < holders.size()) {
            scrollTo(0, holders.get(pendingScroll).itemView.getTop());
        }
        pendingScroll = NO_POSITION;
    }

    private Rect insets(int position) {
        Rect sum = new Rect();
        Rect offsets = new Rect();
        for (ItemDecoration decoration : decorations) {
            offsets.setEmpty();
            decoration.getItemOffsets(offsets, position, this);
            sum.left += offsets.left;
            sum.top += offsets.top;
            sum.right += offsets.right;
            sum.bottom += offsets.bottom;
        }
        return sum;
    }

    /** The rows, spanCount to a line. */
    private final class Rows extends ViewGroup {

        Rows(Context context) {
            super(context);
        }

        private int spans() {
            return layoutManager == null ? 1 : layoutManager.spanCount;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int cell = MeasureSpec.makeMeasureSpec(width / spans(), MeasureSpec.EXACTLY);
            int open = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int height = 0;
            int rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Rect insets = insets(i);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                child.measure(getChildMeasureSpec(cell, insets.left + insets.right, params.width),
                        getChildMeasureSpec(open, insets.top + insets.bottom, params.height));
                rowHeight = Math.max(rowHeight, insets.top + child.getMeasuredHeight() + insets.bottom);
                if (i % spans() == spans() - 1 || i == getChildCount() - 1) {
                    height += rowHeight;
                    rowHeight = 0;
                }
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int cell = getWidth() / spans();
            int top = 0;
            int rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Rect insets = insets(i);
                int left = (i % spans()) * cell + insets.left;
                child.layout(left, top + insets.top, left + child.getMeasuredWidth(),
                        top + insets.top + child.getMeasuredHeight());
                rowHeight = Math.max(rowHeight, insets.top + child.getMeasuredHeight() + insets.bottom);
                if (i % spans() == spans() - 1) {
                    top += rowHeight;
                    rowHeight = 0;
                }
            }
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.update();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The bound position, or NO_POSITION. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;
        int spanCount = 1;
    }

    public abstract static class ItemDecoration {

        /** The space to leave around the item at itemPosition; none by default. */
        public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
            outRect.setEmpty();
        }
    }
}
