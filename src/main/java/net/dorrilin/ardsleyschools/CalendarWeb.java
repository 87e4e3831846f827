/*
 * Shows a web calendar, or a cafeteria menu when a category is passed, in a WebViewFragment hosted
 * in a FrameLayout built in code. The selected calendar id is saved per category and its URL is
 * read from the local Calendar table. A FileLauncher task then checks the address, and a PDF is
 * loaded through a Google Docs viewer URL. With no saved selection a placeholder fragment is
 * shown. Picking a calendar in WebViewSelector returns its id as the result code, which
 * onActivityResult stores and loads, deferring fragment creation to onResumeFragments when no
 * fragment exists yet.
 */
package net.dorrilin.ardsleyschools;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;

public class CalendarWeb extends PLActivity {

	/**
	 * The current file-type check; it is replaced on each checkPdf call and cancelled in
	 * onDestroy.
	 */
	private FileLauncher launcher;
	/**
	 * Null until a calendar has been selected, which is why the menu and back handling check it.
	 */
	private WebViewFragment mWebViewFragment;
	/**
	 * Empty means the calendar; any other value picks the menu strings and suffixes every
	 * per-category setting key.
	 */
	private String mCategory = "";
	private String mTitle = "";
	private String mUrl = "";
	/**
	 * Set when a selection arrives before any web fragment exists; onResumeFragments consumes it
	 * and commits the fragment there.
	 */
	private boolean needsInit = false;


	@Override
	protected String getAnalyticsViewTitle() {
		// An empty category means the calendar title; anything else is reported as cafeteria.
		return "".equals(mCategory) ? "Web View - Calendar" : "Web View - Cafeteria";
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final FrameLayout root = new FrameLayout(this);
		// The id lets the fragment transactions below add or replace content inside this root.
		root.setId(R.id.root);
		setContentView(root);

		this.mCategory = getIntent().hasExtra("calendarCategory") ? getIntent().getStringExtra("calendarCategory") : "";
		this.mTitle = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "";

		// Only warns; loading continues even without a network.
		if (!PLUtil.isNetworkOn()) {
			PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error).setMessage(R.string.network_required).setNeutralButton(R.string.ok, null).show();
		}

