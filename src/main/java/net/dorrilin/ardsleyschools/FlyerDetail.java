/*
 * Shows one flyer full-screen in a web view fragment and offers actions for the flyer's website
 * and registration links. onCreate reads the three URLs from the launching intent, hosts a
 * FlyerWebViewFragment in a FrameLayout it builds itself, and hands the PDF URL to a pooled
 * FileLauncher task. The launcher's callbacks tell the fragment to load either the document-viewer
 * wrapper or the raw URL. The options menu is inflated by the fragment and reads the hasWebsite
 * and hasRegistration flags set in onCreate, so onCreate must run first. onDestroy cancels the
 * launcher if it is still running.
 */
package net.dorrilin.ardsleyschools;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.PDFViewer;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.WebViewFragment;

public class FlyerDetail extends PLActivity {

    protected FlyerWebViewFragment mWebViewFragment;
    private String pdfUrl;
    private String registrationUrl;
    private String websiteUrl;
    /**
     * Set in onCreate from validateString on the matching URL; together they decide which link
     * actions the menu exposes.
     */
    private boolean hasRegistration;
    private boolean hasWebsite;
    /**
     * Kept in a field so onDestroy can cancel the task started in onCreate.
     */
    private FileLauncher launcher;

    /**
     * The fragment handles Back first; only when its onBackPressed returns false does the activity
     * handle it and close.
     */
    public void onBackPressed() {
        if (!mWebViewFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        registrationUrl = intent.getStringExtra("registrationUrl");
        websiteUrl = intent.getStringExtra("websiteUrl");

        pdfUrl = intent.getStringExtra("pdfUrl");

        hasWebsite = PLUtil.validateString(websiteUrl);
        hasRegistration = PLUtil.validateString(registrationUrl);

        // A recreated screen keeps the fragment restored with its saved state; otherwise one is
        // created with an empty argument bundle. The fragment learns what to show only later,
        // through setPdf and loadWebsite calls from the launcher callbacks.
        mWebViewFragment = (FlyerWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.root);
        if (mWebViewFragment == null) {
            mWebViewFragment = (FlyerWebViewFragment) Fragment.instantiate(this, FlyerWebViewFragment.class.getName(), new Bundle());
        }

        // The container is built in code and given R.id.root so the fragment transaction below has
        // a view id to add into.
        FrameLayout layout = new FrameLayout(this);
        layout.setId(R.id.root);

        setContentView(layout);
        if (!mWebViewFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.root, mWebViewFragment).commit();
        }

        // Without a network an error is shown, but the launcher is still started below.
        if (!net.dorrilin.common.PLUtil.isNetworkOn()) {
            showError(getString(R.string.network_required));
        }
        // Each callback ends with the fragment loading something, so every path shows either the
        // viewer page or the raw URL.
        net.dorrilin.common.PLUtil.executePooledAsyncTask(launcher = new FileLauncher(pdfUrl, this, new FileLauncher.FileLauncherCallback() {
            @Override
            public boolean launchFile(String url, File file, Intent intent) {
                return openInGoogleDocs();
            }

            @Override
            public boolean noPotentialActivities() {
                return openInGoogleDocs();
            }

            private boolean openInGoogleDocs() {
                // Both launchFile and noPotentialActivities route here: the PDF is wrapped in the
                // viewer URL and the fragment is flagged as showing a PDF.
                mWebViewFragment.setPdf(true);
                mWebViewFragment.loadWebsite(getGoogleDocViewerUrl(pdfUrl), pdfUrl);
                return true;
            }

            private boolean openRegularUrl() {
                mWebViewFragment.setPdf(false);
                mWebViewFragment.loadWebsite(pdfUrl);
                return true;
            }

            @Override
            public void noFileTypeHandlerFound() {
                // When no handler matches the file type, the URL is loaded as an ordinary page
                // with the PDF flag cleared.
                openRegularUrl();
            }
        }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        action_menu = menu;

        // The fragment inflates flyer_detail_menu into this menu, so menu_link and menu_register
        // exist before they are looked up below.
        mWebViewFragment.onCreateOptionsMenu(menu, getMenuInflater());

        MenuItem item = menu.findItem(R.id.menu_link);

        // With a website, the link action opens it and registration moves to its own menu item;
        // with only registration, the link action is relabelled to register; with neither, it is
        // hidden.
        if (hasWebsite) {
            item.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The suffix test is case-sensitive: a URL ending in .PDF takes the
                    // ACTION_VIEW branch instead of PDFViewer.
                    if (websiteUrl.endsWith(".pdf")) {
                        Intent intent = new Intent(FlyerDetail.this, PDFViewer.class);
                        intent.putExtra("url", websiteUrl);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(websiteUrl));
                        startActivity(intent);
                    }
                }
            });
            if (hasRegistration) {
                menu.findItem(R.id.menu_register).setVisible(true);
            }
        } else {
            if (hasRegistration) {
                ((TextView) item.getActionView().findViewById(R.id.action_title)).setText(R.string.flyer_register);
                item.getActionView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (registrationUrl.endsWith(".pdf")) {
                            Intent intent = new Intent(FlyerDetail.this, PDFViewer.class);
                            intent.putExtra("url", registrationUrl);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(registrationUrl));
                            startActivity(intent);
                        }
                    }
                });
            } else {
                item.setVisible(false);
            }
        }


        return true;
    }

    @Override
    protected void onDestroy() {
        // cancel(true) also interrupts the worker thread; tasks that have already finished or
        // never started are left alone.
        if (launcher != null && launcher.getStatus() == AsyncTask.Status.RUNNING) {
            launcher.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_website:
                // Unlike the link action, this opens the website with ACTION_VIEW even when it
                // ends in .pdf.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(websiteUrl));
                startActivity(intent);
                return true;
            case R.id.menu_register:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(registrationUrl));
                startActivity(intent);
                return true;
            case R.id.menu_refresh:
                mWebViewFragment.refresh();
                return true;
            case R.id.menu_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                // Shares the flyer's PDF URL, not the website or registration link.
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this article");
                sendIntent.putExtra(Intent.EXTRA_TEXT, pdfUrl);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.Share_using)));
                return true;
            case android.R.id.home:
                // Calls the superclass directly, so the Up button skips the fragment's Back
                // handling in onBackPressed above.
                super.onBackPressed();
                return true;
            default:
                return false;
        }
    }

    public static String getGoogleDocViewerUrl(String url) {
        try {
            return "http://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            PLLog.error("", e);
            return "http://docs.google.com/viewer?embedded=true&url=" + url;
        }
    }

    public static class FlyerWebViewFragment extends WebViewFragment {
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.flyer_detail_menu, menu);

            mRefreshMenuItem = menu.findItem(R.id.menu_refresh);

            // If the page is still loading when the menu is built, the refresh item gets the
            // abs_refresh action view in place of its icon.
            if (mLoading) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

    }
}
