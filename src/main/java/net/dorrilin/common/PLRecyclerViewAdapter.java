package net.dorrilin.common;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorrilin.common.util.RecyclerViewRow;

/**
 * An adapter over a list of rows. clear and addAll refresh the list; the single-row changes leave the notification to
 * the caller, who knows what changed.
 */
public abstract class PLRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	protected List<T> rows;

	public PLRecyclerViewAdapter() {
		this(new ArrayList<T>());
	}

	/** Keeps the given list, which must be mutable, as its rows. */
	public PLRecyclerViewAdapter(List<T> rows) {
		this.rows = rows;
	}

	public T getRow(int position) {
		return rows.get(position);
	}

	public List<T> getRows() {
		return rows;
	}

	@Override
	public int getItemCount() {
		return rows.size();
	}

	/** The ordinal of the row's type for a RecyclerViewRow, else 0. */
	@Override
	public int getItemViewType(int position) {
		T row = getRow(position);
		return row instanceof RecyclerViewRow ? ((RecyclerViewRow<?>) row).type.ordinal() : 0;
	}

	/** Whether a tap on the row is passed to the list's item-selected listener. */
	public boolean isRowEnabled(int position) {
		return true;
	}

	public void add(T row) {
		rows.add(row);
	}

	protected void add(int index, T row) {
		rows.add(index, row);
	}

	public void addAll(List<T> more) {
		rows.addAll(more);
		notifyDataSetChanged();
	}

	public boolean remove(T row) {
		return rows.remove(row);
	}

	public boolean removeAll(Collection<T> remove) {
		return rows.removeAll(remove);
	}

	public void removeRowAtIndex(int index) {
		rows.remove(index);
	}

	public void clear() {
		rows.clear();
		notifyDataSetChanged();
	}
}
