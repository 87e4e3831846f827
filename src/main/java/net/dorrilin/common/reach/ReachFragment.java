/*
 * Shows a server page in an embedded WebView and connects the page's file-upload requests to the
 * system image picker. setupBrowser configures the browser and installs two clients. The page
 * client clears isReachLoading when a page finishes and asks the activity to rebuild its menu, and
 * onPrepareOptionsMenu then hides the two-way item. A file request from the page is kept in
 * uploadMessage until onActivityResult answers it and clears it, so only one request is pending at
 * a time.
 */
package net.dorrilin.common.reach;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.WebViewFragment;

/**
 * A reusable fragment, that uses a {@link WebView} to show the server's two-way communications
 * to an app embedded WebView.
 *
 */
public class ReachFragment extends WebViewFragment {

     /**
      * onActivityResult uses this code to pick out the picker's result and ignores every other
      * code.
      */
     private static final int REQUEST_SELECT_FILE = 100;
     private static final String IMAGE = "image/*";
     /**
      * Callback from the page that is waiting for the picked files; it is non-null only between a
      * chooser launch and its result or failure.
      */
     private ValueCallback<Uri[]> uploadMessage;

    /**
     * Starts true so the two-way item stays visible until the first page finishes; nothing in this
     * class sets it back to true.
     */
    private boolean isReachLoading = true;

    public ReachFragment() {
        // Required, empty constructor
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_reach, menu);

        MenuItem twoWayMenuItem = menu.findItem(R.id.menu_two_way);
        // Gives the item the refresh layout as its action view; it is shown only until loading
        // ends.
        twoWayMenuItem.setActionView(R.layout.abs_refresh);
    }

    @Override
    protected void setupBrowser() {
        mBrowser = new PLWebView(getActivity());
        // Clears the WebView cache before the new browser loads anything.
        PLUtil.clearWebViewCache();
        WebSettings settings = mBrowser.getSettings();

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
        // https pages do not load http content
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        mBrowser.setWebViewClient(new ReachWebViewClient());
        mBrowser.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // If an earlier request is still pending, it is answered with null (a cancelled
                // pick) before being replaced, so the page is not left waiting on it.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                // Limits the picker to images, whatever types the page asked for.
                intent.setType(IMAGE);
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // Drops the callback and returns false so the WebView treats the request as
                    // not handled.
                    uploadMessage = null;
                    Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });


    }

    public class ReachWebViewClient extends PLWebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // onPageFinished can run after the fragment has left its activity, so getActivity is
            // null-checked before the menu is invalidated.
            isReachLoading = false;
            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem twoWayMenuItem = menu.findItem(R.id.menu_two_way);
        // Once any page has finished, the item is hidden on every later menu rebuild, because the
        // flag never returns to true.
        if (!isReachLoading) {
            twoWayMenuItem.setVisible(false);
        }
    }

    private void openStaticDirectory() {
        if (getActivity() != null) {
            Intent accountIntent = new Intent(getActivity(), AccountInfo.class);
            accountIntent.putExtra("accountID", 2001527776);
            accountIntent.putExtra("inDirectory", true);
            getActivity().startActivity(accountIntent);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode  != REQUEST_SELECT_FILE)
            return;

        if(uploadMessage == null)
            return;

        // parseResult turns the result code and intent into the chosen URIs, or null for a
        // cancelled pick; clearing the field afterwards keeps the next chooser request from
        // answering this callback a second time.
        uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        uploadMessage = null;
    }

}
