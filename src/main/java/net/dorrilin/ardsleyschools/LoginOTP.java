/*
 * Finishes a passcode login: the inbox update time is cleared, the push token is registered
 * through PLUtil.execute, HomeScreen opens unless fromHome is set, and the screen closes.
 */
package net.dorrilin.ardsleyschools;

import android.content.Intent;

import net.dorrilin.common.LoginOTPBase;

import org.json.JSONObject;

public class LoginOTP extends LoginOTPBase {

	@Override
	protected void setupPushNotifications(JSONObject response) {
		PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
		PLUtil.execute(new Runnable() {
			@Override
			public void run() {
				Api.GcmTokenRegister(LoginOTP.this);
			}
		});

		if(!getIntent().getBooleanExtra("fromHome", false))
		{
			Intent i = new Intent(this, HomeScreen.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}

		finish();
		PLUtil.analyticsTrackEvent(this, "Log in");
	}

	@Override
	protected void performPasscodeLogin(JSONObject response, String input) {

		// Only a resend resets the views and shows the sent notice; otherwise nothing happens
		// here.
		if (isReload){
			resetViews();
			showOTPSentDialog();
		}
	}


}
