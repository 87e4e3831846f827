package net.dorrilin.common.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.PLRecyclerViewAdapter;

public class PLRecyclerViewHolder extends RecyclerView.ViewHolder {

	public PLRecyclerViewHolder(View itemView) {
		super(itemView);
	}

	/** Whether ListRecyclerView draws its divider along the bottom of this row. */
	public boolean shouldDecorate() {
		return true;
	}

	/** The adapter's row after this holder's row, or null when there is none. */
	public <T> T getNextItem(PLRecyclerViewAdapter<T, ?> adapter) {
		int next = getAdapterPosition() + 1;
		return next > 0 && next < adapter.getItemCount() ? adapter.getRow(next) : null;
	}
}
