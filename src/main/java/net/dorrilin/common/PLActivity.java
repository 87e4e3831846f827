package net.dorrilin.common;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

/** The base of the screens: the framework's action bar, its title from the "title" extra, and Up to go back. */
public class PLActivity extends FragmentActivity {

	protected Menu action_menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		if(title != null) setTitle(title);
		ActionBar bar = getActionBar();
		if(bar != null && !isTaskRoot()) bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		action_menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			onHomePressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Up in the action bar; it goes back unless the screen says otherwise. */
	public void onHomePressed() {
		onBackPressed();
	}

	public void showError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
