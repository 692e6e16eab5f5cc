/*
 * Drives the start path from CBSplash to CBMain with no reachable backend, then checks the menu
 * grid. It checks the entry names in order, the screen class each entry starts, and the CBType
 * each one carries (id, name and colour). It also checks that list screens title their action bar
 * with the type's name and paint it in the type's colour. startToMain and screenOf are shared
 * helpers, and InfoTest and PlaceDetailTest call them too.
 */
package com.peltara.costabravacentre;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBType;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * The array order is the grid order; the tests use index i both as the grid position and to
	 * derive the expected id i + 1.
	 */
	static final String[] NAMES = {"Where to sleep", "Where to eat", "What to see", "Activities", "Kids", "Shopping", "Agenda"};

	/**
	 * No backend in these tests: the app is pointed at a local port nothing listens on.
	 */
	@Before
	public void noBackend() throws Exception {
		// Port 0 lets the system pick a free port. Closing the socket right after leaves that port
		// with no listener, so any request the app makes is refused.
		ServerSocket socket = new ServerSocket(0);
		CBConstant.qSERVER = "http://127.0.0.1:" + socket.getLocalPort() + "/ws";
		socket.close();
	}

	/**
	 * Starts from the splash as a person would. The splash must start CBMain and finish itself,
	 * and CBMain is built from the very intent it started, so it gets the same extras.
	 */
	static CBMain startToMain() {
		CBSplash splash = Robolectric.buildActivity(CBSplash.class).setup().get();
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals(CBMain.class.getName(), started.getComponent().getClassName());
		assertEquals(true, splash.isFinishing());
		return Robolectric.buildActivity(CBMain.class, started).setup().get();
	}

	@Test
	public void startOpensMainWithTheSevenEntries() {
		CBMain main = startToMain();
		GridView grid = (GridView) main.findViewById(R.id.CBMain_grid);
		assertEquals(NAMES.length, grid.getAdapter().getCount());
		for (int i = 0; i < NAMES.length; i++) {
			TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.row_type_name);
			assertEquals(NAMES[i], name.getText().toString());
		}
	}

	@Test
	public void eachEntryOpensItsScreenWithItsType() {
		CBMain main = startToMain();
		GridView grid = (GridView) main.findViewById(R.id.CBMain_grid);
		// Kids opens CBListKids and Agenda opens CBAgenda; the other five entries all open CBList.
		Class<?>[] screens = {CBList.class, CBList.class, CBList.class, CBList.class, CBListKids.class, CBList.class, CBAgenda.class};
		int[] colors = {R.color.cb1_sleep, R.color.cb2_eat, R.color.cb3_see, R.color.cb4_activities, R.color.cb5_kids, R.color.cb6_shopping, R.color.cb7_agenda};
		for (int i = 0; i < screens.length; i++) {
			shadowOf(grid).performItemClick(i);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			CBType type = new CBType(intent.getExtras());
			// Ids are one-based: grid position 0 carries id 1 and position 6 carries id 7.
			assertEquals(i + 1, type.getId());
			assertEquals(NAMES[i], type.getName());
			assertEquals(colors[i], type.getColor());
		}
	}

	@Test
	public void listScreensShowTheTypeNameInItsColour() {
		CBMain main = startToMain();
		GridView grid = (GridView) main.findViewById(R.id.CBMain_grid);
		// Positions 1, 4 and 6 open one screen of each class: CBList, CBListKids and CBAgenda. The
		// kids screen uses the same action bar id as CBList.
		int[] entries = {1, 4, 6};
		int[] bars = {R.id.actionbar_cblist, R.id.actionbar_cblist, R.id.actionbar_cbagenda};
		for (int i = 0; i < entries.length; i++) {
			shadowOf(grid).performItemClick(entries[i]);
			Intent intent = shadowOf(main).getNextStartedActivity();
			// Only create() runs, so the checks see the views as onCreate leaves them.
			ActivityController<?> screen = Robolectric.buildActivity(screenOf(intent), intent).create();
			RelativeLayout bar = (RelativeLayout) screen.get().findViewById(bars[i]);
			TextView title = (TextView) screen.get().findViewById(R.id.actionbar_title);
			CBType type = new CBType(intent.getExtras());
			assertEquals(type.getName(), title.getText().toString());
			// The resource id is resolved to a colour int first, because the bar's ColorDrawable
			// holds the colour value, not the resource id.
			assertEquals(main.getResources().getColor(type.getColor()), ((ColorDrawable) bar.getBackground()).getColor());
		}
	}

	@SuppressWarnings("unchecked")
	static Class<? extends android.app.Activity> screenOf(Intent intent) {
		try {
			return (Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
