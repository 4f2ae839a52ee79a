package com.meldetec.musikinstrumenindia;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;

/** Leaves 2dp between the cells of the photo grid: half of it on each side of every cell. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

	private final int half;

	public GridSpacingDecoration(Context context) {
		half = Math.round(context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
		outRect.set(half, half, half, half);
	}
}
