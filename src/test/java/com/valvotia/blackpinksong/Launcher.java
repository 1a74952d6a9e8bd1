/*
 * Launches the player activity under Robolectric with native graphics and prints the toolbar
 * title, each track row the list has laid out, and the current-track and time labels. It then
 * draws the whole window into a bitmap and writes it as a PNG to target/screen.png.
 */
package com.valvotia.blackpinksong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app in its host: opens the launcher screen, prints what it shows and saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Audio480047 screen = AppHost.launch().get();
		View decor = screen.getWindow().getDecorView();
		System.out.println("Title: " + ((Toolbar) decor.findViewById(R.id.toolbar)).getTitle());
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// Only rows the RecyclerView has already attached as children are printed, not every
		// adapter item.
		for (int i = 0; i < recycler.getChildCount(); i++) {
			View row = recycler.getChildAt(i);
			System.out.println("Track: " + text(row, R.id.track_row_title) + " - " + text(row, R.id.track_row_description));
		}
		System.out.println("Controls: " + text(decor, R.id.track_title) + "  " + text(decor, R.id.time_current) + " / "
				+ text(decor, R.id.time_total));

		// The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/screen.png");
	}

	/**
	 * Throws if the id is absent or the view is not a TextView.
	 */
	private static CharSequence text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText();
	}
}
