/*
 * Turns ListRecyclerView into a grid. It reads android:numColumns into a GridLayoutManager, using
 * 2 when the attribute is absent and raising 0 or less to 1. It then removes the divider
 * decoration the parent constructor added at index 0.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

/** ListRecyclerView's taps in a grid of android:numColumns columns (2 by default), without dividers. */
public class GridRecyclerView extends ListRecyclerView {

	public GridRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.numColumns});
		setLayoutManager(new GridLayoutManager(context, Math.max(1, a.getInt(0, 2))));
		a.recycle();
		removeItemDecorationAt(0);
	}

	public int getNumColumns() {
		return ((GridLayoutManager) getLayoutManager()).getSpanCount();
	}
}
