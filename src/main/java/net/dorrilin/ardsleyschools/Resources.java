/*
 * Hosts a ResourceFragment in a full-size LinearLayout and passes menu creation and selection on
 * to it. Intent extras are copied into the fragment arguments, and missing IDs are taken from the
 * objects. It also downloads a PDF resource through PLActivity's download support, then opens it
 * or shows an error.
 */
package net.dorrilin.ardsleyschools;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.model.DistrictResource;
import net.dorrilin.common.model.Organization;

public class Resources extends PLActivity {
	/**
	 * ResourceFragment uses this code to recognize the organization chooser's result.
	 */
	public static final int CHOOSE_ORG_REQUEST_CODE = 12;

	public static final String ORGS_WITH_RESOURCES_SETTING = "orgsWithResources";

	public static final String ORGANIZATION_KEY = "org";
	public static final String ORGANIZATION_ID_KEY = "orgID";
	public static final String PARENT_KEY = "parentResource";
	public static final String PARENT_ID_KEY = "parentID";
	public static final String LAST_VIEWED_ORG_ID = "lastResourcesOrgID";

	private ResourceFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		// The ID lets the fragment transaction put the fragment into this root.
		root.setId(R.id.root);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);

		Bundle extras = getIntent().getExtras();

		DistrictResource parent = null;
		Organization org = null;
		int parentID = 0;
		int orgID = 0;

		if (extras != null) {
			parent = (DistrictResource) extras.get(PARENT_KEY);
			org = (Organization) extras.get(ORGANIZATION_KEY);
			parentID = extras.getInt(PARENT_ID_KEY, 0);
			orgID = extras.getInt(ORGANIZATION_ID_KEY, 0);
		}

		Bundle args = new Bundle();
		args.putSerializable(PARENT_KEY, parent);
		args.putSerializable(ORGANIZATION_KEY, org);
		// An explicit ID wins, then the object's ID, then 0; for example, parentID 0 with a parent
		// whose ID is 12 gives 12.
		args.putInt(PARENT_ID_KEY, parentID != 0 ? parentID : parent != null ? parent.getId() : 0);
		args.putInt(ORGANIZATION_ID_KEY, orgID != 0 ? orgID : org != null ? org.getId() : 0);

		fragment = new ResourceFragment();
		fragment.setArguments(args);

		getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The fragment's menu is built by calling it directly.
		fragment.onCreateOptionsMenu(menu, getMenuInflater());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment handles an item first; unhandled items go to the superclass.
		return fragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Set by downloadPdfResource and read when the download ends, so it names the resource being
	 * fetched.
	 */
	private DistrictResource selectedResource;

	public void downloadPdfResource(DistrictResource r) {
		selectedResource = r;
		AsyncTask<Void, ?, ?> downloadUrlTask = this.downloadUrl(r.getUrl(), true, true, false);
		downloadUrlTask.execute();

		PLUtil.analyticsTrackEvent(this, "View resource");
	}

	@Override
	public void onDownloadUrlComplete(String url, boolean success) {
		if (success) {
			File downloadedFile = PLUtil.getCachedFile(url);
			// The name comes from selectedResource, which downloadPdfResource sets before the
			// download starts.
			PLUtil.openPDF(this, downloadedFile, selectedResource.getName(), url);

		} else {
			new AlertDialog.Builder(this).setMessage(R.string.error_downloading_resource).create().show();
		}

		// Cleared after success or failure, as on cancellation.
		selectedResource = null;
		super.onDownloadUrlComplete(url, success);
	}

	@Override
	public void onDownloadUrlCancelled(String url) {
		selectedResource = null;

		super.onDownloadUrlCancelled(url);
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Resources";
	}
}
