package net.dorrilin.common.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.PLRecyclerViewAdapter;

/** A holder in a list with header rows: no divider is drawn under a header, nor under the row just above one. */
public abstract class PLHeaderItemRecyclerViewHolder<Row> extends PLRecyclerViewHolder {

	public PLHeaderItemRecyclerViewHolder(View itemView) {
		super(itemView);
	}

	protected abstract PLRecyclerViewAdapter<Row, ?> getAdapter();

	protected abstract boolean rowIsHeader(Row row);

	@Override
	public boolean shouldDecorate() {
		PLRecyclerViewAdapter<Row, ?> adapter = getAdapter();
		int position = getAdapterPosition();
		if(adapter == null || position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) return false;
		Row next = getNextItem(adapter);
		return !rowIsHeader(adapter.getRow(position)) && (next == null || !rowIsHeader(next));
	}
}
