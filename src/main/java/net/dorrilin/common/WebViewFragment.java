/*
 * Hosts a WebView that shows either a web address or raw HTML, keeps a refresh spinner in step
 * with page loading, and sends telephone, mail and YouTube links to other apps. Each link the page
 * follows starts a CheckPdfTask, which sends a HEAD request and, if the reply marks a PDF, reloads
 * it through the Google Docs viewer while mOriginalAddress keeps the PDF's own URL. The isPdf flag
 * then steers openIn and the console-message handler toward a native PDF app. mAddress and
 * mContent are kept exclusive, since loadWebsite clears the content and loadData clears the
 * address, so reload knows which one to replay. loadWebsite needs the WebView that onCreateView
 * builds, and the host activity forwards back presses, menu calls and pause/unpause.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewFragment extends Fragment {
    /**
     * These extensions (found in URLs) will not be HEAD checked for PDF type
     */
    private static ArrayList<String> safeExtensions = new ArrayList<String>() {
        {
            // Entries must be lowercase and start with the dot, because CheckPdfTask compares them
            // with the lowercased text from the last dot of the URL's last path segment.
            add(".jpg");
            add(".png");
            add(".bmp");
            add(".gif");
            add(".html");
            add(".css");
            add(".txt");
            add(".js");
            add(".zip");
            add(".tar");
            add(".tgz");
            add(".gz");
        }
    };

    /**
     * Only the listed schemes (or URLs without a scheme) will be HEAD checked for PDF type
     */
    private static ArrayList<String> validSchemes = new ArrayList<String>() {
        {
            // A URL whose parsed scheme is null is checked as well; any other scheme, such as ftp,
            // skips the HEAD request.
            add("http");
            add("https");
        }
    };

	protected PLWebView mBrowser;
	/**
	 * Address that reload and launchExternalBrowser use; null while raw content is shown, and the
	 * viewer URL while a PDF is shown in the Google Docs viewer.
	 */
	protected String mAddress;
	/**
	 * The address that was asked for; for a PDF in the viewer it is the PDF's own URL, which is
	 * what gets handed to a native app.
	 */
	protected String mOriginalAddress;
	/**
	 * Raw HTML from loadData; cleared by loadWebsite and by link navigation, so reload prefers an
	 * address when one exists.
	 */
	protected String mContent;
	protected boolean mLoading = false;
	/**
	 * Set by PLWebView three seconds after content has height; no code in this class sets it back
	 * to false, so reloadIfNotDone only acts before the first render.
	 */
	protected boolean mDoneLoading = false;
	/**
	 * Makes the console-message fallback to a native PDF app run at most once per fragment.
	 */
	protected boolean mNoGooglePDFLoaded = false;
	/**
	 * Keeps pause and unpause from calling the WebView's onPause or onResume twice in a row.
	 */
	protected boolean isPaused = false;

	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * Set from CheckPdfTask's result, or by the host through setPdf.
	 */
	private boolean isPdf;
	/**
	 * Read from the "refresh" argument, defaulting to true.
	 */
	private boolean mShowRefresh;
	/**
	 * Null until a menu has been built, so every spinner update checks it first.
	 */
	protected MenuItem mRefreshMenuItem;
	

	/**
	 * @return true if the current url is a pdf
	 */
	public boolean isPdf() {
		return isPdf;
	}

	public void setPdf(boolean isPdf) {
		this.isPdf = isPdf;
	}

	public boolean getDoneLoading() {
		return mDoneLoading;
	}
	
	/**
	 * The base URL is null, so relative links in the HTML resolve against no site; before
	 * onCreateView the content is only stored, and onCreateView loads it.
	 */
	public void loadData(String data) {
		mContent = data;
		// Clearing the address makes reload load the raw content again and launchExternalBrowser
		// report that no app can open it, rather than act on a stale URL.
		mAddress = null;

		if (mBrowser != null) {
			mBrowser.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		}
	}
	
	public void loadWebsite(String url) {
		loadWebsite(url, url);
	}
	
	public void loadWebsite(String url, String originalUrl) {
		mContent = null;
		mAddress = url;
		mOriginalAddress = originalUrl;
		
		// Matches anywhere in the string, query included; such URLs go to an ACTION_VIEW intent
		// and the host activity is finished instead of loading in the WebView.
		if (url.contains("youtube.com") || url.contains("youtu.be")) {
			PLLog.debug("Loading YouTube video: " + url);
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			getActivity().finish();
		} else {
			PLLog.debug("Loading Url: " + url + ", originalAddress:" + originalUrl);
			
			// mBrowser has no null check here, so this path needs onCreateView to have run.
			mBrowser.loadUrl(url);
		}
	}

	public void reloadIfNotDone() {
		if (!mDoneLoading) {
			reload();
		}
	}

	/**
	 * The address wins over the content; when both are null nothing is loaded.
	 */
	public void reload() {
		if (mAddress != null) {
			loadWebsite(mAddress, mOriginalAddress);
		} else if (mContent != null) {
			loadData(mContent);
		}
	}
	
	/**
	 * Returns true only when the WebView itself went back, so the activity handles the press
	 * otherwise; a null original URL means nothing has been loaded yet.
	 */
	public boolean onBackPressed() {
		if (mBrowser.getOriginalUrl() != null && mBrowser.canGoBack()) {
			checkBrowserHistory:
			{
				WebBackForwardList history = mBrowser.copyBackForwardList();

				WebHistoryItem current = history.getCurrentItem();
				
				// Index current minus one exists because canGoBack was true above.
				WebHistoryItem previous = history.getItemAtIndex(history.getCurrentIndex() - 1);
				
				// When the previous entry has the same URL, going back would show the same page,
				// so the press is left to the activity; for history A, B, B at index 2 this
				// returns false.
				if (current.getUrl().equals(previous.getUrl())) {
					break checkBrowserHistory;
				}
				
				mBrowser.goBack();
				return true;
			}
			
			return false;
		}
		
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle data = getArguments();
		
		if (data != null) {
			mAddress = data.getString("address");
			// Content handed to loadData before this fragment was created is kept.
			mContent = data.getString("content", mContent);
			mShowRefresh = data.getBoolean("refresh", true);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A page already loading when the menu is built has fired onPageStarted before
		// mRefreshMenuItem existed, so the spinner is set here.
		inflater.inflate(R.menu.webview, menu);

		MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
		mRefreshMenuItem = refreshMenuItem;
		
		if (mLoading) {
			refreshMenuItem.setActionView(R.layout.abs_refresh);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new WebView is built each time the view is created, so loading restarts from the
		// stored address or content.
		setupBrowser();

		if (mAddress != null) {
			// The original address is kept, so a PDF shown in the viewer still opens its own file.
			loadWebsite(mAddress, mOriginalAddress != null ? mOriginalAddress : mAddress);
		} else if (mContent != null) {
			loadData(mContent);
		}
		
		isPaused = false;
		return mBrowser;
	}
	
	public View getFragmentView() {
		return mBrowser;
	}
	
	protected void setupBrowser() {
		// showAsMobile turns off overview mode, the wide viewport and zoom controls, so the page
		// lays out at the device width.
		mBrowser = new PLWebView(getActivity());

        boolean showAsMobile = false;

        if (getArguments() != null) {
            showAsMobile = getArguments().getBoolean("showAsMobile", false);
        }

		android.webkit.WebSettings settings = mBrowser.getSettings();
		settings.setLoadWithOverviewMode(!showAsMobile);
		settings.setUseWideViewPort(!showAsMobile);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(!showAsMobile);
		settings.setDefaultTextEncodingName("utf-8");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTPS pages do not load HTTP sub-resources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

		mBrowser.setScrollbarFadingEnabled(true);
		mBrowser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mBrowser.setWebViewClient(new PLWebViewClient());
        // Any console message while isPdf is true is taken as the viewer failing; the first one
        // tries to open mOriginalAddress in a native PDF app, and returning true consumes every
        // message.
        mBrowser.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
				PLLog.debug("vtected error!");
				PLLog.debug(cm.toString());

				if (!mNoGooglePDFLoaded && isPdf) {
					mNoGooglePDFLoaded = true;

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(mOriginalAddress), "application/pdf");

					FragmentActivity activity = getActivity();
					if (activity == null) {
						PLLog.debug("Screen went out of scope -- no activity");
					} else {
						Application application = activity.getApplication();
						if (application == null) {
							PLLog.debug("Screen went out of scope -- no application");
						} else {
							PackageManager pm = application.getPackageManager();
							// The query comes before startActivity, so a device with no PDF app
							// only gets a log line rather than an ActivityNotFoundException.
							List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

							if (apps.size() > 0) {
								// Carries the PDF's own address, so the chosen app opens the
								// document.
								startActivity(intent);
								PLLog.debug("Alternative viewer available");
							} else {
								PLLog.debug("Can't view this -- no pdf viewer available");
							}
						}
					}
				}

				return true;
            }
        });
    }
	
	/**
	 * onPageStarted and onPageFinished keep mLoading and the spinner in step with each page load.
	 */
	public class PLWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			mLoading = false;
			
			if (mRefreshMenuItem != null) {
				mRefreshMenuItem.setActionView(null);
			}
			
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mLoading = true;
			
			if (mRefreshMenuItem != null) {
				mRefreshMenuItem.setActionView(R.layout.abs_refresh);
			}
			
			super.onPageStarted(view, url, favicon);
		}

		@Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
			PLLog.debug(">>> Auth Request: " + host + " - " + realm);

			String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
			// useHttpAuthUsernamePassword is false once the server has rejected the stored
			// credentials for this request, so a wrong saved password leads to the dialog instead
			// of a loop.
			if (credentials != null && handler.useHttpAuthUsernamePassword()) {
				PLLog.debug("Using stored credentials for username: " + credentials[0]);
				handler.proceed(credentials[0], credentials[1]);
			} else {
				PLLog.debug("Asking user for login credentials.");
				showLoginAlert(view, handler, host, realm);
			}
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The load is always canceled; the dialog's only other choice, Open in, hands the
            // address to an outside app.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.ssl_error_title);
            builder.setMessage(R.string.ssl_error_message);
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.open_in, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openIn();
                }
            });

            builder.show();
            handler.cancel();
        }

		/**
		 * Returning false lets the WebView load the link itself while CheckPdfTask runs beside it;
		 * tel and mailto links return true so the WebView never loads them.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// If the URL begins with "tel:" then we expect that
			// the user wants to dial a telephone number and thus
			// we launch the dialer app.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivityOrSayNoApp(intent);
				
				// Reloading redraws the page the dial link was tapped on.
				view.reload();
				return true;
			}
			
			if (url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(url));
				startActivityOrSayNoApp(intent);
				
				return true;
			}

            new CheckPdfTask(url).execute();

            // Recorded before the load finishes, so reload and Open in follow the link rather than
            // the previous page.
            mAddress = url;
			mOriginalAddress = url;
			mContent = null;

			return false;
		}

        /**
         * Entered credentials are stored on the WebView before proceeding, so the next request for
         * the same host and realm is answered from them in onReceivedHttpAuthRequest; Cancel
         * cancels the request.
         */
        private void showLoginAlert(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			final LayoutInflater inflater = getActivity().getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.login_dialog, null);
            final TextView loginMsg = dialogView.findViewById(R.id.login_message);
            loginMsg.setText(getString(R.string.website_requires_login, host));
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id) {
					EditText unameText = dialogView.findViewById(R.id.login_username);
					EditText passwordText = dialogView.findViewById(R.id.login_password);
					String username = unameText.getText().toString();
					String password = passwordText.getText().toString();
					view.setHttpAuthUsernamePassword(host, realm, username, password);
                    handler.proceed(username, password);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id) {
                    handler.cancel();
                }
            });
            builder.setTitle(R.string.log_in);

            AlertDialog dialog = builder.create();
            dialog.show();
        }

	}
	
	/**
	 * invalidate runs on every redraw; once content has height each call posts a three-second task
	 * that marks loading done and stops the spinner, even if onPageFinished has not fired.
	 */
	public class PLWebView extends WebView {
		public PLWebView(Context context) {
			super(context);
		}
		
		@Override
		public void invalidate() {
			super.invalidate();

			if (getContentHeight() > 0) {
				new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							mDoneLoading = true;
							stopLoadingSpinner();
						}
					},
					3000);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// Reloads what the WebView currently shows, not mAddress, and does not go through
			// reload.
			mBrowser.reload();
			return true;
		}
		
		if (item.getItemId() == R.id.menu_open) {
			openIn();
			return true;
		}
		
		return false;
	}

	/**
	 * For a PDF, FileLauncher is given the PDF's own address, and each of its failure callbacks
	 * falls back to launchExternalBrowser.
	 */
	private void openIn() {
		if (isPdf()) {
			PLUtil.executeSerialAsyncTask(
					new FileLauncher(mOriginalAddress, getActivity(), new FileLauncher.FileLauncherCallback() {
                        @Override
                        public boolean exceptionThrown(Exception ex) {
                            launchExternalBrowser();
                            return true;
                        }

                        @Override
                        public void noFileTypeHandlerFound() {
                            launchExternalBrowser();
                        }

                        @Override
                        public boolean noPotentialActivities() {
                            launchExternalBrowser();
                            return true;
                        }
                    }));
		} else {
			launchExternalBrowser(); // Non-PDF content is opened in an external browser
		}
	}

	/** Starts the intent, or says that no app was found for it. */
	private void startActivityOrSayNoApp(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			PLUtil.getAlertDialogBuilder(getContext())
					.setMessage(R.string.no_app_found_for_url)
					.show();
		}
	}

	private void launchExternalBrowser() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Uses mAddress, which for a PDF shown in the viewer is the viewer URL. Raw content
			// loaded with loadData has no address, so no app can be asked to open it.
			if (mAddress == null) {
				throw new ActivityNotFoundException();
			}
			intent.setData(Uri.parse(mAddress));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			PLUtil.getAlertDialogBuilder(getContext())
					.setMessage(R.string.no_app_found_for_url)
					.show();
		}
	}
	
	public void refresh() {
		mBrowser.reload();
	}
	
	/**
	 * The new item takes on the current loading state at once instead of waiting for the next page
	 * event.
	 */
	public void setRefreshMenuItem(MenuItem item) {
		mRefreshMenuItem = item;
		
		if (item != null) {
			if (mLoading) {
				item.setActionView(R.layout.abs_refresh);
			} else {
				item.setActionView(null);
			}
		}
	}
	
	public void startLoadingSpinner() {
		mLoading = true;
		
		if (mRefreshMenuItem != null) {
			mRefreshMenuItem.setActionView(R.layout.abs_refresh);
		}
	}

	public void stopLoadingSpinner() {
		mLoading = false;
		
		if (mRefreshMenuItem != null) {
			mRefreshMenuItem.setActionView(null);
		} 
	}
	
	/**
	 * pause and unpause only act when the state changes, so host calls repeated across activity
	 * lifecycles stay balanced.
	 */
	public void pause() {
		if (mBrowser != null && !isPaused) {
			mBrowser.onPause();
			isPaused = true;
		}
	}
	
	public void unpause() {
		if (mBrowser != null && isPaused) {
			mBrowser.onResume();
			isPaused = false;
		}
	}
	
	/**
	 * The fragment's own pause also pauses the WebView; nothing in this class resumes it on
	 * fragment resume, so the host's unpause call does that.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if (mBrowser != null) {
			mBrowser.onPause();
			isPaused = true;
		}
	}


    /**
     * Each task owns its HttpClient and shuts its connection manager down in the finally block, so
     * a task is run only once.
     */
    private class CheckPdfTask extends AsyncTask<Void, Void, Boolean> {
        private HttpClient client = new DefaultHttpClient();
        private String url;

        public CheckPdfTask(String url) {
            this.url = PLUtil.safeUrl(url);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean checkForPdf = false;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            if (scheme == null || validSchemes.contains(scheme)) {
                checkForPdf = true;
            }

            // Skip checking of extensions known not to be PDF, since those slow things down
            String path = uri.getLastPathSegment();
            // For "Report.Final.TXT" the lowercased suffix from the last dot is ".txt", which is
            // listed, so no HEAD request is sent; "doc.pdf" gives ".pdf", which is still checked.
            if (null != path && path.contains(".")) {
				path = path.toLowerCase();
				String extension = path.substring(path.lastIndexOf("."));
				PLLog.debug("Checking extension: " + extension);
				if (safeExtensions.contains(extension)) {
					PLLog.debug("URL Extension '" + extension + "' is safe. Skipping PDF check.");
					checkForPdf = false;
				}
			}

            if (checkForPdf) {
                PLLog.debug("Checking for PDF at URL: " + url);

                try {
                    // Check the headers
                    HttpHead head = new HttpHead(URI.create(url));
                    HttpResponse response = client.execute(head);

                    // Check the Content-Type
                    Header[] headers = response.getHeaders("Content-Type");
                    // Only the first Content-Type header counts and it must equal the string
                    // exactly, so a value with parameters after it is not matched here.
                    if (headers.length > 0 && headers[0].getValue().equals("application/pdf")) {
                        return true;
                    }

                    // Check the Content-Disposition
                    headers = response.getHeaders("Content-Disposition");
                    // Catches servers that send a file, such as attachment; filename="a.pdf",
                    // under another content type.
                    if (headers.length > 0 && headers[0].getValue().contains(".pdf")) {
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }

            // Errors, skipped checks and headers with no PDF sign all end here as not a PDF.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Set on every result, so a non-PDF page clears the flag left by an earlier PDF.
            setPdf(result);
            if (result) {
                // appendQueryParameter encodes the PDF URL; passing url as the original address
                // makes mAddress the viewer URL while mOriginalAddress keeps the PDF for openIn
                // and the console fallback.
                String displayUrl = Uri.parse("https://docs.google.com/gview?embedded=true")
                        .buildUpon()
                        .appendQueryParameter("url", url)
                        .build()
                        .toString();
                loadWebsite(displayUrl, url);
            }
        }
    }
}
