/*
 * Robolectric tests for the place list screens, CBList and CBListKids, run against the server of
 * the Backend rule. Each test reaches a list the way a user does: fromMenu starts the app to the
 * main menu and clicks a grid cell, and openList builds CBList from the intent that click
 * recorded, then waits on its current query, tascaActual, before any check. The tests then drive
 * rows, paging, the filter and city panels, the map, its info windows and the orientation sensor,
 * and check myPlaces and the views. The helpers are static so other test classes can reuse them;
 * UpdateOfflineTest calls fromMenu and text.
 */
package com.peltara.costabravacentre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.peltara.costabravacentre.common.MyMapFragment;
import com.peltara.costabravacentre.object.CBCategory;
import com.peltara.costabravacentre.object.CBCity;
import com.peltara.costabravacentre.object.CBPlace;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaceListTest {

	/**
	 * Positions of cells in the main grid of CBMain that fromMenu clicks; the titles checked below
	 * show EAT opens the eating list and KIDS the kids list.
	 */
	static final int SLEEP = 0, EAT = 1, KIDS = 4, SHOP = 5;

	/**
	 * A JUnit rule field is created again for every test instance, so each test gets its own
	 * backend; aBackendDownStopsLoadingWithItsMessage stops its server to make every query fail.
	 */
	@Rule
	public Backend backend = new Backend();

	/**
	 * The intent CBMain starts for a menu entry, from the app's start.
	 */
	static Intent fromMenu(int position) {
		// Runs the app from its start up to the main menu activity; the grid click and the intent
		// it starts are read through that activity's shadow.
		CBMain main = MainMenuTest.startToMain();
		shadowOf((GridView) main.findViewById(R.id.CBMain_grid)).performItemClick(position);
		// Under Robolectric the click does not launch the list; the shadow only records the
		// intent, which callers then hand to buildActivity themselves.
		return shadowOf(main).getNextStartedActivity();
	}

	static CBList openList(int position) throws Exception {
		// setup takes the activity through create, start and resume; the first query is then held
		// in tascaActual and myPlaces is not ready until it has ended.
		CBList list = Robolectric.buildActivity(CBList.class, fromMenu(position)).setup().get();
		Backend.waitFor(list.tascaActual);
		return list;
	}

	static View row(ListView list, int position) {
		// Passing null as the recycled view makes the adapter inflate a fresh row each time;
		// compassArrowsTurnWithTheOrientationSensor passes a used row instead.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void scrollToEnd(ListView list) {
		// Selecting the last row and idling the main looper lets the scroll handling run, which is
		// what asks for the next page.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithTheFirstPageNearestFirstAndPagesToTheEnd() throws Exception {
		CBList list = openList(EAT);
		TextView title = (TextView) list.findViewById(R.id.actionbar_title);
		assertEquals("Where to eat", title.getText().toString());
		assertEquals(list.getResources().getColor(R.color.cb2_eat),
				((ColorDrawable) list.findViewById(R.id.actionbar_cblist).getBackground()).getColor());

		// The first page holds 10 places, and each distance is no smaller than the one before it.
		assertEquals(10, list.myPlaces.size());
		for (int i = 1; i < list.myPlaces.size(); i++)
			assertTrue(list.myPlaces.get(i - 1).getDistance() <= list.myPlaces.get(i).getDistance());

		ListView places = (ListView) list.findViewById(R.id.CBList_list);
		// Reaching the end loads the next page; the seed has 11 places, so one more arrives and
		// the footer switches to the no-more-places text.
		scrollToEnd(places);
		Backend.waitFor(list.tascaActual);
		assertEquals(11, list.myPlaces.size());
		assertEquals(list.getString(R.string.load_more_no_places), list.loadMoreText.getText().toString());
		// Keeping this task lets the next scroll prove, by identity, that no new query was started
		// after the last page.
		CBList.CBQuery last = list.tascaActual;
		scrollToEnd(places);
		assertTrue("no page after the last", last == list.tascaActual);
		// the footer after the last place opens nothing
		while (shadowOf(list).getNextStartedActivity() != null);
		// Position myPlaces.size() is the footer row after the last place.
		shadowOf(places).performItemClick(list.myPlaces.size());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void rowsShowThePlaceDistanceClosedLookAndHotelStars() throws Exception {
		// the user stands on Restaurant El Port, 300 m from Bar de tapes El Moll
		RuntimeEnvironment.getApplication().getSharedPreferences("perfil", Context.MODE_PRIVATE).edit()
				.putString("lat", "41.8465").putString("lon", "3.1275").commit();
		// The lat and lon stored in the perfil preferences are read as the user's position when
		// the list opens.
		CBList list = openList(EAT);
		ListView places = (ListView) list.findViewById(R.id.CBList_list);

		View first = row(places, 0);
		assertEquals("Restaurant El Port", text(first, R.id.place_title));
		assertEquals("Carrer Major 9", text(first, R.id.place_address));
		assertEquals("Palamós", text(first, R.id.place_city));
		assertEquals("RESTAURANT", text(first, R.id.place_category));
		// With the user standing on the first place, its distance reads --- rather than a number.
		assertEquals("---", text(first, R.id.place_distance));
		// Below a kilometre the text is whole metres, such as 300m.; further away it switches to
		// kilometres with one decimal, such as 2.4km.
		assertTrue(text(row(places, 1), R.id.place_distance).matches("[1-9][0-9]{1,2}m\\."));
		assertTrue(text(row(places, 9), R.id.place_distance).matches("[0-9]+\\.[0-9]km\\."));

		// Cal Tancat closes at weekends, La Gavina on week days: one of them is closed today
		int closed = 0;
		for (int i = 0; i < list.myPlaces.size(); i++) {
			ColorDrawable background = (ColorDrawable) row(places, i).findViewById(R.id.row_place_layout).getBackground();
			// Each row's background follows isClosed: red_alpha50 for a closed place,
			// white_alpha50 for an open one.
			int expected = list.getResources().getColor(list.myPlaces.get(i).isClosed() ? R.color.red_alpha50 : R.color.white_alpha50);
			assertEquals(list.myPlaces.get(i).getName(), expected, background.getColor());
			closed += list.myPlaces.get(i).isClosed() ? 1 : 0;
		}
		assertEquals(1, closed);

		// The sleeping list is opened to check hotel stars against the category name of each row.
		CBList hotels = openList(SLEEP);
		for (int i = 0; i < hotels.myPlaces.size(); i++) {
			String category = hotels.myPlaces.get(i).getCategory().getName();
			View hotel = row((ListView) hotels.findViewById(R.id.CBList_list), i);
			int stars = 0;
			// Counts the star views that are visible, out of five.
			for (int star : new int[] {R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5})
				stars += hotel.findViewById(star).getVisibility() == View.VISIBLE ? 1 : 0;
			if (category.startsWith("Hotel")) {
				assertEquals(View.VISIBLE, hotel.findViewById(R.id.place_category_stars).getVisibility());
				// substring(6, 7) takes the character right after "Hotel ", so a category "Hotel
				// 4" expects four visible stars and the label HOTEL.
				assertEquals(Integer.parseInt(category.substring(6, 7)), stars);
				assertEquals("HOTEL", text(hotel, R.id.place_category));
			} else {
				assertEquals(View.GONE, hotel.findViewById(R.id.place_category_stars).getVisibility());
				// Other categories hide the star layout and show their name upper-cased with the
				// English locale, so the label does not depend on the device locale.
				assertEquals(category.toUpperCase(Locale.ENGLISH), text(hotel, R.id.place_category));
			}
		}
	}

	@Test
	public void compassArrowsTurnWithTheOrientationSensor() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric registers no sensors by default; the orientation sensor must be added before
		// the list opens so the list finds it and listens to it.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		CBList list = openList(EAT);
		// Advances the main looper clock by 250 ms so work posted while opening runs before the
		// first event is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

		// Azimuth 90 degrees, with pitch and roll 0.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(orientation).setValues(new float[] {90f, 0f, 0f}).setTimestamp(1).build());

		// the arrow turns clockwise from the true heading, the azimuth plus the declination, to the
		// place's bearing
		CBPlace place = list.myPlaces.get(0);
		// The expected angle is computed from these coordinates, with the declination taken at
		// altitude 0 and the current time.
		android.location.Location me = new android.location.Location("me");
		me.setLatitude(41.8734334);
		me.setLongitude(3.1374654);
		float heading = 90f + new GeomagneticField(41.8734334f, 3.1374654f, 0f, System.currentTimeMillis()).getDeclination();
		// Java's % keeps the sign: a bearing of 30 against a heading of 92 gives -62, which the
		// next line turns into 298.
		float direction = (me.bearingTo(place.getMyCompass().getTarget()) - heading) % 360;
		assertEquals(direction < 0 ? direction + 360 : direction, place.getMyCompass().getmCurrAngle(), 0.01);
		// The arrow's animation must end at the same angle that the compass object stores.
		assertEquals(place.getMyCompass().getmCurrAngle(), turn(place.getMyCompass().getCompass()), 0.01);

		// a row scrolled back up takes the view of a later place, and turns for its own place only
		ListView places = (ListView) list.findViewById(R.id.CBList_list);
		// Handing row 5 to getView for position 2 as the view to reuse reproduces a recycled row.
		View recycled = places.getAdapter().getView(2, row(places, 5), places);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		// A second azimuth, 200, is sent after the reuse, so only a listener still tied to place 5
		// would turn this arrow to place 5's angle.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(orientation).setValues(new float[] {200f, 0f, 0f}).setTimestamp(2).build());
		// The reused arrow must show place 2's angle, not place 5's.
		assertEquals(list.myPlaces.get(2).getMyCompass().getmCurrAngle(), turn(recycled.findViewById(R.id.place_compass)), 0.01);
	}

	/** The angle a compass arrow was last turned to, clockwise in 0..360. */
	static float turn(View arrow) {
		Animation rotation = arrow.getAnimation();
		// getTransformation needs the animation initialised first; the sizes given only place the
		// pivot, not the angle read below.
		rotation.initialize(10, 10, 10, 10);
		Transformation transformation = new Transformation();
		rotation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
		float[] values = new float[9];
		transformation.getMatrix().getValues(values);
		// For a turn by θ the matrix holds cos θ in MSCALE_X and sin θ in MSKEW_Y, so atan2 gives
		// θ in -180..180.
		float angle = (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
		// Shifts negatives into 0..360 to match getmCurrAngle; for example -90 becomes 270.
		return angle < 0 ? angle + 360 : angle;
	}

	@Test
	public void categoryAndCityPanelsFilterFromTheFirstPageAndBackClosesThemFirst() throws Exception {
		CBList list = openList(EAT);
		View filter = list.findViewById(R.id.btn_filter);
		View panel = list.findViewById(R.id.CBList_list_filter_layout);
		filter.performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		ListView categories = (ListView) list.findViewById(R.id.CBList_list_filter);
		// Item 0 of the category list is the All entry, already selected when the panel first
		// opens.
		CBCategory all = (CBCategory) categories.getAdapter().getItem(0);
		assertEquals("All", all.getName());
		assertTrue(all.isSelected());

		// Position 2 picks the tapas bar category; the click closes the panel and starts a new
		// query from the first page.
		shadowOf(categories).performItemClick(2);
		Backend.waitFor(list.tascaActual);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(4, list.myPlaces.size());
		for (CBPlace place : list.myPlaces)
			assertEquals("Tapas bar", place.getCategory().getName());

		list.findViewById(R.id.btn_city).performClick();
		ListView cities = (ListView) list.findViewById(R.id.CBList_list_city);
		assertEquals("All cities", ((CBCity) cities.getAdapter().getItem(0)).getName());
		// City position 1 narrows the tapas filter further, leaving one place, so the category
		// choice is kept while the city changes.
		shadowOf(cities).performItemClick(1);
		Backend.waitFor(list.tascaActual);
		assertEquals(1, list.myPlaces.size());
		assertEquals("Bar de tapes El Moll", list.myPlaces.get(0).getName());
		assertEquals("Palamós", list.myPlaces.get(0).getCity());

		// With the panel open, the first back closes only the panel; the second one finishes the
		// activity.
		filter.performClick();
		pressBack(list);
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(list.isFinishing());
		pressBack(list);
		assertTrue(list.isFinishing());
	}

	static void pressBack(android.app.Activity activity) {
		// Both down and up are sent because Activity handles back on key up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void mapShowsEveryPlaceAndItsInfoWindowOpensThePlace() throws Exception {
		CBList list = openList(EAT);
		View places = list.findViewById(R.id.CBList_list);
		View map = list.findViewById(R.id.CBList_map);
		// btn_world switches to the map; the test waits on the query and idles 300 ms so the
		// switch has finished before the checks.
		list.findViewById(R.id.btn_world).performClick();
		Backend.waitFor(list.tascaActual);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, map.getVisibility());
		assertNotEquals(View.VISIBLE, places.getVisibility());

		GoogleMap googleMap = ((MyMapFragment) list.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertTrue(googleMap.isMyLocationEnabled());
		// One marker per place, 11 here, plus the user's marker, which comes first.
		assertEquals(11 + 1, googleMap.getMarkers().size());
		assertEquals(list.getString(R.string.my_pos), googleMap.getMarkers().get(0).getTitle());

		// the user's marker has no snippet; a place's window after it shows its own
		googleMap.drawInfoWindow(googleMap.getMarkers().get(0));
		Marker marker = googleMap.getMarkers().get(1);
		View window = googleMap.drawInfoWindow(marker);
		CBPlace place = list.myPlaces.get(0);
		assertEquals(place.getName(), text(window, R.id.title));
		assertEquals(place.getAddress() + ", " + place.getCity(), text(window, R.id.snippet));
		assertEquals(View.VISIBLE, window.findViewById(R.id.snippet).getVisibility());
		// A click on the info window starts CBPoi with the place in the extras, read back through
		// the CBPlace Bundle constructor.
		googleMap.clickInfoWindow(marker);
		Intent poi = shadowOf(list).getNextStartedActivity();
		assertEquals(CBPoi.class.getName(), poi.getComponent().getClassName());
		assertEquals(place.getId(), new CBPlace(poi.getExtras()).getId());
		tapShowsTheThumbnail(googleMap, list.myPlaces, window);

		// Back from the map returns to the list and does not finish the activity.
		pressBack(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, places.getVisibility());
		assertFalse(list.isFinishing());

		// the map again with the same filters asks nothing new, and its places still open
		list.findViewById(R.id.btn_world).performClick();
		assertEquals(11, list.myPlaces.size());
		// The marker object from before still opens its place once the map is shown again.
		googleMap.clickInfoWindow(marker);
		assertEquals(CBPoi.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A tap on the marker of a place with a thumbnail opens its window; once loaded, the thumbnail
	 * comes from the memory cache as the window is drawn again.
	 */
	static void tapShowsTheThumbnail(GoogleMap map, List<CBPlace> places, View window) throws InterruptedException {
		// Precondition: some place has a gallery whose first thumbnail is not a default_x128
		// image, else get throws IndexOutOfBoundsException.
		int i = 0;
		while (places.get(i).getGallery() == null || places.get(i).getGallery().get(0).getImgThumb().contains("default_x128"))
			i++;
		// Marker indices are one past place indices because index 0 is the user's marker.
		Marker marker = map.getMarkers().get(i + 1);
		map.click(marker);
		ImageView badge = (ImageView) window.findViewById(R.id.badge);
		// Polls for up to 10 s while ImageLoader still has a URI loading for the badge, idling the
		// looper so the display callback can run.
		long end = System.currentTimeMillis() + 10000;
		while (ImageLoader.getInstance().getLoadingUriForView(badge) != null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// No pending load means the thumbnail has arrived and is shown in the badge of the window
		// that is open.
		assertNull(ImageLoader.getInstance().getLoadingUriForView(badge));
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertTrue(marker.isInfoWindowShown());
		// The same window view now carries the tapped place's title.
		assertEquals(places.get(i).getName(), text(window, R.id.title));
	}

	@Test
	public void aPlaceWithoutCoordinatesHasNoMarkerAndOpensWithoutAMap() throws Exception {
		CBList shops = openList(SHOP);
		shops.findViewById(R.id.btn_world).performClick();
		Backend.waitFor(shops.tascaActual);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		GoogleMap map = ((MyMapFragment) shops.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(3, shops.myPlaces.size());
		// Three shops but only two place markers plus the user's: the shop without coordinates
		// gets no marker.
		assertEquals(2 + 1, map.getMarkers().size());

		// Its detail screen shows the content with the map gone and the compass invisible.
		CBPoi bookshop = PlaceDetailTest.openPlace(SHOP, "Llibreria del Port");
		assertEquals(View.VISIBLE, bookshop.findViewById(R.id.CBPoi_content).getVisibility());
		assertEquals(View.GONE, bookshop.findViewById(R.id.CBPoi_map).getVisibility());
		assertEquals(View.INVISIBLE, bookshop.findViewById(R.id.place_compass).getVisibility());
	}

	@Test
	public void aRowOpensItsPlace() throws Exception {
		CBList list = openList(EAT);
		shadowOf((ListView) list.findViewById(R.id.CBList_list)).performItemClick(3);
		Intent poi = shadowOf(list).getNextStartedActivity();
		assertEquals(CBPoi.class.getName(), poi.getComponent().getClassName());
		CBPlace place = new CBPlace(poi.getExtras());
		assertEquals(list.myPlaces.get(3).getName(), place.getName());
		// The place passed to CBPoi keeps the type colour of the list it came from.
		assertEquals(R.color.cb2_eat, place.getType().getColor());
	}

	@Test
	public void aBackendDownStopsLoadingWithItsMessage() throws Exception {
		// Stopping the server before the list opens makes the first query fail.
		backend.server.stop();
		CBList list = openList(EAT);
		assertEquals(0, list.myPlaces.size());
		assertEquals(list.getString(R.string.load_more_no_places), list.loadMoreText.getText().toString());
		// After the failure the spinner is gone and a toast with some text was shown.
		assertEquals(View.GONE, list.loadMoreSpinner.getVisibility());
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
		CBList.CBQuery failed = list.tascaActual;
		scrollToEnd((ListView) list.findViewById(R.id.CBList_list));
		// Scrolling to the end starts no retry; the task stays the same object.
		assertTrue(failed == list.tascaActual);
	}

	@Test
	public void kidsListOffersTheKidsTypesAndReloadsWithOne() throws Exception {
		// Built like openList does, since openList only builds CBList.
		CBListKids kids = Robolectric.buildActivity(CBListKids.class, fromMenu(KIDS)).setup().get();
		Backend.waitFor(kids.tascaActual);
		assertEquals("Kids", ((TextView) kids.findViewById(R.id.actionbar_title)).getText().toString());
		assertEquals(6, kids.myPlaces.size());

		kids.findViewById(R.id.btn_filter).performClick();
		ListView types = (ListView) kids.findViewById(R.id.CBList_list_filter);
		// The kids filter offers All and then types of places rather than categories.
		String[] names = {"All", "Where to sleep", "Where to eat", "What to see", "Activities"};
		assertEquals(names.length, types.getAdapter().getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((CBCategory) types.getAdapter().getItem(i)).getName());

		// Position 3, What to see, leaves two places whose categories are Beach or Museum.
		shadowOf(types).performItemClick(3);
		Backend.waitFor(kids.tascaActual);
		assertEquals(2, kids.myPlaces.size());
		for (CBPlace place : kids.myPlaces)
			assertTrue(place.getCategory().getName().equals("Beach") || place.getCategory().getName().equals("Museum"));

		kids.findViewById(R.id.btn_city).performClick();
		ListView cities = (ListView) kids.findViewById(R.id.CBList_list_city);
		// Item 1 of the city list is Palamós.
		assertEquals("Palamós", ((CBCity) cities.getAdapter().getItem(1)).getName());

		// the footer after the last place opens nothing
		while (shadowOf(kids).getNextStartedActivity() != null);
		// The footer after the last kids place opens nothing either.
		shadowOf((ListView) kids.findViewById(R.id.CBList_list)).performItemClick(kids.myPlaces.size());
		assertNull(shadowOf(kids).getNextStartedActivity());
	}

	@Test
	public void kidsMapWindowsShowTheirPlacesAndReopenWithThem() throws Exception {
		CBListKids kids = Robolectric.buildActivity(CBListKids.class, fromMenu(KIDS)).setup().get();
		Backend.waitFor(kids.tascaActual);
		kids.findViewById(R.id.btn_world).performClick();
		Backend.waitFor(kids.tascaActual);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		GoogleMap map = ((MyMapFragment) kids.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Six places plus the user's marker.
		assertEquals(6 + 1, map.getMarkers().size());

		map.drawInfoWindow(map.getMarkers().get(0));
		View window = map.drawInfoWindow(map.getMarkers().get(1));
		assertEquals(View.VISIBLE, window.findViewById(R.id.snippet).getVisibility());
		tapShowsTheThumbnail(map, kids.myPlaces, window);

		pressBack(kids);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Reopening the map after back keeps the six places, and the first place's marker still
		// opens CBPoi.
		kids.findViewById(R.id.btn_world).performClick();
		assertEquals(6, kids.myPlaces.size());
		map.clickInfoWindow(map.getMarkers().get(1));
		assertEquals(CBPoi.class.getName(), shadowOf(kids).getNextStartedActivity().getComponent().getClassName());
	}
}
