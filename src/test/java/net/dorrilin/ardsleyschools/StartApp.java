/*
 * Launches HomeScreen against the DistrictServer, waits until every home grid button has its icon,
 * then prints the window's shown texts and saves a PNG of it under target. Native graphics mode
 * lets the view tree be drawn into a real bitmap.
 */
package net.dorrilin.ardsleyschools;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.stream.IntStream;

import net.dorrilin.widget.HomeScreenButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the stand-in, points the app at it, launches the launcher
 * activity, prints the texts on the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Rule
	public final StandIn standIn = new StandIn();

	@Test
	public void start() throws Exception {
		HomeScreen screen = Robolectric.buildActivity(HomeScreen.class).setup().get();
		// The server's buttons are shown, each with its icon (Picasso's arrive last).
		ViewGroup grid = screen.findViewById(R.id.home_grid);
		// The grid must not be empty, since allMatch is true when there are no buttons; every
		// child is cast to HomeScreenButton, so a child of another type would fail the cast.
		StandIn.waitFor(() -> grid.getChildCount() > 0 && IntStream.range(0, grid.getChildCount())
			.allMatch(i -> ((HomeScreenButton) grid.getChildAt(i)).getIcon().getDrawable() != null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Picasso's fade-in
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getTitle());
		print(root);
		// The bitmap takes the decor view's laid-out size in ARGB_8888; PNG is lossless, so the
		// quality of 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try(FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}

	private static void print(View view) {
		// Texts are printed in depth-first tree order, skipping hidden and empty ones.
		if(view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
