package net.dorrilin.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;

import org.json.JSONObject;

/** The base of the log-in screens: log-in by user name and password or by a one-time code, the stored log-in, and errors in dialogs. */
public abstract class LoginBase extends PLActivity {

	protected EditText usernameField, passwordField, loginInputField, loginPasswordField;
	protected TextView labelInputField, labelCountryCode;
	protected Button loginBtn;
	protected LinearLayout passwordLayout, thirdPartyOptions;
	protected boolean hideChangeDistrict, isReload;
	protected ProgressDialog loadingDialog;
	protected AsyncTask<?, ?, ?> otpRequestTask;

	/** Called with the answer to a one-time code request for the input (the e-mail address or phone number). */
	protected abstract void performPasscodeLogin(JSONObject response, String input);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.logging_in));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		menu.findItem(R.id.menu_change_district).setVisible(!hideChangeDistrict);
		return super.onCreateOptionsMenu(menu);
	}

	/** The screen's title, unless the caller gave one. */
	protected void setupHeaderText() {
		if(getIntent().getStringExtra("title") == null)
			setTitle(R.string.log_in);
	}

	protected void attemptNewLogin(String loginID, String password) {
		new LoginTask(PLUtil.Resource.LOGIN, new Api.Parameters("loginID", loginID).add("password", password)).execute();
	}

	/** Asks the server to send a one-time code to the e-mail address or phone number. */
	protected void attemptOTPRequest(final String input) {
		otpRequestTask = new LoginTask(PLUtil.Resource.LOGIN_OTP_SEND, new Api.Parameters("loginID", input)
				.add("loginField", SettingsManager.getString(Setting.LoginField, null))
				.add("resend", SettingsManager.getBoolean(Setting.ResendOTP, false))) {
			@Override
			protected void answered(JSONObject response) {
				performPasscodeLogin(response, input);
			}
		}.execute();
	}

	/** Keeps the log-in of an account that may use the app; returns the error to show, or null. */
	protected String processSuccessfulLogin(JSONObject response) {
		if(PLUtil.validateString(response.optString("token")))
			PLUtil.setAuthToken(response.optString("token"));
		if(!PLUtil.isLoggedIn())
			return getString(R.string.error_logging_in);
		PLUtil.setLoginID(response.optString("myID", PLUtil.getLoginID()));
		PLUtil.setPersonID(response.optInt("personId"));
		SettingsManager.setInteger(Setting.MyAccountID, response.optInt("accountID"));
		return null;
	}

	/** Single sign-on: the district's log-in page that the settings name, shown over this screen. The page ends by leading to
	 * the app's return address with the account's token, which finishes the log-in; leaving the page leaves the user here. */
	public void samlLogin(View view) {
		final Dialog page = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		WebView web = new WebView(this);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(!url.startsWith(getPackageName() + "://saml-login"))
					return false;
				page.dismiss();
				PLUtil.setAuthToken(Uri.parse(url).getQueryParameter("token"));
				new GetUserData().execute();
				return true;
			}
		});
		web.loadUrl(SettingsManager.getString(Setting.SamlSsoUrl, null));
		page.setContentView(web);
		page.show();
	}

	public void showErrorDialog(String message) {
		hideLoginLoading();
		PLUtil.getAlertDialogBuilder(this)
			.setTitle(R.string.error)
			.setMessage(message)
			.setNeutralButton(android.R.string.ok, null)
			.show();
	}

	public void hideLoginLoading() {
		loadingDialog.dismiss();
	}

	/** A log-in request sent while the loading dialog shows. An "ERROR" answer or a failure shows as an error; by default an answer finishes the log-in. */
	protected class LoginTask extends AsyncTask<Void, Void, JSONObject> {

		private final JsonObjectRequestBuilder request;

		protected LoginTask(PLUtil.Resource resource, Api.Parameters params) {
			request = JsonObjectRequestBuilder.with(resource, new VolleyFuture<JSONObject>());
			if(params != null)
				request.withParams(params);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return request.buildAndAdd().getOrNull();
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			hideLoginLoading();
			if(response == null || response.has("ERROR"))
				showErrorDialog(response == null ? getString(R.string.loading_error) : response.optString("ERROR"));
			else
				answered(response);
		}

		protected void answered(JSONObject response) {
			String error = processSuccessfulLogin(response);
			if(error != null) {
				PLUtil.setAuthToken(null);
				showErrorDialog(error);
			}
		}
	}

	/** Finishes the log-in with the account of the stored token. */
	public class GetUserData extends LoginTask {

		public GetUserData() {
			super(PLUtil.Resource.LOGIN_USER, null);
		}
	}
}
