package net.dorrilin.common.reach;

import android.os.Bundle;
import android.widget.FrameLayout;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.R;

/** The two-way messaging page of the "url" extra, shown in a ReachFragment. */
public class Reach extends PLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.root);
		setContentView(frame);
		Bundle arguments = new Bundle();
		arguments.putString("address", getIntent().getStringExtra("url"));
		ReachFragment fragment = new ReachFragment();
		fragment.setArguments(arguments);
		fragment.setHasOptionsMenu(true);
		getSupportFragmentManager().beginTransaction().add(R.id.root, fragment).commit();
	}
}
