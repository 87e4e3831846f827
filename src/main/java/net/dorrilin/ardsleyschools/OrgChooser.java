package net.dorrilin.ardsleyschools;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;

/** TipLineOrgChooser offering only the organizations whose ids the Setting named by "orgIdFilterSetting" holds, under the caller's title. */
public class OrgChooser extends TipLineOrgChooser {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent().hasExtra("title")) setTitle(getIntent().getStringExtra("title"));
	}

	@Override
	public void organizationsLoaded(List<Organization> orgs) {
		Set<Integer> offered = SettingsManager.getIntegerSet(Setting.fromKey(getIntent().getStringExtra("orgIdFilterSetting")));
		List<Organization> kept = new ArrayList<>();
		for(Organization org : orgs)
			if(offered.contains(org.getId())) kept.add(org);
		super.organizationsLoaded(kept);
	}
}
