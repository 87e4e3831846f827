package net.dorrilin.ardsleyschools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.widget.GridLayout;
import net.dorrilin.widget.HomeScreenButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Rule
	public final StandIn standIn = new StandIn();

	/**
	 * Walks the grid's children, casting each to HomeScreenButton, and returns the first whose
	 * label equals the text exactly. It returns null while no such button exists, so callers can
	 * poll until the server's buttons arrive.
	 */
	private static HomeScreenButton button(HomeScreen screen, String label) {
		ViewGroup grid = screen.findViewById(R.id.home_grid);
		for(int i = 0; i < grid.getChildCount(); i++) {
			HomeScreenButton b = (HomeScreenButton) grid.getChildAt(i);
			if(b.getLabel().getText().toString().equals(label)) return b;
		}
		return null;
	}

	@Test
	public void showsTheServersButtonsAndATapStartsItsScreen() {
		HomeScreen screen = Robolectric.buildActivity(HomeScreen.class).setup().get();
		// The grid fills only after the server answers, so the test polls for the button instead
		// of asserting at once.
		StandIn.waitFor(() -> button(screen, "Lunch Payments") != null);
		assertTrue(SettingsManager.getBoolean(Setting.PublicInfoEnabled, false));

		button(screen, "Lunch Payments").performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(CustomLink.class.getName(), started.getComponent().getClassName());
		assertEquals(standIn.server.url() + "/files/lunch-payments.html", started.getStringExtra("url"));
		assertEquals("Lunch Payments", started.getStringExtra("title"));
	}

	@Test
	public void aGridMadeInCodeLaysOutThreeColumns() {
		GridLayout grid = new GridLayout(PLApplication.getContext());
		// With three columns across 300 px, children 0 to 2 fill the first row and child 3 wraps
		// to the second. So child 3 shares child 0's left edge and sits lower.
		for(int i = 0; i < 4; i++) grid.addView(new View(PLApplication.getContext()));
		grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 300, 300);
		assertEquals(grid.getChildAt(0).getLeft(), grid.getChildAt(3).getLeft());
		assertTrue(grid.getChildAt(3).getTop() > grid.getChildAt(0).getTop());
	}

	@Test
	public void showsTheCachedAnswerWhileTheServerCannotBeReached() throws Exception {
		// Stopping the server first forces the screen onto the cached file written next. The mode
		// 0 passed here is Context.MODE_PRIVATE.
		standIn.server.stop();
		try(FileOutputStream out = PLApplication.getContext().openFileOutput("home_screen.json", 0)) {
			out.write("{\"buttons\":[{\"type\":\"LINK\",\"label\":\"Cached\",\"url\":\"http://127.0.0.1/x\"}]}".getBytes());
		}
		HomeScreen screen = Robolectric.buildActivity(HomeScreen.class).setup().get();
		// There is no wait here: the cached button must already be in the grid when setup returns.
		assertEquals("Cached", button(screen, "Cached").getLabel().getText().toString());
	}
}
