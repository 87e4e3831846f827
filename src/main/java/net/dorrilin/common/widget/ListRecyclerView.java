/*
 * Makes RecyclerView act as a vertical list with row taps, dividers and an empty view. The
 * constructor installs a LinearLayoutManager and a divider decoration. It also adds an attach hook
 * that gives rows without a click listener the shared rowClickListener, which forwards the row's
 * adapter position to the listener from setOnItemSelectedListener. setAdapter moves emptyObserver
 * from the old adapter to the new one, so inserts, removals and full changes keep the empty view
 * in step with the item count.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.PLRecyclerViewAdapter;

/**
 * A vertical list: a tap on a row goes to the item-selected listener (unless the row has its own click listener, or its
 * PLRecyclerViewAdapter says the row is not enabled), a divider is drawn under each PLRecyclerViewHolder that asks for
 * one, and an optional empty view shows while the adapter has no rows.
 */
public class ListRecyclerView extends RecyclerView {

	private OnRecyclerViewItemSelectedListener listener;
	private View emptyView;

	private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
		@Override public void onChanged() { updateEmptyView(); }
		@Override public void onItemRangeInserted(int start, int count) { updateEmptyView(); }
		@Override public void onItemRangeRemoved(int start, int count) { updateEmptyView(); }
	};

	private final OnClickListener rowClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			ViewHolder holder = findContainingViewHolder(view);
			int position = holder == null ? NO_POSITION : holder.getAdapterPosition();
			// A tap is dropped when no listener is set or the row has no adapter position, for
			// example while it is being removed. The isRowEnabled check applies only when the
			// adapter is a PLRecyclerViewAdapter.
			if(listener == null || position == NO_POSITION) return;
			if(getAdapter() instanceof PLRecyclerViewAdapter && !((PLRecyclerViewAdapter<?, ?>) getAdapter()).isRowEnabled(position)) return;
			listener.onItemSelected(ListRecyclerView.this, holder, position, holder.getItemId());
		}
	};

	public ListRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutManager(new LinearLayoutManager(context));
		addItemDecoration(new ItemDecoration() {
			private final Paint paint = new Paint();
			{ paint.setColor(0x1F000000); }

			@Override
			public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull State state) {
				for(int i = 0; i < parent.getChildCount(); i++) {
					View child = parent.getChildAt(i);
					ViewHolder holder = parent.getChildViewHolder(child);
					// Draws a one-pixel translucent strip along the bottom edge of each asking
					// child. It is drawn in onDrawOver, so it lies on top of the row content.
					if(holder instanceof PLRecyclerViewHolder && ((PLRecyclerViewHolder) holder).shouldDecorate())
						canvas.drawRect(child.getLeft(), child.getBottom() - 1, child.getRight(), child.getBottom(), paint);
				}
			}
		});
		addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(@NonNull View view) {
				// A row that set its own click listener keeps it and never reaches the
				// item-selected listener. A recycled row already holds rowClickListener, so it is
				// left as is.
				if(!view.hasOnClickListeners()) view.setOnClickListener(rowClickListener);
			}

			@Override
			public void onChildViewDetachedFromWindow(@NonNull View view) { }
		});
	}

	public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// Unregistering first stops a replaced adapter from still driving the empty view. The
		// final updateEmptyView covers a null or already-empty adapter, because registering an
		// observer fires no callback.
		if(getAdapter() != null) getAdapter().unregisterAdapterDataObserver(emptyObserver);
		super.setAdapter(adapter);
		if(adapter != null) adapter.registerAdapterDataObserver(emptyObserver);
		updateEmptyView();
	}

	/** The view to show instead while the adapter is set and empty; null for none. */
	public void setEmptyView(View view) {
		// A replaced empty view is hidden so it does not stay on screen. Passing the same view
		// again leaves its visibility to updateEmptyView.
		if(emptyView != null && emptyView != view) emptyView.setVisibility(GONE);
		emptyView = view;
		updateEmptyView();
	}

	private void updateEmptyView() {
		if(emptyView != null)
			emptyView.setVisibility(getAdapter() != null && getAdapter().getItemCount() == 0 ? VISIBLE : GONE);
	}

	public int findFirstVisibleItemPosition() {
		return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
	}

	public int findLastVisibleItemPosition() {
		return ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
	}

	public void scrollToPositionWithOffset(int position, int offset) {
		((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, offset);
	}
}
