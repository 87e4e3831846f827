package net.dorrilin.common;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * An adapter that shows either all its rows or the results of a filter run elsewhere. Header rows are not tappable.
 */
public abstract class FilterableRecyclerViewAdapter<Row, VH extends RecyclerView.ViewHolder> extends PLRecyclerViewAdapter<Row, VH> {

	private List<Row> filtered;
	private boolean filtering;

	public abstract boolean isHeaderRow(Row row);

	/** Hook called whenever the results or the filtering state change. */
	protected void onFilterUpdated() {
	}

	/** Replaces all the rows; a filter's results stay shown until the filter is reset. */
	public void setRows(List<Row> rows) {
		this.rows = rows;
		notifyDataSetChanged();
	}

	@Override
	public Row getRow(int position) {
		return filtered != null ? filtered.get(position) : super.getRow(position);
	}

	@Override
	public int getItemCount() {
		return filtered != null ? filtered.size() : super.getItemCount();
	}

	@Override
	public boolean isRowEnabled(int position) {
		return !isHeaderRow(getRow(position));
	}

	public void resetFilter() {
		filtered = null;
		filtering = false;
		notifyDataSetChanged();
	}

	/** The final results for the constraint. */
	public void setFilterResults(String constraint, List<Row> results) {
		setFilterResults(constraint, results, false);
	}

	/** Results for the constraint; stillFiltering says more are to come. */
	public void setFilterResults(String constraint, List<Row> results, boolean stillFiltering) {
		filtered = results;
		filtering = stillFiltering;
		notifyDataSetChanged();
		onFilterUpdated();
	}

	public void setCurrentlyFiltering(boolean filtering) {
		this.filtering = filtering;
	}

	public boolean isCurrentlyFiltering() {
		return filtering;
	}
}
