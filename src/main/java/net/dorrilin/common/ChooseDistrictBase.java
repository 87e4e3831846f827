package net.dorrilin.common;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/** The screen while no district is chosen: the user finds the district by name among those the server lists; the app keeps the one picked and goes on to log in or to the home screen. */
public abstract class ChooseDistrictBase extends PLActivity {

	private final Map<String, JSONObject> districts = new HashMap<>();
	private ArrayAdapter<String> adapter;

	protected abstract Boolean organizationRequiresLogin();

	protected abstract void goToLogin();

	protected abstract void goToHomescreen();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_district);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooseDistrict(districts.get(adapter.getItem(position)));
			}
		});
		((EditText) findViewById(R.id.district_search)).addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void afterTextChanged(Editable s) {
				adapter.getFilter().filter(s);
			}
		});
		// No district's host is known yet, so the list comes from the server of the ServerUrl setting.
		JsonArrayRequestBuilder.with(PLUtil.Resource.DISTRICTS, new VolleyListener<JSONArray>(this) {
			@Override
			public void onResponse(JSONArray response) {
				for(int i = 0; i < response.length(); i++) {
					JSONObject district = response.optJSONObject(i);
					districts.put(district.optString("name"), district);
					adapter.add(district.optString("name"));
				}
			}
		}).buildAndAdd();
	}

	/** Keeps the district, its time zone and its settings, and goes on; this screen leaves the back stack. */
	private void chooseDistrict(JSONObject district) {
		SettingsManager.setString(Setting.VirtualHost, district.optString("virtualHost"));
		SettingsManager.setString(Setting.TimeZone, district.optString("timezone"));
		SettingsManager.setInteger(Setting.LoginOrganization, district.optInt("id"));
		PLUtil.storeSettings(district.optJSONObject("settings"));
		if(organizationRequiresLogin())
			goToLogin();
		else
			goToHomescreen();
		finish();
	}
}
