/*
 * Opens CustomLink for URLs served by the DistrictServer and checks which path each one takes. A
 * web page shows in the screen's WebView, a file goes to another app for its type, and a PDF no
 * app takes goes to the document viewer URL; a missing network or a tel or mailto link with no app
 * shows an error. webView takes the first child of the common root layout, and shownUrl waits for
 * the screen's launcher task to finish before reading the loaded URL. appFor registers a package
 * manager entry so an app resolves for a given URL and type.
 */
package net.dorrilin.ardsleyschools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.PDFViewer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

	@Rule
	public final StandIn standIn = new StandIn();

	private static WebView webView(Activity screen) {
		// CustomLink and PDFViewer both place their WebView as the first child of this root.
		return (WebView) ((ViewGroup) screen.findViewById(net.dorrilin.common.R.id.root)).getChildAt(0);
	}

	/** The address the screen's web view loaded, once the screen's file launcher has ended. */
	static String shownUrl(CustomLink screen) {
		// launcher is a private AsyncTask read by reflection; until it reaches FINISHED, the
		// loaded URL may not be set yet.
		StandIn.waitFor(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(screen, "launcher")).getStatus() == AsyncTask.Status.FINISHED);
		return shadowOf(webView(screen)).getLastLoadedUrl();
	}

	/** Makes an app on the device open the file at the URL, of that type. */
	static void appFor(String url, String type) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "org.example.viewer";
		app.activityInfo.name = "Viewer";
		// The entry answers only an ACTION_VIEW intent with exactly this data and type, so other
		// URLs or types still find no app.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
			new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type), app);
	}

	private static CustomLink open(String url) {
		return Robolectric.buildActivity(CustomLink.class, new Intent().putExtra("url", url)).setup().get();
	}

	@Test
	public void aWebLinkShowsItsPageRefreshesAndOpensInAnotherApp() {
		String url = standIn.server.url() + "/files/lunch-payments.html";
		CustomLink screen = open(url);
		WebView web = webView(screen);
		StandIn.waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
		// The page must never mix secure and insecure content.
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

		// Refresh reloads the WebView once, and Open hands the same URL to another app as
		// ACTION_VIEW.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		assertEquals(1, shadowOf(web).getReloadInvocations());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open));
		Intent other = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals(Uri.parse(url), other.getData());

		String missing = standIn.server.url() + "/files/missing"; // not found: a page, not a file of the error's type
		assertEquals(missing, shownUrl(open(missing)));
	}

	@Test
	public void aPhoneOrMailLinkWithNoAppForItSaysSo() {
		WebView web = webView(open(standIn.server.url() + "/files/lunch-payments.html"));
		// With checkActivities on, starting an intent that no app resolves fails instead of being
		// recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no dialer, no mail app
		String none = RuntimeEnvironment.getApplication().getString(R.string.no_app_found_for_url);
		for(String link : new String[] {"tel:9146935500", "mailto:office@example.org"}) {
			// The dialog record is reset for each link, so each link must raise its own alert.
			ShadowAlertDialog.reset();
			// Returning true means the WebView does not try to load the link itself.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
			assertEquals(none, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}

	@Test
	public void aRecreatedLinkScreenKeepsOneWebPage() {
		String url = standIn.server.url() + "/files/lunch-payments.html";
		ActivityController<CustomLink> screen = Robolectric.buildActivity(CustomLink.class, new Intent().putExtra("url", url)).setup();
		// After recreate the fragment manager holds one fragment, so the web fragment is not added
		// a second time, and the same URL ends up loaded.
		screen.recreate();
		assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
		assertEquals(url, shownUrl(screen.get()));
	}

	@Test
	public void aFileLinkIsDownloadedAndHandedToTheAppForItsType() {
		String url = standIn.server.url() + "/files/calendar.pdf";
		appFor(url, "application/pdf");
		CustomLink screen = open(url);
		// With an app registered for PDFs, the file is downloaded and the screen finishes after
		// handing it over as a content URI of the PDF type.
		StandIn.waitFor(screen::isFinishing);
		Intent handed = shadowOf(screen).getNextStartedActivity();
		assertEquals("application/pdf", handed.getType());
		assertEquals("content", handed.getData().getScheme());
	}

	@Test
	public void aPdfWithNoAppForItShowsInTheDocumentViewer() {
		String url = standIn.server.url() + "/files/calendar.pdf";
		WebView web = webView(open(url));
		// With no app for PDFs, the WebView loads the document viewer address built from the file
		// URL, and PDFViewer loads that same address.
		StandIn.waitFor(() -> CustomLink.getGoogleDocViewerUrl(url).equals(shadowOf(web).getLastLoadedUrl()));

		PDFViewer viewer = Robolectric.buildActivity(PDFViewer.class, new Intent().putExtra("url", url)).setup().get();
		assertEquals(CustomLink.getGoogleDocViewerUrl(url), shadowOf(webView(viewer)).getLastLoadedUrl());
	}

	@Test
	public void aPdfTheViewerFailsOnOpensInTheAppForIt() {
		String url = standIn.server.url() + "/files/calendar.pdf";
		appFor(url, "application/pdf");
		// launchExternalIntent set to false keeps the screen in the viewer even though an app
		// exists; only an error console message then hands the original URL to that app.
		CustomLink screen = Robolectric.buildActivity(CustomLink.class, new Intent().putExtra("url", url).putExtra("launchExternalIntent", false)).setup().get();
		WebView web = webView(screen);
		StandIn.waitFor(() -> CustomLink.getGoogleDocViewerUrl(url).equals(shadowOf(web).getLastLoadedUrl()));
		shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("viewer failed", "", 1, ConsoleMessage.MessageLevel.ERROR));
		Intent handed = shadowOf(screen).getNextStartedActivity();
		assertEquals(Uri.parse(url), handed.getData());
		assertEquals("application/pdf", handed.getType());
	}

	@Test
	public void withoutANetworkTheLinkShowsTheError() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the screen shows the network_required toast on opening instead
		// of loading the page.
		shadowOf(manager).setActiveNetworkInfo(null);
		open(standIn.server.url() + "/files/lunch-payments.html");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_required), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.shownToastCount() > 0);
	}
}
