/*
 * Launches the track screen and checks its first state: toolbar title, the titles of the rendered
 * track rows in order, and controls showing no track, zero times, play visible and pause hidden.
 */
package com.valvotia.blackpinksong;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A screen tall enough for every shipped track's row
@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void openingTheScreenShowsTitleTracksAndStoppedControls() {
		Audio480047 screen = AppHost.launch().get();

		assertEquals("Songs", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());

		RecyclerView recycler = screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		// Only rows the recycler has laid out count as children, which is why the taller screen in
		// the config is needed to see all four.
		for (int i = 0; i < recycler.getChildCount(); i++) {
			titles.add(text(recycler.getChildAt(i), R.id.track_row_title));
		}
		assertEquals(Arrays.asList("Placeholder Tone One", "Placeholder Tone Two", "Web Track Three", "Live Stream Four"), titles);

		View controls = screen.findViewById(R.id.music_controls);
		assertEquals("No track", text(controls, R.id.track_title));
		assertEquals("0:00", text(controls, R.id.time_current));
		assertEquals("0:00", text(controls, R.id.time_total));
		// In the stopped state play is shown and pause is gone, so exactly one of the two buttons
		// is visible.
		assertEquals(View.VISIBLE, controls.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, controls.findViewById(R.id.pause).getVisibility());
	}

	/**
	 * Reads the text of the TextView with this id under parent, for rows and controls alike.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
