package net.dorrilin.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.dorrilin.common.util.PLTextWatcher;

import org.json.JSONObject;

/** Log-in by the one-time code that was sent to the e-mail address or phone number the user gave: enter it, or have it sent again. */
public abstract class LoginOTPBase extends LoginBase {

	/** Called once the code is accepted and the log-in kept. */
	protected abstract void setupPushNotifications(JSONObject response);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_otp);
		setupHeaderText();
		hideChangeDistrict = true;
		((TextView) findViewById(R.id.otp_sent_text)).setText(getString(R.string.otp_sent, getIntent().getStringExtra("inputText")));
		loginInputField = findViewById(R.id.input_otp);
		loginBtn = findViewById(R.id.btn_verify_otp);
		loginInputField.addTextChangedListener(PLTextWatcher.getTextWatcher(loginInputField, loginBtn));
	}

	public void verifyOTP(View view) {
		new LoginTask(PLUtil.Resource.LOGIN_OTP_VERIFY, new Api.Parameters("personID", getIntent().getIntExtra("personID", 0))
			.add("code", loginInputField.getText().toString().trim())).execute();
	}

	public void resendOTP(View view) {
		isReload = true;
		PLUtil.setResendOTP(true);
		attemptOTPRequest(getIntent().getStringExtra("inputText"));
	}

	/** Empties the code field for the new code. */
	protected void resetViews() {
		loginInputField.setText("");
	}

	protected void showOTPSentDialog() {
		PLUtil.getAlertDialogBuilder(this)
			.setMessage(getString(R.string.otp_sent, getIntent().getStringExtra("inputText")))
			.setNeutralButton(android.R.string.ok, null)
			.show();
	}

	@Override
	protected String processSuccessfulLogin(JSONObject response) {
		String error = super.processSuccessfulLogin(response);
		if(error == null)
			setupPushNotifications(response);
		return error;
	}
}
