package net.dorrilin.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLNetworkImageView;

import org.json.JSONObject;

/** An account's page, from the server by "accountID": its picture, name, school, grade and how to reach it. */
public class AccountInfo extends PLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_page);
		Api.AccountGet(getIntent().getIntExtra("accountID", 0), new VolleyListener<JSONObject>(this) {
			@Override
			public void onResponse(JSONObject account) {
				super.onResponse(account);
				((PLNetworkImageView) findViewById(R.id.account_picture)).setImageUrl(account.optString("profilePicUrl"));
				String grade = account.optString("grade");
				showPage(AccountInfo.this, account.optString("name"), account.optString("orgName"),
					grade.isEmpty() ? "" : getString(R.string.grade_placeholder, grade), account.optString("email"), account.optString("phone"));
			}
		});
	}

	/** Shows the title, and each detail that is not empty on its own line. */
	static void showPage(Activity page, String title, String... details) {
		((TextView) page.findViewById(R.id.account_title)).setText(title);
		StringBuilder text = new StringBuilder();
		for(String detail : details)
			if(PLUtil.validateString(detail)) text.append(text.length() == 0 ? "" : "\n").append(detail);
		((TextView) page.findViewById(R.id.account_details)).setText(text);
	}
}
