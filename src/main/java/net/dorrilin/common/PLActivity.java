package net.dorrilin.common;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;

/**
 * The base of the screens: the framework's action bar, its title from the "title" extra, Up to go
 * back, the screen's view for analytics, background tasks cancelled with the screen, and file
 * downloads into the cache.
 */
public class PLActivity extends FragmentActivity implements Organization.OrganizationsLoadedCallback {

	protected Menu action_menu;
	private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		if(title != null) setTitle(title);
		ActionBar bar = getActionBar();
		if(bar != null && !isTaskRoot()) bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PLUtil.analyticsSendView(getAnalyticsViewTitle());
	}

	@Override
	protected void onDestroy() {
		for(AsyncTask<?, ?, ?> task : tasks) task.cancel(true);
		super.onDestroy();
	}

	protected String getAnalyticsViewTitle() {
		return String.valueOf(getTitle());
	}

	/** Keeps a task to cancel when the screen goes. */
	protected <T extends AsyncTask<?, ?, ?>> T addTask(T task) {
		tasks.add(task);
		return task;
	}

	protected void removeTask(AsyncTask<?, ?, ?> task) {
		tasks.remove(task);
	}

	@Override
	public void organizationsLoaded(List<Organization> organizations) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		action_menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			onHomePressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Up in the action bar; it goes back unless the screen says otherwise. */
	public void onHomePressed() {
		onBackPressed();
	}

	/** Shows or hides the screen's progress in the action bar. */
	public void showLoading(boolean show) {
		setProgressBarIndeterminateVisibility(show);
	}

	/** Shows the fragment, given its arguments, as the whole screen; a screen made again keeps the fragment it had. */
	@SuppressWarnings("unchecked")
	protected <F extends Fragment> F setContentFragment(F fragment, Bundle arguments) {
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.root);
		setContentView(frame);
		Fragment kept = getSupportFragmentManager().findFragmentById(R.id.root);
		if(kept != null) return (F) kept;
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().add(R.id.root, fragment).commit();
		return fragment;
	}

	public void showError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public AsyncTask<Void, Void, Boolean> downloadUrl(String url, boolean showProgress) {
		return downloadUrl(url, showProgress, true, true);
	}

	/** Downloads the URL to PLUtil.getCachedFile(url), then calls onDownloadUrlComplete; the task runs now only if execute is set. */
	public AsyncTask<Void, Void, Boolean> downloadUrl(final String url, final boolean showProgress, final boolean cancelable, boolean execute) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				if(showProgress)
					progress = ProgressDialog.show(PLActivity.this, "", getString(R.string.loading), true, cancelable,
						new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) { cancel(true); }
						});
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				ApiDownloadRequest request = new ApiDownloadRequest(PLUtil.HttpMethod.GET, url,
					Collections.<String, Object>emptyMap(), new VolleyListener<File>());
				NetworkUtil.getInstance().add(request);
				File file = request.getOrNull();
				return file != null && file.renameTo(PLUtil.getCachedFile(url));
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if(progress != null) progress.dismiss();
				onDownloadUrlComplete(url, success);
			}

			@Override
			protected void onCancelled() {
				if(progress != null) progress.dismiss();
				onDownloadUrlCancelled(url);
			}
		};
		addTask(task);
		if(execute) task.execute();
		return task;
	}

	public void onDownloadUrlComplete(String url, boolean success) {
	}

	public void onDownloadUrlCancelled(String url) {
	}
}
