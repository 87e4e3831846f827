package net.dorrilin.common;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/** A student's class as an alert names it ("class", the alert's JSON): the course, the student, the school and the grade. */
public class AccountClass extends PLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_page);
		try {
			JSONObject course = new JSONObject(getIntent().getStringExtra("class"));
			AccountInfo.showPage(this, course.optString("courseName"), course.optString("studentName"), course.optString("orgName"),
				getString(R.string.class_grade_placeholder, course.optString("gradeDisplay")));
		} catch(JSONException e) {
			PLLog.error("Bad class", e);
		}
	}
}
