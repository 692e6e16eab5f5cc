package com.peltara.costabravacentre;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.peltara.costabravacentre.object.CBConstant;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.GuideBackend;

/**
 * The start example: Robolectric plays the device and the stand-in backend plays the server
 * (its seed file from -Dseed=PATH, stubs/server/seed.json by default). It launches CBSplash,
 * follows it to CBMain and prints what the main screen shows, and the update question when the
 * backend reports changes. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class CBStart {

	@Test
	public void start() throws Exception {
		String seed = System.getProperty("seed");
		// With no -Dseed the file is null and the backend uses its default seed.
		GuideBackend backend = GuideBackend.start(seed != null ? new File(seed) : null);
		CBConstant.qSERVER = backend.url();
		System.out.println("Backend stand-in at " + backend.url());

		CBSplash splash = Robolectric.buildActivity(CBSplash.class).setup().get();
		// Robolectric records the activity CBSplash starts but does not launch it, so CBMain is
		// built below from that same intent.
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("CBSplash opened " + next.getComponent().getShortClassName());
		CBMain main = Robolectric.buildActivity(CBMain.class, next).setup().get();
		System.out.println("Title: " + ((TextView) main.findViewById(R.id.CBMain_title)).getText());
		GridView grid = (GridView) main.findViewById(R.id.CBMain_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.row_type_name);
			System.out.println("Menu " + (i + 1) + ": " + name.getText());
		}
		// The update question is only started once CBMain's task has finished; reading earlier
		// finds nothing.
		Backend.waitFor(main.tascaActual);
		// The question is started on the application, not on CBMain, and is null when the backend
		// reports no changes.
		Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (prompt != null)
			System.out.println(prompt.getComponent().getShortClassName() + ": " + prompt.getStringExtra("pushMessage")
					+ " (" + prompt.getIntExtra("resultUpdateCount", 0) + " tables changed)");
		backend.stop();
	}
}
