/*
 * Turns organizations into rows via Organization.getSortedOrgListFromOrgs. Each Organization
 * element becomes an ORGANIZATION row, and any other element becomes a HEADER row whose data is a
 * String. PLRecyclerViewAdapter reports the RowType ordinal as the view type, which picks a header
 * or one-line layout, and every row binds into a single TextView. The filter matches names against
 * the text and regroups the matches through toRows. Empty text resets the list.
 */
package net.dorrilin.common;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

/** The organizations sorted under a header for each kind; its filter keeps those whose name holds the text. */
public class OrganizationRecyclerViewAdapter extends FilterableRecyclerViewAdapter<RecyclerViewRow<OrganizationRecyclerViewAdapter.RowType>, PLRecyclerViewHolder>
	implements Filterable {

	public enum RowType { HEADER, ORGANIZATION }

	/** Null stands for none. */
	public OrganizationRecyclerViewAdapter(List<Organization> organizations) {
		rows = toRows(organizations);
	}

	private static List<RecyclerViewRow<RowType>> toRows(List<Organization> organizations) {
		List<RecyclerViewRow<RowType>> rows = new ArrayList<>();
		for(Object o : Organization.getSortedOrgListFromOrgs(organizations))
			rows.add(RecyclerViewRow.wrap(o instanceof Organization ? RowType.ORGANIZATION : RowType.HEADER, o));
		return rows;
	}

	@Override
	public boolean isHeaderRow(RecyclerViewRow<RowType> row) {
		return row.type == RowType.HEADER;
	}

	@Override
	public PLRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The view type compared here is the row's RowType ordinal, as
		// PLRecyclerViewAdapter.getItemViewType returns it.
		return new PLRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(
			viewType == RowType.HEADER.ordinal() ? R.layout.new_list_header_light : R.layout.new_list_row_oneline, parent, false));
	}

	@Override
	public void onBindViewHolder(PLRecyclerViewHolder holder, int position) {
		// Header data is cast to String, so the sorted list must hold only organizations and
		// strings.
		Object data = getRow(position).data;
		((TextView) holder.itemView).setText(data instanceof Organization ? ((Organization) data).getName() : (String) data);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<Organization> found = new ArrayList<>();
				// Matching ignores case and surrounding spaces. For example, "  North " becomes
				// "north", which matches "North High" and "Northside".
				String text = String.valueOf(constraint).trim().toLowerCase(Locale.getDefault());
				// Header rows are skipped; only organization rows whose lowercased name contains
				// the text are kept.
				for(RecyclerViewRow<RowType> row : rows)
					if(row.type == RowType.ORGANIZATION && ((Organization) row.data).getName().toLowerCase(Locale.getDefault()).contains(text))
						found.add((Organization) row.data);
				FilterResults results = new FilterResults();
				// The matches go through toRows again, so they reappear grouped under their
				// headers.
				results.values = toRows(found);
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// A null or empty constraint restores the full list rather than applying the
				// computed results.
				if(constraint == null || constraint.length() == 0) resetFilter();
				else setFilterResults(constraint.toString(), (List<RecyclerViewRow<RowType>>) results.values);
			}
		};
	}
}