		// -1 means nothing has been selected for this category yet.
		int lastSelected = SettingsManager.getIntegerV(Setting.CalendarsWebSelectedV, mCategory, -1);
		if (lastSelected != -1) {
			mUrl = getUrl(lastSelected);
			initWebViewFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.root, mWebViewFragment).commit();
			// Runs after the fragment is created because the launcher callbacks call into
			// mWebViewFragment.
			checkPdf();
		}
		else {
			final Fragment prompt = Fragment.instantiate(this, NoWebCalendarSelectedFragment.class.getName());
			getSupportFragmentManager().beginTransaction().add(R.id.root, prompt).commit();
		}
	}

	private void initWebViewFragment() {
		Bundle args = new Bundle();
		args.putString("address", mUrl);
		args.putBoolean("refresh", true);
		mWebViewFragment = (WebViewFragment)Fragment.instantiate(this, WebViewFragment.class.getName(), args);
	}

	@Override
	protected void onDestroy() {
		// Cancels with interruption so the pending check does not outlive the activity.
		if (PLUtil.asyncTaskIsRunning(launcher)) {
			launcher.cancel(true);
		}
		super.onDestroy();
	}

	/*
	 * Handle menu creation and option selection.
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Keeps the menu in the inherited action_menu field.
		action_menu = menu;
		if (mWebViewFragment != null) {
			// The web fragment adds its own items before this activity's items.
			mWebViewFragment.onCreateOptionsMenu(menu, getMenuInflater());
		}

		// The change item appears only when the category has more than one web calendar.
		if (SettingsManager.getBooleanV(Setting.WebCalendarsMultipleV, mCategory, false)) {
			menu.add(0, R.id.ab_settings, 0, R.string.change).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (SettingsManager.getBooleanV(Setting.NativeCalendarsV, mCategory, false)) {
			menu.add(0, R.id.ab_switch_calendars, 0, "".equals(mCategory) ? R.string.switch_to_integrated_calendars : R.string.switch_to_integrated_menus).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment gets first chance at every item.
		if (mWebViewFragment != null && mWebViewFragment.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case R.id.ab_settings: {
			Intent intent = new Intent(this, WebViewSelector.class);
			intent.putExtra("type", "WEB");
			intent.putExtra("category", mCategory);
			intent.putExtra("title", getString("".equals(mCategory) ? R.string.Choose_Calendar : R.string.Choose_Menu));
			startActivityForResult(intent, 0);
			return true;
		}
		case R.id.ab_switch_calendars: {
			// Saves the native view as this category's default, and finish removes this screen so
			// back does not return to it.
			SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, mCategory, true);
			Intent intent = new Intent(this, Calendar.class);
			intent.putExtra("calendarCategory", mCategory);
			intent.putExtra("title", mTitle);
			startActivity(intent);
			finish();
			return true;
		}
		// Both ids open the cached copy of mUrl as a PDF in an external viewer, then fall through
		// to the break and the superclass call.
		case R.id.menu_open:
		case R.id.open_in: {
			try {
				File file = PLUtil.getCachedFile(mUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri;
				// Before Marshmallow a file Uri is used; from Marshmallow on, a FileProvider
				// content Uri with a read grant, whose authority must match the provider declared
				// for package name plus ".provider".
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					uri = Uri.fromFile(file);
				}
				else {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
				}
				intent.setDataAndType(uri, "application/pdf");
				startActivity(intent);
			}
			catch (Exception e) {
				PLLog.printStackTrace(e);
			}
		}
		break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 0 means cancelled; any other code is a calendar id, e.g. 7 loads the url of
		// row _id 7 and saves 7 as recent and selected.
		if (resultCode == 0) {
			return;
		}

		String url = getUrl(resultCode);
		this.mUrl = url;
		if (mWebViewFragment == null) {
			needsInit = true;
		}
		else {
			mWebViewFragment.loadWebsite(url);
			checkPdf();
		}

		// Saved per category so the next onCreate opens this calendar directly.
		SettingsManager.addRecentIntegerV(Setting.WebRecentV, mCategory, resultCode);
		SettingsManager.setIntegerV(Setting.CalendarsWebSelectedV, mCategory, resultCode);
	}


	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (needsInit) {
			needsInit = false;
			initWebViewFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.root, mWebViewFragment).commit();
			// Rebuilds the menu so the new fragment's items and the PDF actions appear.
			invalidateOptionsMenu();
			checkPdf();
		}
	}

	private void checkPdf() {
		// Stops a check for an earlier URL before starting one for the current URL.
		if (launcher != null && launcher.getStatus() == AsyncTask.Status.RUNNING) {
			launcher.cancel(false);
		}
		launcher = new FileLauncher(mUrl, this, new FileLauncher.FileLauncherCallback() {

			public boolean launchFile(final String address, File file, final Intent intent) {
				// The address was found to be a PDF, so the viewer URL is loaded while the
				// original address is also passed to the fragment.
				String viewerAddress = CustomLink.getGoogleDocViewerUrl(address);
				mWebViewFragment.setPdf(true);
				mWebViewFragment.loadWebsite(viewerAddress, address);
				return true;
			}

			// No handler for the file type means the URL is loaded as an ordinary page.
			public void noFileTypeHandlerFound() {
				mWebViewFragment.setPdf(false);
				mWebViewFragment.loadWebsite(mUrl);
			}

			// Treated like a PDF, routing mUrl through the viewer.
			public boolean noPotentialActivities() {
				return launchFile(mUrl, null, new Intent());
			}

			@Override
			public Boolean shouldDownloadFile() {
				// Returns false, so the launcher is told not to download the file.
				return false;
			}
		});
		PLUtil.executePooledAsyncTask(launcher);
	}

	public void onBackPressed() {
		// The fragment may consume back, for example to step back in web history.
		if (mWebViewFragment == null || !mWebViewFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onHomePressed() {
		// Home skips the fragment's back handling and leaves the screen directly.
		super.onBackPressed();
	}

	private String getUrl(int id) {
		// Returns an empty string when there is no cursor or no matching row; the cursor is closed
		// whenever one was returned.
		Cursor cursor = DatabaseUtil.executeSelectQuery("SELECT url FROM Calendar WHERE _id = " + id);
		String url = "";
		if (cursor != null && cursor.moveToFirst()) {
			url = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return url;
	}

	public static class NoWebCalendarSelectedFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The layout's root view must be a TextView for this cast.
			final TextView textView = (TextView)inflater.inflate(R.layout.textview_fullscreen, container, false);
			textView.setText(R.string.no_web_calendar_selected);
			return textView;
		}
	}
}
