package net.dorrilin.ardsleyschools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public final StandIn standIn = new StandIn();

	/** The message of the latest dialog that is not the loading one, once there is one. */
	private static String errorShown() {
		// ProgressDialog is an AlertDialog, so the loading dialog is skipped until a message
		// dialog is the latest one. Dismissing it and resetting the shadow's record makes the next
		// call wait for a new dialog instead of returning this one again.
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String m = String.valueOf(shadowOf(d).getMessage());
		d.dismiss();
		ShadowAlertDialog.reset();
		return m;
	}

	/**
	 * setText fires the field's text watchers as typing would, which is what drives the district
	 * search.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void withNoDistrictTheUserChoosesItByName() {
		SettingsManager.clear();
		SettingsManager.setString(Setting.ServerUrl, standIn.server.url());
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		Intent first = shadowOf(home).getNextStartedActivity();
		assertEquals(ChooseDistrict.class.getName(), first.getComponent().getClassName());
		ChooseDistrict screen = Robolectric.buildActivity(ChooseDistrict.class, first).setup().get();
		ListView list = screen.findViewById(android.R.id.list);
		// The list loads asynchronously with the one district. A search matching nothing empties
		// it, a matching one brings it back, and each change is polled for.
		StandIn.waitFor(() -> list.getCount() == 1);
		type(screen, R.id.district_search, "nowhere");
		StandIn.waitFor(() -> list.getCount() == 0);
		type(screen, R.id.district_search, "union");
		StandIn.waitFor(() -> list.getCount() == 1);
		// Choosing the district stores its virtual host, time zone, public-info flag and
		// organization. It then starts the home screen and finishes.
		list.performItemClick(null, 0, 0);
		assertEquals("ardsley", PLUtil.getVirtualHost());
		assertEquals("America/New_York", SettingsManager.getString(Setting.TimeZone, null));
		assertTrue(PLUtil.isPublicInfoEnabled());
		assertEquals(1, SettingsManager.getInteger(Setting.LoginOrganization, 0));
		assertEquals(HomeScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void forcedLoginGoesToLogin() throws Exception {
		SettingsManager.delete(Setting.VirtualHost);
		// With no virtual host stored and LoginForced in the district's settings, choosing the
		// district must lead to Login instead of the home screen.
		standIn.server.seed().getJSONObject("district").getJSONObject("settings").put("LoginForced", true);
		ChooseDistrict screen = Robolectric.buildActivity(ChooseDistrict.class).setup().get();
		ListView list = screen.findViewById(android.R.id.list);
		StandIn.waitFor(() -> list.getCount() == 1);
		list.performItemClick(null, 0, 0);
		assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logsInWithUserNameAndPassword() {
		Login first = Robolectric.buildActivity(Login.class).setup().get();
		type(first, R.id.input_login, "jrivera");
		// The first Login step takes an identifier. A user name leads to a second Login whose
		// loginType is USER_NAME.
		first.findViewById(R.id.btn_input_next).performClick();
		Intent step = shadowOf(first).getNextStartedActivity();
		assertEquals("USER_NAME", step.getStringExtra("loginType"));

		Login login = Robolectric.buildActivity(Login.class, step).setup().get();
		// Next stays disabled until a password is typed.
		assertFalse(login.findViewById(R.id.btn_input_next).isEnabled());
		type(login, R.id.input_password, "wrong");
		login.findViewById(R.id.btn_input_next).performClick();
		// A wrong password shows invalid_login_info and leaves the user logged out.
		assertEquals(login.getString(R.string.invalid_login_info), errorShown());
		assertFalse(PLUtil.isLoggedIn());

		type(login, R.id.input_password, "apple123");
		login.findViewById(R.id.btn_input_next).performClick();
		// On success the stored token must be one the server issued. Home is started with
		// FLAG_ACTIVITY_CLEAR_TASK, so the log-in screens are cleared from the task.
		StandIn.waitFor(login::isFinishing);
		assertTrue(standIn.server.tokens.containsKey(SettingsManager.getString(Setting.AuthToken, null)));
		assertEquals("jrivera", PLUtil.getLoginID());
		assertEquals(101, PLUtil.getMyAccountID());
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	@Test
	public void logsInWithACodeSentByEmail() {
		Login first = Robolectric.buildActivity(Login.class).setup().get();
		type(first, R.id.input_login, "nobody@example.com");
		first.findViewById(R.id.btn_input_next).performClick();
		assertEquals("No account uses nobody@example.com.", errorShown());

		type(first, R.id.input_login, "jordan.rivera@example.com");
		first.findViewById(R.id.btn_input_next).performClick();
		// The code screen starts only after the server answers, so the test peeks until an intent
		// is there and only then takes it.
		StandIn.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
		Intent otp = shadowOf(first).getNextStartedActivity();
		assertEquals(LoginOTP.class.getName(), otp.getComponent().getClassName());
		assertEquals(5001, otp.getIntExtra("personID", 0));
		String firstCode = standIn.server.otpCodes.get(5001);

		LoginOTP screen = Robolectric.buildActivity(LoginOTP.class, otp).setup().get();
		screen.findViewById(R.id.btn_resend_otp).performClick();
		assertEquals(screen.getString(R.string.otp_sent, "jordan.rivera@example.com"), errorShown());
		assertTrue(standIn.lastReceived().toString().contains("\"resend\":true"));
		// The first code is used only to pick a wrong one: whichever of 000000 or 000001 differs
		// from it.
		type(screen, R.id.input_otp, firstCode.equals("000000") ? "000001" : "000000");
		screen.findViewById(R.id.btn_verify_otp).performClick();
		assertEquals("The code is not right.", errorShown());

		// The code is read again here, as the resend may have replaced it.
		type(screen, R.id.input_otp, standIn.server.otpCodes.get(5001));
		screen.findViewById(R.id.btn_verify_otp).performClick();
		StandIn.waitFor(screen::isFinishing);
		assertTrue(PLUtil.isLoggedIn());
		assertEquals(HomeScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void googleAccountFromTheServerLogsIn() throws Exception {
		SettingsManager.setBoolean(Setting.GoogleLogin, true);
		SettingsManager.setBoolean(Setting.FacebookLogin, true);
		// These Api calls go straight to the server and block on the VolleyFuture. The Google
		// answer's SUCCESS entry is kept for setAccountData below, while the Facebook answer
		// carries ERROR.
		JSONObject answer = Api.GoogleLogin("taylor.chen@example.com", new VolleyFuture<JSONObject>()).get();
		assertEquals("Ardsley High School", answer.getJSONArray("SUCCESS").getJSONObject(0).getJSONArray("orgNames").getString(0));
		assertTrue(Api.FacebookLogin("x@example.com", new VolleyFuture<JSONObject>()).get().has("ERROR"));

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.googleLogin(null);   // no Play services here: only the permission request goes out
		login.facebookLogin(null);
		// Passing the SUCCESS entry completes the log-in as a third-party sign-in would.
		login.setAccountData(answer.getJSONArray("SUCCESS").getJSONObject(0));
		StandIn.waitFor(login::isFinishing);
		assertEquals("tchen", PLUtil.getLoginID());
		assertTrue(PLUtil.isLoggedIn());
	}

	@Test
	public void cancellingTheGoogleLogInLetsTheUserTryAgain() throws Exception {
		// With GET_ACCOUNTS granted, googleLogin starts the account picker instead of asking for
		// the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.googleLogin(null);
		assertNotNull(shadowOf(login).getNextStartedActivity()); // the account picker
		// Play services' token goes to the log-in task (as GetGoogleTokenTask does; there are no Play services here).
		AsyncTask<String, ?, ?> task = ReflectionHelpers.<AsyncTask<String, ?, ?>>callConstructor((Class) Class.forName(Login.class.getName() + "$ThirdPartyLoginTask"),
			ClassParameter.from(Login.class, login), ClassParameter.from(Activity.class, login),
			ClassParameter.from(Account.class, new Account("taylor.chen@example.com", "com.google")), ClassParameter.from(String.class, "token"));
		// The private task is built through reflection with an account and token, then run.
		// Cancelling its loading dialog must leave Login able to start the picker again, which the
		// second googleLogin checks.
		task.execute("GOOGLE", "token");
		ShadowDialog.getLatestDialog().cancel(); // the user cancels the loading dialog
		shadowOf(android.os.Looper.getMainLooper()).idle();
		login.googleLogin(null);
		assertNotNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void singleSignOnThroughTheDistrictsPageLogsIn() throws Exception {
		standIn.server.seed().getJSONObject("district").getJSONObject("settings").put("SamlEnabledCommunity", true);
		Robolectric.buildActivity(HomeScreen.class).setup();
		// SAML being enabled in the seed reaches the settings only once the home screen has
		// fetched the district, hence the wait.
		StandIn.waitFor(() -> SettingsManager.getBoolean(Setting.SamlEnabledCommunity, false));
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertTrue(login.findViewById(R.id.login_saml).isShown());
		login.findViewById(R.id.login_saml).performClick();
		// The sign-on page is a WebView, the first child of the latest dialog's content view.
		WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(standIn.server.url() + "/files/saml-login.html", shadowOf(page).getLastLoadedUrl());

		// The page's part: its form is sent as the user signs in, and the page leads where the answer says.
		HttpURLConnection form = (HttpURLConnection) new URL(standIn.server.url() + "/api/v1/saml/login").openConnection();
		form.setDoOutput(true);
		form.getOutputStream().write("loginID=jrivera&password=apple123".getBytes());
		String answer = new String(form.getInputStream().readAllBytes());
		// The regex takes the value after url= up to the next double quote in the form's answer.
		// The page's WebViewClient must return true for it, handling the URL itself, and the
		// log-in must then finish.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, answer.replaceAll("(?s).*url=([^\"]*)\".*", "$1")));
		StandIn.waitFor(login::isFinishing);
		assertEquals("jrivera", PLUtil.getLoginID());
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class, shadowOf(login).getNextStartedActivity()).setup().get();
		StandIn.waitFor(() -> CalendarTest.shows(home.findViewById(R.id.home_grid), "Maya Rivera"));
	}

	@Test
	public void logOutReloadsOrGoesToLogin() throws Exception {
		SettingsManager.setString(Setting.GcmToken, "device-1");
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		// The token is set after the home screen is built, so the broadcast below has a logged-in
		// state to clear.
		SettingsManager.setString(Setting.AuthToken, standIn.server.tokenFor(101));
		// The first two requests after this count must include the log-out and a home-screen
		// reload; their order is not checked.
		int before = standIn.server.received.size();
		PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(PLUtil.isLoggedIn());
		StandIn.waitFor(() -> standIn.server.received.size() >= before + 2);
		String sent = standIn.server.received.subList(before, before + 2).toString();
		assertTrue(sent, sent.contains("userLogout") && sent.contains("home-screen"));
		// The reload's answer is shown before the district's setting changes, so its old settings don't come after.
		// (Requests that earlier tests cancelled may stay in the queue's set.)
		java.util.Set<com.android.volley.Request<?>> inFlight = ReflectionHelpers.getField(ReflectionHelpers.getField(NetworkUtil.getInstance(), "queue"), "mCurrentRequests");
		// Reflection reads the set of current requests in Volley's RequestQueue. Finished requests
		// leave that set, so once only cancelled ones remain, the reload has been answered.
		StandIn.waitFor(() -> {
			synchronized(inFlight) {
				return inFlight.stream().allMatch(com.android.volley.Request::isCanceled);
			}
		});
		// Without LoginForced, a log-out keeps the home screen open.
		assertFalse(home.isFinishing());

		// With LoginForced both in the seed and stored locally, a second log-out starts Login and
		// finishes the home screen.
		standIn.server.seed().getJSONObject("district").getJSONObject("settings").put("LoginForced", true);
		SettingsManager.setBoolean(Setting.LoginForced, true);
		PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}
}
