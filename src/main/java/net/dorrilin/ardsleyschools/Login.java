/*
 * Runs the sign-in screen, with three ways in. Typed input is sorted by shape: an email or a "+1"
 * number asks for a one-time passcode through attemptOTPRequest, a plain username reopens this
 * activity with a password field, and input plus password calls attemptNewLogin. Facebook sign-in
 * goes from the LoginManager callback into ThirdPartyLoginTask. Google sign-in goes through the
 * GET_ACCOUNTS permission, the account picker, onActivityResult and GetGoogleTokenTask to
 * ThirdPartyLoginTask, and a stale token detours through ClearGoogleTokenTask. The googleLoggingIn
 * flag blocks a second Google attempt until the running one ends.
 */
package net.dorrilin.ardsleyschools;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.innovattic.font.FontTextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.LoginBase;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.loginotp.PLButtonUtils;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.PLTextWatcher;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends LoginBase
{
	/**
	 * Request code for the account picker; onActivityResult uses it to read the chosen account
	 * name.
	 */
	public static final int REQUEST_CODE_GOOGLE_NORMAL = 46645;
	/**
	 * Request code for the recovery screen GetGoogleTokenTask opens; an OK result retries the
	 * token fetch, anything else calls googleLogin again.
	 */
	public static final int GOOGLE_REQ_SIGN_IN_REQUIRED = 55664;
	/**
	 * Request code for the GET_ACCOUNTS permission prompt issued in googleLogin.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 0;

	/**
	 * Kept so thirdPartyAccountSelected can dismiss the chooser once a row is tapped.
	 */
	private AlertDialog accountChooserDialog;
	private String googleAccountName;
	/**
	 * Resolved from googleAccountName by lookupGoogleAccount; keeps its earlier value when no
	 * device account matches.
	 */
	private Account googleAccount;
	private String inputLogin;
	/**
	 * Set on entry to googleLogin and cleared on picker cancel, permission denial, an empty token,
	 * task cancel or ThirdPartyLoginTask completion.
	 */
	private boolean googleLoggingIn = false;
	/**
	 * Must receive onActivityResult, or the Facebook callback registered in onCreate never fires.
	 */
	private CallbackManager mFacebookCallbackManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setupHeaderText();

		String helpText = SettingsManager.getString(Setting.LoginHelpText, "");
		// The help text is shown only when PLUtil.validateString accepts the setting.
		if(PLUtil.validateString(helpText))
		{
			((TextView) findViewById(R.id.helpText)).setText(helpText);
			findViewById(R.id.helpText).setVisibility(View.VISIBLE);
		}

		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		loginInputField = (EditText)findViewById(R.id.input_login);
		labelInputField = (TextView)findViewById(R.id.ftv_label_input);
		labelCountryCode = (TextView)findViewById(R.id.ftv_label_country_code);
		loginBtn = (Button)findViewById(R.id.btn_input_next);
		passwordLayout = (LinearLayout)findViewById(R.id.ll_pwd_login);
		loginPasswordField = (EditText)findViewById(R.id.input_password);
		thirdPartyOptions = (LinearLayout) findViewById(R.id.ll_third_party_options);

		final String loginID = PLUtil.getLoginID();
		// A stored login ID fills both the classic username field and the new input field, and
		// Next starts enabled.
		if(PLUtil.validateString(loginID))
		{
			usernameField.setText(loginID);

			loginInputField.setText(loginID);
			PLButtonUtils.enableButton(loginBtn, true);
		}

		String input = "";
		if(getIntent().getExtras() != null)
			input = getIntent().getExtras().getString("input");

		// The "input" extra comes from this screen restarting itself for a username, so the input
		// is locked and the country code and third-party options are hidden.
		if(PLUtil.validateString(input)) {
			loginInputField.setText(input);
			loginInputField.setEnabled(false);
			labelInputField.setText(getString(R.string.Username));
			labelCountryCode.setVisibility(View.GONE);
			thirdPartyOptions.setVisibility(View.GONE);
		}

		String loginType = "";
		if(getIntent().getExtras() != null)
		loginType = getIntent().getExtras().getString("loginType");

		// USER_NAME shows the password row and turns the button into a disabled "Log in".
		if(PLUtil.validateString(loginType)){
			if(loginType.equals(net.dorrilin.common.PLUtil.LoginFields.USER_NAME.name())){
				passwordLayout.setVisibility(View.VISIBLE);
				loginBtn.setText(getResources().getString(R.string.log_in));
				PLButtonUtils.enableButton(loginBtn, false);
			}
		}
		loginInputField.addTextChangedListener(PLTextWatcher.getTextWatcher(loginInputField, loginBtn));
		loginPasswordField.addTextChangedListener(PLTextWatcher.getTextWatcher(loginPasswordField, loginBtn));

		boolean useSAML = SettingsManager.getBoolean(Setting.SamlEnabledCommunity, false);
		boolean useGoogle = SettingsManager.getBoolean(Setting.GoogleLogin, false);
		boolean useFacebook = SettingsManager.getBoolean(Setting.FacebookLogin, false);
		
		// Third-party buttons appear only outside the parent app and only for the providers whose
		// settings are on.
		if (!PLUtil.isParentApp() && (useSAML || useGoogle || useFacebook))
		{
			View viewGroup = findViewById(R.id.third_party_options);
			viewGroup.setVisibility(View.VISIBLE);
			if (useSAML)
			{
				viewGroup.findViewById(R.id.login_saml).setVisibility(View.VISIBLE);
				((FontTextView) viewGroup.findViewById(R.id.login_saml_text_view)).setText(SettingsManager.getString(Setting.SamlSsoLabel, "Single Sign-On"));
			}
			if (useGoogle)
				viewGroup.findViewById(R.id.login_google).setVisibility(View.VISIBLE);
			if (useFacebook)
			{
				viewGroup.findViewById(R.id.login_facebook).setVisibility(View.VISIBLE);
				FacebookSdk.sdkInitialize(PLApplication.getContext());
			}

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		final Button loginButton = (Button) findViewById(R.id.loginButton);
		passwordField.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Done on the classic password field clicks loginButton; returning false leaves
				// the event to default IME handling.
				if(actionId == EditorInfo.IME_ACTION_DONE)
					loginButton.performClick();

				return false;
			}
		});

		hideChangeDistrict = PLUtil.isBranded() ||
			getIntent().getBooleanExtra("fromHomeScreen", false);

		// Forgot-password is shown by default; the link opens the host's forgot-password page in
		// CustomLink.
		if (SettingsManager.getBoolean(Setting.ShowForgotPassword, true))
			findViewById(R.id.ftv_forget_password).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent i = new Intent(Login.this, CustomLink.class);
					i.putExtra("url", "https://" + PLUtil.getVirtualHost() + "/main/login/forgot-password");
					i.putExtra("title", "Login");
					startActivity(i);
				}
			});
		else
			findViewById(R.id.ftv_forget_password).setVisibility(View.GONE);

		// The terms link appears only when the community has an EULA.
		if (SettingsManager.getBoolean(Setting.HasEula, false))
		{
			findViewById(R.id.termsAndConditionsText).setVisibility(View.VISIBLE);
			findViewById(R.id.termsAndConditionsText).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent i = new Intent(Login.this, CustomLink.class);
					i.putExtra("url", "https://" + PLUtil.getVirtualHost() + "/main/login/eula");
					i.putExtra("title", "Login");
					startActivity(i);
				}
			});
		}

		// The SDK is initialized here whatever the FacebookLogin setting is, because the
		// LoginManager setup below always runs.
		FacebookSdk.sdkInitialize(PLApplication.getContext());
		// Facebook log in
		mFacebookCallbackManager = CallbackManager.Factory.create();
		// Any earlier Facebook session is logged out first, and WEB_ONLY keeps sign-in in the web
		// dialog.
		LoginManager.getInstance().logOut();
		LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
		LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
				new FacebookCallback<LoginResult>()
				{
					@Override
					public void onSuccess(LoginResult loginResult)
					{
						// The task reads AccessToken.getCurrentAccessToken itself, so loginResult
						// is not passed on.
						new ThirdPartyLoginTask().execute("FACEBOOK");
					}

				@Override
				public void onCancel() {
					PLLog.error("Facebook login cancelled.");
				}

				@Override
				public void onError(FacebookException exception) {
					PLUtil.getAlertDialogBuilder(Login.this)
					.setTitle(R.string.error)
					.setMessage("Facebook is currently unavailable. Please choose another method or try again later.")
					.setNeutralButton(android.R.string.ok, null)
					.show();
				}
			});
		 // end Facebook log in

		// pwd login
		loginPasswordField.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(actionId == EditorInfo.IME_ACTION_DONE)
					loginBtn.performClick();
				return false;
			}
		});

		// set onClickListener to the login button
		loginBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The input is trimmed but the password is used exactly as typed.
				inputLogin = loginInputField.getText().toString().trim();
				String password = loginPasswordField.getText().toString();

				if(PLUtil.validateString(inputLogin) && PLUtil.validateString(password))
					attemptNewLogin(inputLogin,password);
				else if(PLUtil.validateString(inputLogin)){
					String loginType;

					// validate email
					if(android.util.Patterns.EMAIL_ADDRESS.matcher(inputLogin).matches()) {
						loginType = net.dorrilin.common.PLUtil.LoginFields.EMAIL.name();
					} else if(inputLogin.startsWith("+1")){
						loginType = net.dorrilin.common.PLUtil.LoginFields.PHONE.name();
					} else {
						loginType = net.dorrilin.common.PLUtil.LoginFields.USER_NAME.name();
					}

					// get intent extras
					String title = "";
					if (getIntent().getExtras() != null)
						title = getIntent().getExtras().getString("title");

					// The chosen type is stored before branching, so both paths see it.
					PLUtil.setLoginField(loginType);

					// A username restarts this screen with input and loginType extras, which the
					// onCreate branches above turn into the password form.
					if(loginType.equals(net.dorrilin.common.PLUtil.LoginFields.USER_NAME.name())){
						Intent i = new Intent(Login.this, Login.class);
						i.putExtra("fromHomeScreen", true);
						i.putExtra("title", title);
						i.putExtra("input", inputLogin);
						i.putExtra("loginType", loginType);
						startActivity(i);
					} else {
						// isReload and the resend flag are cleared so the passcode request counts
						// as a first send.
						isReload = false;
						PLUtil.setResendOTP(false);
						attemptOTPRequest(inputLogin);
					}
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up acts as change-district only when public info is off and the build is not branded;
		// the menu item always does.
		boolean changeDistrict = ((item.getItemId() == R.id.menu_change_district) ||
				(item.getItemId() == android.R.id.home && !PLUtil.isPublicInfoEnabled() &&
						!PLUtil.isBranded()));

		if(changeDistrict)
		{
			PLUtil.changeDistrict(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void setMargins(View view, int left, int top, int right, int bottom) {
		// Layout params without margin support leave the view unchanged.
		if (view.getLayoutParams() instanceof MarginLayoutParams) {
			((MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
			view.requestLayout();
		}
	}

	/**
	 * Returns null on success, or the message to show: a message passed back from the base class,
	 * a no-access message, or invalid credentials.
	 */
	@Override
	protected String processSuccessfulLogin(JSONObject response)
	{
		JSONArray roleTypes;

		if(response.optBoolean("canLoginToCommunityApp"))
		{
			String s = super.processSuccessfulLogin(response);
			if (s != null)
				return s;

			PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
			// Push-token registration goes to PLUtil.execute instead of running inline in this
			// method.
			PLUtil.execute(new Runnable() {
				@Override
				public void run() {
					Api.GcmTokenRegister(Login.this);
				}
			});

			// Without a true fromHome extra, HomeScreen starts a fresh task that clears the back
			// stack; this screen finishes either way.
			if(!getIntent().getBooleanExtra("fromHome", false))
			{
				Intent i = new Intent(this, HomeScreen.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}

			finish();
			PLUtil.analyticsTrackEvent(this, "Log in");
		}
		else if ((roleTypes = response.optJSONArray("roleTypes")) != null)
		{
			// Any "ADMIN" entry selects the admin message, e.g. ["STAFF","ADMIN"] gives
			// no_access_admin.
			Boolean admin = false;
			for (int i = 0; i < roleTypes.length(); i++)
				if ("ADMIN".equals(roleTypes.optString(i)))
					admin = true;
			PLUtil.analyticsTrackEvent(this, "Invalid role type");
			return getString(admin ? R.string.no_access_admin : R.string.no_access);
		}
		else
		{
			PLUtil.analyticsTrackEvent(this, "Invalid credentials");
			return getString(R.string.invalid_login_info);
		}
		return null;
	}

	@Override
	protected void performPasscodeLogin(JSONObject response, String input) {
		// set person ID into resources
		int personID = 0;
		// personID stays 0 when the key is missing or getInt fails, and in the latter case 0 is
		// still stored.
		if(response.has("personId")) {
			try {
				personID = response.getInt("personId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			net.dorrilin.common.PLUtil.setPersonID(personID);
		}

		// switch to OTP Screen
		final String title = (getIntent().getExtras() != null) ? getIntent().getExtras().getString("title") : "";
		Intent otpIntent = new Intent(this, LoginOTP.class);
		otpIntent.putExtra("fromHomeScreen", true);
		otpIntent.putExtra("title", title);
		otpIntent.putExtra("inputText", input);
		otpIntent.putExtra("personID", personID);
		// On a resend, CLEAR_TOP returns to an existing LoginOTP and clears the screens above it
		// instead of stacking another.
		if (isReload) otpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(otpIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the Facebook manager before the Google request codes are checked.
		mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_GOOGLE_NORMAL:
			if (resultCode == RESULT_OK)
			{
				googleAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				lookupGoogleAccount();
				new GetGoogleTokenTask(this, googleAccount).execute();
			}
			else
			{
				googleLoggingIn = false;
			}
			break;

		case GOOGLE_REQ_SIGN_IN_REQUIRED:
			if (resultCode == RESULT_OK)
				new GetGoogleTokenTask(this, googleAccount).execute();
			else
				googleLogin(null);
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		// A cancelled prompt yields an empty grantResults, which takes the else branch and frees
		// the Google button.
		case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				pickGoogleAccount();
			else
				googleLoggingIn = false;
			break;
		}
	}

	public void facebookLogin(View v)
	{
		PLUtil.analyticsSendView("Login - Facebook");
		// Logging out before each attempt makes every tap start a new Facebook login that asks for
		// the email permission.
		LoginManager.getInstance().logOut();
		LoginManager.getInstance().logInWithReadPermissions(this,
				PLUtil.<String>newArrayList("email"));
	}

	public void googleLogin(View v)
	{
		if (!googleLoggingIn)
		{
			googleLoggingIn = true;
			// Without GET_ACCOUNTS, the picker waits for onRequestPermissionsResult; otherwise it
			// opens at once.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
					!= PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.GET_ACCOUNTS},
					MY_PERMISSIONS_REQUEST_READ_CONTACTS);
			else
				pickGoogleAccount();
		}
	}

	private void pickGoogleAccount()
	{
		// The picker is limited to "com.google" accounts, and alwaysPromptForAccount is true, so
		// the chooser appears even for a single account.
		Intent accountPicker = AccountPicker.newChooseAccountIntent(null, null,
				new String[] { "com.google" } , true, null,
				null, null,null);
		startActivityForResult(accountPicker, REQUEST_CODE_GOOGLE_NORMAL);
	}

	private void lookupGoogleAccount()
	{
		// If several accounts share the name, the last match wins.
		for (Account account : AccountManager.get(this).getAccounts())
			if (account.name.equals(googleAccountName))
				googleAccount = account;
	}

	public void thirdPartyAccountSelected(View view)
	{
 		if (accountChooserDialog != null)
			accountChooserDialog.dismiss();

		// The tag is the account JSONObject attached to each row in showAccountSelectionDialog.
		setAccountData((JSONObject) view.getTag());
	}

	public void setAccountData(JSONObject account)
	{
		// Stores the account's token and myID before GetUserData runs, so that task starts with
		// the new identity.
		PLUtil.setAuthToken(account.optString("token"));
		PLUtil.setLoginID(account.optString("myID"));
		new GetUserData().execute();
	}

	public void showAccountSelectionDialog(JSONArray accounts, String type)
	{
		PLUtil.analyticsSendView("Log in - Third Party - Choose Account");
		// The loading dialog from ThirdPartyLoginTask is dismissed first so the chooser is not
		// hidden behind it.
		if (loadingDialog.isShowing())
			loadingDialog.dismiss();
		ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.third_party_account_selection, null, false);
		((TextView) layout.findViewById(R.id.third_party_note)).setText(getString(R.string.third_party_multiple_account_chooser_description, type));
		// Rows go into the first child of the inflated layout.
		ViewGroup list = ((ViewGroup) layout.getChildAt(0));

		for (int i = 0; i < accounts.length(); i++)
		{
			JSONObject account = accounts.optJSONObject(i);

			// Entries that are not JSON objects are skipped and get no row.
			if (account == null)
				continue;

			// Inflate layout
			View view = getLayoutInflater().inflate(R.layout.list_row_3rd_party_login, layout, false);
			view.findViewById(R.id.content).setTag(account);

			// Set name
			((TextView) view.findViewById(R.id.account_name)).setText(account.optString("name"));

			// Set role
			((TextView) view.findViewById(R.id.account_role)).setText(account.optString("roleType"));

			// Set organizations
			JSONArray organizations = account.optJSONArray("orgNames");
			// Each organization name becomes one more text row under the row's content view.
			for (int j = 0; j < organizations.length(); j++)
			{
				TextView organizationRow = (TextView) getLayoutInflater().inflate(R.layout.text_secondary, (ViewGroup) view, false);
				organizationRow.setText(organizations.optString(j));
				((ViewGroup) view.findViewById(R.id.content)).addView(organizationRow);
			}

			// Add view
			list.addView(view);
		}

		accountChooserDialog = PLUtil.getAlertDialogBuilder(this)
			.setTitle(getString(R.string.choose_an_account))
			.setView(layout)
			.create();
		accountChooserDialog.show();
	}

	/**
	 * params[0] names the provider and, for GOOGLE, params[1] carries the token; the result is
	 * null for an unknown provider, a String error, one JSONObject account, or a JSONArray of
	 * several.
	 */
	private class ThirdPartyLoginTask extends AsyncTask<String, Void, Object>
	{
		/**
		 * Only the three-argument constructor sets these; account and token matter only when the
		 * Google token has to be cleared.
		 */
		WeakReference<Activity> activity;
		Account account;
		String token;
		String type;

		ThirdPartyLoginTask(Activity activity, Account account, String token)
		{
			this.activity = new WeakReference<Activity>(activity);
			this.account = account;
			this.token = token;
		}

		ThirdPartyLoginTask()
		{
		}

		@Override
		protected void onPreExecute()
		{
			// Cancelling the shared loading dialog cancels this task.
			loadingDialog.setOnCancelListener(new OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					ThirdPartyLoginTask.this.cancel(true);
					dialogInterface.dismiss();
					// A cancelled task skips onPostExecute, so the Google log-in may be tapped again from here.
					googleLoggingIn = false;
				}
			});
			loadingDialog.show();
		}

		@Override
		protected Object doInBackground(String... params)
		{
			ApiJsonObjectRequest apiFuture;
			switch (params[0])
			{
				case "GOOGLE":
					type = "Google";
					apiFuture = Api.GoogleLogin(params[1], new VolleyFuture<JSONObject>());
					break;

				case "FACEBOOK":
					type = "Facebook";
					apiFuture = Api.FacebookLogin(AccessToken.getCurrentAccessToken().getToken(), new VolleyFuture<JSONObject>());
					break;

				default:
					return null;
			}

			try
			{
				// An "ERROR" key returns its text; otherwise "SUCCESS" holds the accounts, e.g.
				// two entries return the array for the chooser and one returns its only object.
				JSONObject response = apiFuture.get();
				if (response.has("ERROR"))
					return response.optString("ERROR");
				JSONArray data = response.optJSONArray("SUCCESS");
				if (data.length() > 1)
					return data;
				return data.optJSONObject(0);
			}
			catch (InterruptedException | ExecutionException e)
			{
				// A failed or interrupted request becomes the generic login error.
				return getString(R.string.error_logging_in);
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The listener is detached so later cancels of the shared dialog cannot reach a
			// finished task.
			loadingDialog.setOnCancelListener(null);
			String loginError = null;
			// This exact server message is checked before the String case, so it triggers clearing
			// the token and fetching a new one instead of an error dialog.
			if (result == null)
				loginError = getString(R.string.loading_error);
			else if (result.equals("Google authentication error. Update the access token."))
				new ClearGoogleTokenTask(Login.this, account, token).execute();
			else if (result instanceof String)
				loginError = (String) result;
			else if (result instanceof JSONObject)
				setAccountData((JSONObject) result);
			else if (result instanceof JSONArray)
			{
				JSONArray accounts = (JSONArray) result;
				showAccountSelectionDialog(accounts, type);
			}

			if (loginError != null)
				showErrorDialog(loginError);
			// Reset on every outcome so Google sign-in can be tried again.
			googleLoggingIn = false;
		}
	}

	/**
	 * Invalidates a rejected Google token with GoogleAuthUtil.clearToken, then starts a fresh
	 * GetGoogleTokenTask, or shows an error if clearing failed; it does nothing once the activity
	 * is gone.
	 */
	private static class ClearGoogleTokenTask extends AsyncTask<Void, Void, Boolean>
	{
		WeakReference<Activity> activity;
		Account account;
		String token;

		ClearGoogleTokenTask(Activity activity, Account account, String token)
		{
			this.activity = new WeakReference<Activity>(activity);
			this.account = account;
			this.token = token;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				GoogleAuthUtil.clearToken(activity.get().getApplicationContext(), token);
			}
			catch (IOException | GoogleAuthException e)
			{
				PLLog.error(e.getMessage());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			Login login = (Login) activity.get();
			if (login == null)
				return;

			if (result)
				new GetGoogleTokenTask(login, account).execute();
			else
				login.showErrorDialog(login.getString(R.string.loading_error));
		}
	}

	/**
	 * Fetches a "profile email" OAuth token off the main thread and hands it to
	 * ThirdPartyLoginTask. When user consent is needed, it opens the recovery screen under
	 * GOOGLE_REQ_SIGN_IN_REQUIRED and returns null, which resets the flag and hides the loading
	 * state.
	 */
	private static class GetGoogleTokenTask extends AsyncTask<Void, Void, String>
	{
		WeakReference<Activity> activity;
		Account account;

		GetGoogleTokenTask(Activity activity, Account account)
		{
			this.activity = new WeakReference<Activity>(activity);
			this.account = account;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String accountName = account.name;
			String token = null;
			try
			{
				token = GoogleAuthUtil.getToken(activity.get().getApplicationContext(), accountName, "oauth2:profile email");
			}
			catch (IOException e)
			{
				PLLog.error(e.getMessage());
			}
			catch (UserRecoverableAuthException e)
			{
				activity.get().startActivityForResult(e.getIntent(), GOOGLE_REQ_SIGN_IN_REQUIRED);
			}
			catch (GoogleAuthException e)
			{
				PLLog.error(e.getMessage());
			}
			return token;
		}

		@Override
		protected void onPostExecute(String token)
		{
			Login login = (Login) activity.get();
			if (login == null)
				return;
			if (TextUtils.isEmpty(token))
			{
				login.googleLoggingIn = false;
				login.hideLoginLoading();
			}
			else
			{
				// ThirdPartyLoginTask is an inner class, so it must be created through a Login
				// instance.
				login.new ThirdPartyLoginTask(login, account, token).execute("GOOGLE", token);
			}
		}
	}

	/**
	 * Cancels a still running OTP request when the screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		// cancel(false) lets the background work finish but skips onPostExecute, so no UI is
		// touched after destruction.
		if(otpRequestTask != null && otpRequestTask.getStatus() == AsyncTask.Status.RUNNING)
		otpRequestTask.cancel(false);

		super.onDestroy();
	}
}
