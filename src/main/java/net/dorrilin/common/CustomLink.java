package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Screen that shows one URL in an embedded WebViewFragment and, through FileLauncher, hands file
 * types such as PDF to a native app or the Google Docs viewer.
 */
public class CustomLink extends PLActivity {

	private FileLauncher launcher;
	protected WebViewFragment mWebViewFragment;

	@Override
	public void onPause() {
		if (mWebViewFragment != null) {
			mWebViewFragment.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		if (mWebViewFragment != null) {
			mWebViewFragment.unpause();
		}

		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Assumes onCreate has already set the fragment; the activity only goes back itself once
		// the WebView has no history step of its own to take.
		if (!this.mWebViewFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show web view
        Bundle fragmentArguments = new Bundle();
        String url = getIntent().getStringExtra("url");
        // The fragment reads "address" in its own onCreate and loads it when its view is created,
        // so the URL must be in the arguments before the fragment is added.
        fragmentArguments.putString("address", url);
        fragmentArguments.putBoolean("refresh", true);

        mWebViewFragment = (WebViewFragment) Fragment.instantiate(
                this,
                WebViewFragment.class.getName(),
                fragmentArguments);

        FrameLayout frame = new FrameLayout(this);
        // The fragment transaction below targets R.id.root, so the id must be set before the frame
        // becomes the content view.
        frame.setId(R.id.root);
        setContentView(frame);

        // A recreated activity gets its fragment back from the fragment manager; only a new one is
        // added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root, mWebViewFragment)
                    .commit();
        } else {
            mWebViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.root);
        }

        // The error is shown while the fragment still loads; no network check gates the load
        // itself.
        if (!PLUtil.isNetworkOn()) {
            showError(getString(R.string.network_required));
        }

		// Defaults to launching the external intent unless set to false in extras.
		final boolean launchExternalIntent = getIntent().getBooleanExtra("launchExternalIntent", true);

		// Automatically open PDF and other filetypes in native app if applicable
		launcher = new FileLauncher(url, this, new FileLauncher.FileLauncherCallback() {
			@Override
			public boolean launchFile(String url, File localFile, Intent localFileIntent) {
				if (launchExternalIntent) {
					// Launch in local app and allow user to select app
					startActivity(localFileIntent);
					// The native app replaces this screen, so the activity closes instead of
					// leaving a blank web view behind.
					finish();
				} else {
					// Launch in Google Docs Viewer
					openInGoogleDocs();
				}

				// Returning true marks the file as handled in both branches.
				return true;
			}

			@Override
			public boolean noPotentialActivities() {
				// Use Google Docs Viewer if file should be launched in app but no app exists
				return openInGoogleDocs();
			}

			@Override
			public void noFileTypeHandlerFound() {
				// Loads regular URL in the browser
				openRegularUrl();
			}

			private boolean openInGoogleDocs() {
				mWebViewFragment.setPdf(true);
				// The viewer is given the original URL encoded as a query value, so its own query
				// string cannot leak into the viewer's parameters.
				mWebViewFragment.loadWebsite(getGoogleDocViewerUrl(url), url);
				return true;
			}

			private boolean openRegularUrl() {
				// Only clears the PDF flag; the fragment already loads the plain URL from its
				// arguments.
				mWebViewFragment.setPdf(false);
				return true;
			}
		});
		PLUtil.executePooledAsyncTask(launcher);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Load menu to display refresh indicator
		action_menu = menu;
		mWebViewFragment.onCreateOptionsMenu(action_menu, getMenuInflater());

		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops callbacks that would load into or finish an activity that is being
		// destroyed.
		if (launcher != null && launcher.getStatus() == AsyncTask.Status.RUNNING) {
			launcher.cancel(true);
		}

		super.onDestroy();
	}

	public static String getGoogleDocViewerUrl(String url) {
		try {
			// With "utf-8" the exception cannot really happen; the fallback appends the URL
			// unencoded, so any '&' in it would split the viewer's parameters.
			return "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			PLLog.error("", e);
			return "https://docs.google.com/viewer?embedded=true&url=" + url;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up goes straight to the activity's back handling and skips the WebView history that
			// the back key walks.
			super.onBackPressed();
			return true;
		}

		if (mWebViewFragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)) {
			return true;
		}
		
		return false;
	}
}
