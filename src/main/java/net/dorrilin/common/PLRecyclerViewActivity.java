package net.dorrilin.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

/**
 * A screen that is one list. Its layout holds the list (android:id/list) and may hold the text shown while the list is
 * empty (android:id/empty), a spinner shown while the first rows load (loading) and a bar shown while more load
 * (loading_more). The screen starts loading; a tap on a row comes to onItemSelected.
 */
public abstract class PLRecyclerViewActivity extends PLActivity implements OnRecyclerViewItemSelectedListener {

	protected ListRecyclerView listView;
	private TextView emptyView;
	private View loadingView;
	private View loadingMoreView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.pl_recycler_view);
	}

	protected void onCreate(Bundle savedInstanceState, int layoutResId) {
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		listView = findViewById(android.R.id.list);
		emptyView = findViewById(android.R.id.empty);
		loadingView = findViewById(R.id.loading);
		loadingMoreView = findViewById(R.id.loading_more);
		listView.setOnItemSelectedListener(this);
		showLoading(true);
	}

	public void setAdapter(RecyclerView.Adapter<?> adapter) {
		listView.setAdapter(adapter);
	}

	public RecyclerView.Adapter<?> getAdapter() {
		return listView.getAdapter();
	}

	/** The title when the screen was started without one: the home screen button's key, capitalised. */
	public void setTitleFromButton(String buttonKey) {
		if(getIntent().getStringExtra("title") == null)
			setTitle(buttonKey.charAt(0) + buttonKey.substring(1).toLowerCase(Locale.ROOT));
	}

	/** May be called from any thread. */
	public void setEmptyText(final CharSequence text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(emptyView != null) emptyView.setText(text);
			}
		});
	}

	public void setEmptyText(int resId) {
		setEmptyText(getText(resId));
	}

	public void showLoading(boolean show) {
		showLoading(show, false);
	}

	/**
	 * While loading, the empty text is hidden and either the spinner shows or, when the list already has content, the
	 * bar at the bottom. Ending the load refreshes the list, so rows added to the adapter meanwhile show.
	 */
	public void showLoading(boolean show, boolean hasContent) {
		if(loadingView != null) loadingView.setVisibility(show && !hasContent ? View.VISIBLE : View.GONE);
		if(loadingMoreView != null) loadingMoreView.setVisibility(show && hasContent ? View.VISIBLE : View.GONE);
		listView.setEmptyView(show ? null : emptyView);
		if(!show && getAdapter() != null) getAdapter().notifyDataSetChanged();
	}

	/** Loads the directory, then hands it to directoryLoaded; a failure is shown. */
	protected void loadDirectory(int directoryID) {
		Api.DirectoryGet(directoryID, new net.dorrilin.common.util.VolleyListener<org.json.JSONObject>(this) {
			@Override
			public void onResponse(org.json.JSONObject response) {
				directoryLoaded(new net.dorrilin.common.model.Directory(response));
			}

			@Override
			public void onErrorResponse(com.android.volley.VolleyError error) {
				super.onErrorResponse(error);
				showLoading(false);
			}
		});
	}

	protected void directoryLoaded(net.dorrilin.common.model.Directory directory) {
	}
}
