/*
 * Receives a tapped list row's holder, adapter position and item id.
 */
package net.dorrilin.common.widget;

import androidx.recyclerview.widget.RecyclerView;

public interface OnRecyclerViewItemSelectedListener {
	void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id);
}
