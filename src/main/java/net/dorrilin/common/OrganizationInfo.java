/*
 * Shows one organization's picture, name, status, address and phone. If the intent carries the
 * organization, it is shown at once. Otherwise this screen registers under the "OrganizationInfo"
 * key to be called back with the organizations, and organizationsLoaded shows the one whose id
 * equals "orgID". onDestroy cancels that registration by the same key.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;

/** The page of one school or business: its picture, name, status, address and phone. Started with the organization ("org"), or with its id ("orgID") to find among the district's. */
public class OrganizationInfo extends PLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organization_info);
		Organization org = (Organization) getIntent().getSerializableExtra("org");
		if(org != null) show(org);
		else Organization.loadOrganizationsWithCompletion("OrganizationInfo", this);
	}

	@Override
	protected void onDestroy() {
		Organization.cancelOrgLoadedCallback("OrganizationInfo");
		super.onDestroy();
	}

	@Override
	public void organizationsLoaded(List<Organization> organizations) {
		// A missing "orgID" reads as 0, so only an organization with id 0 would then match. Each
		// match calls show again and overwrites the views.
		for(Organization org : organizations)
			if(org.getId() == getIntent().getIntExtra("orgID", 0)) show(org);
	}

	private void show(Organization org) {
		// PLActivity.onCreate already set any "title" extra, so the organization's name is the
		// title only when none was given.
		if(getIntent().getStringExtra("title") == null) setTitle(org.getName());
		NetworkImageView image = findViewById(R.id.image);
		image.setDefaultImageResId(R.drawable.organization_default);
		// A null or empty image URL is passed as null, so the default drawable set just above is
		// shown instead.
		image.setImageUrl(PLUtil.validateString(org.getImage()) ? org.getImage() : null, NetworkUtil.getSharedImageLoader());
		((TextView) findViewById(R.id.name)).setText(org.getName());
		((TextView) findViewById(R.id.status)).setText(Organization.getStatusText(org.getStatusName(), org.getStatusDescription(), org.getStatusStartTime(), true));
		((TextView) findViewById(R.id.address)).setText(org.getAddressLine1());
		((TextView) findViewById(R.id.phone)).setText(org.getPhone());
	}
}
