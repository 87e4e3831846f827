package net.dorrilin.ardsleyschools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.PDFViewer;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.reach.Reach;
import net.dorrilin.widget.HomeScreenButton;
import net.dorrilin.widget.MessageAudioPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.DistrictServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class InboxTest {

	@Rule
	public final StandIn standIn = new StandIn();
	/**
	 * Set by homeButton. Screens started from the home screen are taken from this activity.
	 */
	private HomeScreen home;
	/**
	 * Holds the intent of the screen most recently built by open. Tests hand it back to the
	 * parent's receiveResult, and copy it aside when a later open would overwrite it.
	 */
	private Intent started;

	@Before
	public void logIn() {
		PLUtil.setAuthToken(standIn.server.tokenFor(101));
		SettingsManager.setInteger(Setting.MyAccountID, 101);
		SettingsManager.setInteger(Setting.LoginOrganization, 1);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** The first view under root showing the text, or null. */
	private static View find(View root, String text) {
		// The search is depth-first, parent before children. A TextView matches on a substring, so
		// "Field trip" also finds the full subject. Views that are neither text nor groups end
		// their branch with null.
		if(root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
		for(int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if(v != null) return v;
		}
		return null;
	}

	/** The child of parent (a list's row, a pager's page) showing the text, or null. */
	private static View child(View parent, String text) {
		// Searches under each direct child, so it returns the row or page itself rather than the
		// TextView. Callers can then click it or look up views inside it. The parent must be a
		// ViewGroup, or the cast throws.
		for(int i = 0; i < ((ViewGroup) parent).getChildCount(); i++)
			if(find(((ViewGroup) parent).getChildAt(i), text) != null) return ((ViewGroup) parent).getChildAt(i);
		return null;
	}

	private static View list(Activity a) {
		return a.findViewById(android.R.id.list);
	}

	/** Whether the subject is shown as unread (dark; read ones are grey). */
	private static boolean unread(View subject) {
		// This is an exact ARGB comparison, so any other colour counts as read.
		return ((TextView) subject).getCurrentTextColor() == 0xFF333333;
	}

	/** Answers the dialog shown last with its positive button. */
	private static void confirm() {
		// Idling the main looper runs the click's handlers, and whatever they post, before the
		// test goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The parameters of the first request the server received whose path matches, once there is one. */
	private JSONObject request(String method, String path) {
		// A one-element array lets the lambda hand out its result. The log is scanned under its
		// own lock, as the server may add to it meanwhile. Only the first match is kept. The path
		// is a regular expression matched against the whole path, so "inbox/(4,5|5,4)" accepts
		// either order. Many callers use this only as a wait that the request was sent.
		JSONObject[] found = new JSONObject[1];
		StandIn.waitFor(() -> {
			synchronized(standIn.server.received) {
				for(JSONObject r : standIn.server.received)
					if(found[0] == null && r.optString("method").equals(method) && r.optString("path").matches(path)) found[0] = r.optJSONObject("params");
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The screen the activity started last, created and shown. */
	private <T extends Activity> T open(Activity from, Class<T> type) {
		// This takes the next started intent, so a second call for the same launch fails, and it
		// overwrites started. The class is checked before the screen is built from that intent.
		started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private HomeScreenButton homeButton(String label) {
		// Builds a fresh home screen on every call and stores it in home. Its buttons appear only
		// after the server answers.
		home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View grid = home.findViewById(R.id.home_grid);
		StandIn.waitFor(() -> child(grid, label) != null);
		return (HomeScreenButton) child(grid, label);
	}

	/** The inbox as the user opens it from the home screen, once its messages have their previews. */
	private Inbox inbox() {
		homeButton("Notifications").performClick();
		Inbox inbox = open(home, Inbox.class);
		StandIn.waitFor(() -> find(list(inbox), "Leo's progress") != null);
		return inbox;
	}

	private MessageViewPager message(Inbox inbox, String subject) {
		// Clicking the row starts the pager. The page showing the subject appears only once that
		// message has loaded.
		child(list(inbox), subject).performClick();
		MessageViewPager screen = open(inbox, MessageViewPager.class);
		StandIn.waitFor(() -> find(screen.findViewById(R.id.article_pager), subject) != null);
		return screen;
	}

	@Test
	public void listsTheAccountsMessagesAndAlertTypesWithTheirUnreadCounts() {
		// The badge is read from the home screen that homeButton has just built, before the inbox
		// is opened.
		assertEquals("1", homeButton("Notifications").getBadge().getText().toString());
		Inbox inbox = inbox();
		// Alert-type rows show their unviewed count in alert_new_count, while message rows show
		// read state through the subject's colour. The last check expects no row with that subject
		// at all.
		assertEquals("1", ((TextView) child(list(inbox), "Missing assignment").findViewById(R.id.alert_new_count)).getText());
		assertEquals("1", ((TextView) child(list(inbox), "Cafeteria balance").findViewById(R.id.alert_new_count)).getText());
		assertTrue(unread(find(list(inbox), "Field trip permission slip")));
		assertFalse(unread(find(list(inbox), "Progress report available")));
		assertTrue(unread(find(list(inbox), "Delayed opening at Willow Park")));
		assertNull(find(list(inbox), "Schedule change"));
	}

	@Test
	public void openingAMessageShowsItMarksItReadAndPagesOnAndTheInboxShowsWhatWasRead() throws Exception {
		Inbox inbox = inbox();
		MessageViewPager screen = message(inbox, "Field trip permission slip");
		// The title gives the position and the total. The chosen message is second of three, and
		// paging past the third wraps back to the first.
		assertEquals("2 of 3", screen.getTitle().toString());
		View page = child(screen.findViewById(R.id.article_pager), "Field trip");
		// The body is the data of the page WebView's last loadDataWithBaseURL call. The address in
		// it is expected as a mailto link.
		String body = shadowOf((WebView) page.findViewById(R.id.browser)).getLastLoadDataWithBaseURL().data;
		assertTrue(body.contains("<a href=\"mailto:concord.office@example.com\">"));
		// Waits until the server has received the mark-as-read request for message 4.
		request("PUT", "inbox/4/read");
		shadowOf(screen).clickMenuItem(R.id.ab_next);
		assertEquals("3 of 3", screen.getTitle().toString());
		shadowOf(screen).clickMenuItem(R.id.ab_next);
		assertEquals("1 of 3", screen.getTitle().toString());
		// Hands the pager's result to the inbox through the intent that opened it. Every message
		// paged through is expected to come back as read, not only the one first opened.
		shadowOf(inbox).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		StandIn.waitFor(() -> !unread(find(list(inbox), "Field trip permission slip")));
		assertFalse(unread(find(list(inbox), "Delayed opening at Willow Park")));
	}

	@Test
	public void leavingAMessageWhoseFetchThenFailsKeepsTheAppRunning() {
		CountDownLatch left = new CountDownLatch(1);
		// Every fetch of a single message blocks until the test has left the screen, then fails
		// with a 500. The failure therefore reaches a task whose activity is already destroyed.
		standIn.server.on("GET inbox/{}", (p, a, u) -> { // waiting on the seed lets the server answer other requests meanwhile
			while(left.getCount() > 0) standIn.server.seed().wait(20);
			throw new DistrictServer.Fail(500, "down");
		});
		homeButton("Notifications").performClick();
		Inbox inbox = open(home, Inbox.class);
		StandIn.waitFor(() -> find(list(inbox), "Field trip permission slip") != null);
		child(list(inbox), "Field trip permission slip").performClick();
		ActivityController<MessageViewPager> screen = Robolectric.buildActivity(MessageViewPager.class, shadowOf(inbox).getNextStartedActivity()).setup();
		// True while any live thread has a stack frame from a class whose name ends in
		// LoadDetailTask, which holds while the fetch is blocked on the server.
		BooleanSupplier fetching = () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(f -> f.getClassName().endsWith("LoadDetailTask"));
		// Makes sure the fetch is under way before the screen is torn down.
		StandIn.waitFor(fetching);
		screen.pause().stop().destroy(); // the user leaves while the message is still being fetched
		// Releasing the latch lets the blocked handler throw its 500 after destroy.
		left.countDown();
		// Once no thread runs the task, idling the main looper delivers whatever it posted. The
		// test passes if nothing throws.
		StandIn.waitFor(() -> !fetching.getAsBoolean());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deletingAMessageRemovesItOnTheServerAndFromTheInbox() {
		Inbox inbox = inbox();
		MessageViewPager screen = message(inbox, "Field trip permission slip");
		// Deleting asks for confirmation. The pager finishes at once, and the DELETE for message 4
		// is checked after that.
		shadowOf(screen).clickMenuItem(R.id.ab_trash);
		confirm();
		assertTrue(screen.isFinishing());
		request("DELETE", "inbox/4");
		shadowOf(inbox).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		// A substring that covers only the deleted message's row. The message checked next must
		// remain.
		StandIn.waitFor(() -> find(list(inbox), "Field trip") == null);
		assertTrue(find(list(inbox), "Progress report available") != null);
	}

	@Test
	public void inEditModeSeveralAreMarkedReadOrDeleted() {
		Inbox inbox = inbox();
		shadowOf(inbox).clickMenuItem(R.id.ab_edit);
		shadowOf(Looper.getMainLooper()).idle(); // the rows are laid out again, with their check boxes
		// In edit mode a row click selects the row instead of opening it. Here one message and one
		// alert type are picked.
		child(list(inbox), "Field trip").performClick();
		child(list(inbox), "Class grade update").performClick();
		// menu_edit marks the selection read. Messages go as PUT inbox/{id}/read, and each alert
		// type as PUT alerts/viewed with the type among its parameters.
		shadowOf(inbox).clickMenuItem(R.id.menu_edit);
		request("PUT", "inbox/4/read");
		assertEquals("ClassGradeUpdate", request("PUT", "alerts/viewed").optString("alertType"));
		// A viewed alert type's count text becomes empty, not "0".
		StandIn.waitFor(() -> !unread(find(list(inbox), "Field trip")) && ((TextView) child(list(inbox), "Class grade update").findViewById(R.id.alert_new_count)).getText().length() == 0);

		shadowOf(inbox).clickMenuItem(R.id.ab_edit);
		shadowOf(Looper.getMainLooper()).idle(); // the rows are laid out again, with their check boxes
		child(list(inbox), "Field trip").performClick();
		child(list(inbox), "Progress report").performClick();
		child(list(inbox), "Missing assignment").performClick();
		// Trashing a mixed selection, after confirmation, sends DELETE alerts for the alert type
		// and one DELETE whose path lists both message ids in either order.
		shadowOf(inbox).clickMenuItem(R.id.menu_trash);
		confirm();
		assertEquals("MissingAssignment", request("DELETE", "alerts").optString("alertType"));
		request("DELETE", "inbox/(4,5|5,4)");
		StandIn.waitFor(() -> find(list(inbox), "Progress report") == null && find(list(inbox), "Missing assignment") == null);
		assertTrue(find(list(inbox), "Delayed opening") != null);
	}

	@Test
	public void aMessagesAttachmentOpens() {
		MessageViewPager screen = message(inbox(), "Field trip permission slip");
		// The attachment row exists only once the message has loaded, so it is polled for.
		StandIn.waitFor(() -> screen.findViewById(R.id.message_attach_row) != null);
		screen.findViewById(R.id.message_attach_row).performClick();
		Intent pdf = shadowOf(screen).getNextStartedActivity();
		assertEquals(PDFViewer.class.getName(), pdf.getComponent().getClassName());
		assertEquals(standIn.server.url() + "/files/permission-slip.pdf", pdf.getStringExtra("url"));
	}

	@Test
	public void aMessagesAudioPlays() {
		MessageViewPager screen = message(inbox(), "Progress report available");
		View page = child(screen.findViewById(R.id.article_pager), "Progress report");
		// The page is a ViewSwitcher that shows child 1 once its content is ready. The audio
		// request for message 5 is then confirmed before start is pressed.
		StandIn.waitFor(() -> ((android.widget.ViewSwitcher) page).getDisplayedChild() == 1);
		request("GET", "inbox/5/audio");
		page.findViewById(R.id.btnStart).performClick();
		ImageButton play = page.findViewById(R.id.btnPlay);
		// A pause icon on the play button means playback has started.
		assertEquals(R.drawable.message_audio_pause_button, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aClosedPlayerLoadsAgainWhenPlayIsPressed() {
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE"); // a released player throws, as on a phone
		try {
			MessageViewPager screen = message(inbox(), "Progress report available");
			View page = child(screen.findViewById(R.id.article_pager), "Progress report");
			StandIn.waitFor(() -> ((android.widget.ViewSwitcher) page).getDisplayedChild() == 1);
			page.findViewById(R.id.btnStart).performClick();
			((MessageAudioPlayer) page.findViewById(R.id.message_audio_player)).closePlayer();
			ImageButton play = page.findViewById(R.id.btnPlay);
			play.performClick();
			assertEquals(R.drawable.message_audio_play_button, shadowOf(play.getDrawable()).getCreatedFromResId());
		} finally {
			// Cleared in finally so EMULATE does not carry into later tests in the same JVM.
			System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		}
	}

	@Test
	public void aMessageWhoseAudioFailsToLoadShowsWithoutItAndSaysSo() throws Exception {
		// The seed is changed under its own lock, as the server reads it from its own thread.
		// Index 4 is the fifth entry, and its audio now points at a file that is not there.
		synchronized(standIn.server.seed()) {
			standIn.server.seed().getJSONArray("messages").getJSONObject(4).put("audio", "/files/none.wav"); // message 5
		}
		MessageViewPager screen = message(inbox(), "Progress report available");
		View page = child(screen.findViewById(R.id.article_pager), "Progress report");
		StandIn.waitFor(() -> ((android.widget.ViewSwitcher) page).getDisplayedChild() == 1);
		// The page still switches to its content, and the latest toast is the network-error text.
		assertEquals(screen.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlayerMadeInCodeLoadsItsAudioOnceAndPlays() {
		// A bare Activity hosts the player, outside any pager or message page.
		MessageAudioPlayer player = new MessageAudioPlayer(Robolectric.buildActivity(Activity.class).setup().get());
		boolean[] loaded = new boolean[1];
		player.setMessageAudioListener(() -> loaded[0] = true);
		// The 5 matches the inbox/5/audio path that the request count below looks for.
		player.init(5, 1);
		player.findViewById(R.id.btnStart).performClick(); // pressed again while it loads
		player.onStopTrackingTouch((SeekBar) player.findViewById(R.id.seekBar)); // and the seek bar dragged
		// Neither the second press nor the drag during loading may start another fetch. Exactly
		// one inbox/5/audio request is allowed, and once loaded, a press plays.
		StandIn.waitFor(() -> loaded[0]);
		player.findViewById(R.id.btnStart).performClick();
		ImageButton play = player.findViewById(R.id.btnPlay);
		assertEquals(R.drawable.message_audio_pause_button, shadowOf(play.getDrawable()).getCreatedFromResId());
		synchronized(standIn.server.received) {
			assertEquals(1, standIn.server.received.stream().filter(r -> r.optString("path").equals("inbox/5/audio")).count());
		}
	}

	@Test
	public void theTwoWayMessagingPageOpens() {
		homeButton("Reach").performClick();
		Reach screen = open(home, Reach.class);
		// The Reach page is a WebView, the first child of the root view, loaded with the server's
		// reach page.
		WebView page = (WebView) ((ViewGroup) screen.findViewById(R.id.root)).getChildAt(0);
		assertEquals(standIn.server.url() + "/files/reach.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void anAccountButtonOpensTheAccountsPage() {
		HomeScreenButton maya = homeButton("Maya Rivera");
		ImageView picture = maya.getIcon(); // the child's picture from the server, not a drawable of the app
		// getCreatedFromResId returns -1 for a drawable not inflated from a resource, which tells
		// the downloaded picture apart from the app's own.
		StandIn.waitFor(() -> picture.getDrawable() != null && shadowOf(picture.getDrawable()).getCreatedFromResId() == -1);
		maya.performClick();
		AccountInfo page = open(home, AccountInfo.class);
		// The account details arrive after the page opens, so the test waits for one of them
		// before checking the rest.
		StandIn.waitFor(() -> find(page.findViewById(R.id.account_details), "Grade 3") != null);
		assertEquals("Maya Rivera", ((TextView) page.findViewById(R.id.account_title)).getText().toString());
		assertTrue(find(page.findViewById(R.id.account_details), "Concord Road Elementary School") != null);
	}

	@Test
	public void anAccountButtonWithoutIconOrPictureShowsTheAccountIcon() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Inflated with no parent and given only a label and account 201, with no icon or picture.
		// The button falls back to ic_account.
		HomeScreenButton button = (HomeScreenButton) a.getLayoutInflater().inflate(R.layout.home_screen_button, null);
		HomeScreenButton.ButtonInfo info = new HomeScreenButton.ButtonInfo();
		info.mLabel = "Maya Rivera";
		info.mExtras = new Bundle();
		info.mExtras.putInt("accountID", 201);
		button.setButtonInfo(info, a);
		assertEquals(R.drawable.ic_account, shadowOf(button.getIcon().getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anAlertTypesListOpensItsAlertsMarksThemViewedAndIsDeleted() {
		Inbox inbox = inbox();
		child(list(inbox), "Missing assignment").performClick();
		AlertList alerts = open(inbox, AlertList.class);
		// Copied because the open of AccountAssignment below overwrites started.
		Intent fromInbox = started;
		StandIn.waitFor(() -> find(list(alerts), "Fractions worksheet") != null);
		child(list(alerts), "Fractions worksheet").performClick();
		request("PUT", "alerts/901/viewed");
		// Viewing one alert sets the result extra for its type to the count still unviewed, here
		// 0. The default of -2 tells an absent extra apart from zero.
		assertEquals(0, shadowOf(alerts).getResultIntent().getIntExtra("MissingAssignment", -2));
		AccountAssignment assignment = open(alerts, AccountAssignment.class);
		assertTrue(find(assignment.findViewById(R.id.account_details), "Math 7") != null);

		// menu_edit and menu_trash on the alert list each need confirmation. They send PUT
		// alerts/viewed and then DELETE alerts.
		shadowOf(alerts).clickMenuItem(R.id.menu_edit);
		confirm();
		request("PUT", "alerts/viewed");
		shadowOf(alerts).clickMenuItem(R.id.menu_trash);
		confirm();
		request("DELETE", "alerts");
		// After the delete the extra for the type is -1. On receiving it, the inbox drops that
		// alert type's row.
		assertEquals(-1, shadowOf(alerts).getResultIntent().getIntExtra("MissingAssignment", -2));
		shadowOf(inbox).receiveResult(fromInbox, Activity.RESULT_OK, shadowOf(alerts).getResultIntent());
		StandIn.waitFor(() -> find(list(inbox), "Missing assignment") == null);
	}

	@Test
	public void anAlertListsResultReachesTheInboxRecreatedWhileItLoads() throws Exception {
		Inbox inbox = inbox();
		// The inbox's own intent, kept to rebuild it as if recreated.
		Intent toInbox = started;
		child(list(inbox), "Missing assignment").performClick();
		AlertList alerts = open(inbox, AlertList.class);
		Intent fromInbox = started;
		StandIn.waitFor(() -> find(list(alerts), "Fractions worksheet") != null);
		child(list(alerts), "Fractions worksheet").performClick();
		CountDownLatch answered = new CountDownLatch(1);
		// The new inbox's count request is held until its result has been delivered, so the result
		// arrives while the inbox is still loading. The held answer reports 0 unviewed for the
		// type, and the row must end with an empty count.
		standIn.server.on("GET alerts/count", (p, a, u) -> { answered.await();
			return new JSONObject("{alertDetail: [{alertType: 'MissingAssignment', unviewedCount: 0, description: 'Missing assignment'}]}"); });
		Inbox again = Robolectric.buildActivity(Inbox.class, toInbox).setup().get(); // as a rotation recreates it, still loading
		shadowOf(again).receiveResult(fromInbox, Activity.RESULT_OK, shadowOf(alerts).getResultIntent());
		answered.countDown();
		StandIn.waitFor(() -> find(list(again), "Missing assignment") != null);
		assertEquals(0, ((TextView) child(list(again), "Missing assignment").findViewById(R.id.alert_new_count)).getText().length());
	}

	@Test
	public void refreshPicksUpAMessageTheServerHasGained() throws Exception {
		Inbox inbox = inbox();
		synchronized(standIn.server.seed()) {
			// Adds message 7 for account 101 to the server's data while the inbox is open. Only a
			// refresh shows it, found here by its plain-text preview.
			standIn.server.seed().getJSONArray("messages").put(new JSONObject("{messageID: 7, accountID: 101, subject: 'Snow day',"
				+ " date: '2026-12-16 06:00:00', message: '<p>Schools are closed.</p>', plaintext: 'Schools are closed.'}"));
		}
		shadowOf(inbox).clickMenuItem(R.id.ab_refresh);
		StandIn.waitFor(() -> find(list(inbox), "Schools are closed.") != null);
	}
}
