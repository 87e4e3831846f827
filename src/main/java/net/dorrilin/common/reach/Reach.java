package net.dorrilin.common.reach;

import android.os.Bundle;

import net.dorrilin.common.PLActivity;

/** The two-way messaging page of the "url" extra, shown in a ReachFragment. */
public class Reach extends PLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = new Bundle();
		arguments.putString("address", getIntent().getStringExtra("url"));
		setContentFragment(new ReachFragment(), arguments).setHasOptionsMenu(true);
	}
}
