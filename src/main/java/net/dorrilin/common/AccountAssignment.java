package net.dorrilin.common;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/** An assignment as an alert names it ("assignment", the alert's JSON): its name, the course, the student and the score. */
public class AccountAssignment extends PLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_page);
		try {
			JSONObject assignment = new JSONObject(getIntent().getStringExtra("assignment"));
			String score = assignment.optString("score");
			AccountInfo.showPage(this, assignment.optString("description"), assignment.optString("courseName"),
				assignment.optString("studentName"), getString(R.string.score_placeholder, score.isEmpty() ? assignment.optString("grade") : score));
		} catch(JSONException e) {
			PLLog.error("Bad assignment", e);
		}
	}
}
