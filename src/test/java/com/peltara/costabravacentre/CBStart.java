package com.peltara.costabravacentre;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: Robolectric plays the device. It launches CBSplash, follows it to CBMain
 * and prints what the main screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class CBStart {

	@Test
	public void start() {
		CBSplash splash = Robolectric.buildActivity(CBSplash.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("CBSplash opened " + next.getComponent().getShortClassName());
		CBMain main = Robolectric.buildActivity(CBMain.class, next).setup().get();
		System.out.println("Title: " + ((TextView) main.findViewById(R.id.CBMain_title)).getText());
		GridView grid = (GridView) main.findViewById(R.id.CBMain_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.row_type_name);
			System.out.println("Menu " + (i + 1) + ": " + name.getText());
		}
	}
}
