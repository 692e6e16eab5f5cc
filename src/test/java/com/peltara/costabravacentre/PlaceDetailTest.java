/*
 * Checks CBPoi, the place detail screen, against the backend that the Backend rule starts for each
 * test. A place is opened the way a person opens it: openPlace calls placeScreen, which calls
 * PlaceListTest.openList, clicks the row with the place's name and builds CBPoi from the intent
 * the list started. It then waits on tascaActual, so the loaded place has reached the views before
 * anything is read. The tests then check the loading dialog, the texts, stars, promotion, contact
 * block, payment icons, gallery, contact buttons, map markers and compass, plus a place id the
 * backend does not know.
 */
package com.peltara.costabravacentre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.peltara.costabravacentre.common.MyMapFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PlaceDetailTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * Opens the place from its row in the list of the menu entry, as a person does.
	 */
	static CBPoi openPlace(int menuPosition, String name) throws Exception {
		return placeScreen(menuPosition, name).get();
	}

	/**
	 * Returns the controller instead of the activity, so a test can pause and resume the screen.
	 */
	static ActivityController<CBPoi> placeScreen(int menuPosition, String name) throws Exception {
		CBList list = PlaceListTest.openList(menuPosition);
		// The name must be in the list; this loop has no bound of its own and stops only on a
		// match.
		int row = 0;
		while (!list.myPlaces.get(row).getName().equals(name))
			row++;
		shadowOf((ListView) list.findViewById(R.id.CBList_list)).performItemClick(row);
		// setup() takes the screen through create, start and resume, which starts its loading
		// task. waitFor then runs the main looper until that task and its onPostExecute are done.
		ActivityController<CBPoi> screen = Robolectric.buildActivity(CBPoi.class, shadowOf(list).getNextStartedActivity()).setup();
		Backend.waitFor(screen.get().tascaActual);
		return screen;
	}

	static String text(CBPoi poi, int id) {
		return ((TextView) poi.findViewById(id)).getText().toString();
	}

	/**
	 * Checks that the first StyleSpan is bold and ends exactly where the label ends. For
	 * "Schedule:" the span must end at 9, so only the label is bold, not the value after it.
	 */
	static void assertBoldLabel(CBPoi poi, int id, String label) {
		Spanned text = (Spanned) ((TextView) poi.findViewById(id)).getText();
		StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
		assertEquals(android.graphics.Typeface.BOLD, bold.getStyle());
		assertEquals(label.length(), text.getSpanEnd(bold));
	}

	@Test
	public void showsThePlaceAfterItsLoadingDialog() throws Exception {
		CBPoi poi = openPlace(PlaceListTest.SLEEP, "Hotel Far de Sant Sebastià");
		// The progress dialog need not be the latest dialog, so every shown dialog is scanned for
		// one. The latest dialog must already be dismissed once loading has finished.
		boolean progress = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			progress |= dialog instanceof ProgressDialog;
		assertTrue(progress);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		assertEquals(View.VISIBLE, poi.findViewById(R.id.CBPoi_content).getVisibility());
		// The bar takes the sleep entry's colour, which is carried in the type extras from the
		// list to the detail screen.
		assertEquals(poi.getResources().getColor(R.color.cb1_sleep), ((ColorDrawable) poi.findViewById(R.id.actionbar_cblist).getBackground()).getColor());
		assertEquals("Hotel 4*", text(poi, R.id.actionbar_title));
		assertEquals("Hotel Far de Sant Sebastià", text(poi, R.id.place_title));
		assertEquals("972 300 100", text(poi, R.id.place_phone));
		assertEquals("Hotel Far de Sant Sebastià, in the centre of the Costa Brava.\nA place to enjoy.", text(poi, R.id.place_description));
		assertEquals("HOTEL", text(poi, R.id.place_category));
		// A 4-star hotel shows star_4 but not star_5.
		assertEquals(View.VISIBLE, poi.findViewById(R.id.star_4).getVisibility());
		assertEquals(View.GONE, poi.findViewById(R.id.star_5).getVisibility());
		assertEquals("686m.", text(poi, R.id.place_distance));
		assertEquals(View.VISIBLE, poi.findViewById(R.id.CBPoi_promotion).getVisibility());
		assertEquals("10% off for guide users", text(poi, R.id.promotion_description));
		assertEquals("Carrer Major 3,17230\nPalamós", text(poi, R.id.contact_address));
		assertEquals("Schedule: 9:00-13:00\n16:00-20:00", text(poi, R.id.contact_schedule));
		// The schedule line must bold only its "Schedule:" prefix.
		assertBoldLabel(poi, R.id.contact_schedule, "Schedule:");
		assertEquals("Note: Open on holidays", text(poi, R.id.contact_schedule_note));
		for (int payment : new int[] {R.id.payment_visa, R.id.payment_mastercard, R.id.payment_american, R.id.payment_others})
			assertEquals(View.VISIBLE, poi.findViewById(payment).getVisibility());

		// A place from another menu entry covers the cases with less data: no star row, no
		// promotion, a closed-days line, and only some payment icons.
		CBPoi restaurant = openPlace(PlaceListTest.EAT, "Restaurant La Gavina");
		assertEquals("RESTAURANT", text(restaurant, R.id.place_category));
		assertEquals(View.GONE, restaurant.findViewById(R.id.place_category_stars).getVisibility());
		assertEquals(View.GONE, restaurant.findViewById(R.id.CBPoi_promotion).getVisibility());
		assertEquals("Closed: Monday, Tuesday, Wednesday, Thursday, Friday", text(restaurant, R.id.contact_closed_days));
		// The closed-days line bolds only its "Closed:" prefix, as the schedule line does.
		assertBoldLabel(restaurant, R.id.contact_closed_days, "Closed:");
		assertEquals(View.GONE, restaurant.findViewById(R.id.payment_visa).getVisibility());
		assertEquals(View.VISIBLE, restaurant.findViewById(R.id.payment_american).getVisibility());
	}

	@Test
	public void galleryPagesTheImagesWithAnIndicatorOnlyForSeveral() throws Exception {
		CBPoi several = openPlace(PlaceListTest.SLEEP, "Hotel Far de Sant Sebastià");
		assertEquals(View.VISIBLE, several.findViewById(R.id.place_gallery).getVisibility());
		// Three pages for three images. The indicator uses the type's colour for its fill and the
		// darker _hard variant for the other pages.
		assertEquals(3, ((ViewPager) several.findViewById(R.id.pager_gallery)).getAdapter().getCount());
		CirclePageIndicator indicator = (CirclePageIndicator) several.findViewById(R.id.indicator_gallery);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		assertEquals(several.getResources().getColor(R.color.cb1_sleep), indicator.getFillColor());
		assertEquals(several.getResources().getColor(R.color.cb1_sleep_hard), indicator.getPageColor());

		// With a single image, the pager keeps its one page but the indicator is hidden.
		CBPoi one = openPlace(PlaceListTest.SLEEP, "Hotel Platja Gran");
		assertEquals(1, ((ViewPager) one.findViewById(R.id.pager_gallery)).getAdapter().getCount());
		assertEquals(View.GONE, one.findViewById(R.id.indicator_gallery).getVisibility());

		// its only image is the placeholder, which does not count
		CBPoi none = openPlace(PlaceListTest.SLEEP, "Apartaments Costa Dorada");
		// With no image but the placeholder, the whole gallery block is hidden.
		assertEquals(View.GONE, none.findViewById(R.id.place_gallery).getVisibility());
	}

	@Test
	public void contactButtonsForTheValuesItHasSendTheirIntents() throws Exception {
		CBPoi poi = openPlace(PlaceListTest.SLEEP, "Hotel Far de Sant Sebastià");
		// The contact block starts hidden. Its deploy button reveals it and then hides itself, so
		// the block can only be opened.
		assertEquals(View.GONE, poi.findViewById(R.id.place_contact).getVisibility());
		poi.findViewById(R.id.deploy_contact).performClick();
		assertEquals(View.VISIBLE, poi.findViewById(R.id.place_contact).getVisibility());
		assertEquals(View.GONE, poi.findViewById(R.id.deploy_contact).getVisibility());

		// Same row shape as in InfoTest: view id as a string, expected action, expected data URI.
		// The phone intent dials the number exactly as displayed, spaces included, and the mail
		// intent carries a subject query.
		String[][] buttons = {
				{String.valueOf(R.id.place_phone_icon), Intent.ACTION_DIAL, "tel:972 300 100"},
				{String.valueOf(R.id.btn_mail), Intent.ACTION_SENDTO, "mailto:info@hotelfardesant.example?subject=Costa%20Brava%20Centre"},
				{String.valueOf(R.id.btn_site), Intent.ACTION_VIEW, "http://www.hotelfardesant.example"},
				{String.valueOf(R.id.btn_facebook), Intent.ACTION_VIEW, "https://www.facebook.com/hotelfardesant"},
				{String.valueOf(R.id.btn_twitter), Intent.ACTION_VIEW, "https://mobile.twitter.com/hotelfardesant"},
				{String.valueOf(R.id.btn_googleplus), Intent.ACTION_VIEW, "http://plus.google.com/+hotelfardesant"}};
		for (String[] button : buttons) {
			poi.findViewById(Integer.parseInt(button[0])).performClick();
			Intent sent = shadowOf(poi).getNextStartedActivity();
			assertEquals(button[1], sent.getAction());
			assertEquals(button[2], sent.getData().toString());
		}

		// A place that has only a web site shows only that button and hides the other four.
		CBPoi fewer = openPlace(PlaceListTest.SLEEP, "Hotel Platja Gran");
		assertEquals(View.VISIBLE, fewer.findViewById(R.id.btn_site).getVisibility());
		for (int button : new int[] {R.id.btn_mail, R.id.btn_facebook, R.id.btn_twitter, R.id.btn_googleplus})
			assertEquals(View.GONE, fewer.findViewById(button).getVisibility());
	}

	@Test
	public void mapShowsThePlaceAndTheUserAndATapNavigatesThere() throws Exception {
		CBPoi poi = openPlace(PlaceListTest.SLEEP, "Hotel Far de Sant Sebastià");
		// The main looper is idled so the map fragment's pending work runs before the markers are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = ((MyMapFragment) poi.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Marker 0 is the place and marker 1 the user's own position, titled with R.string.my_pos.
		Marker place = map.getMarkers().get(0);
		assertEquals("Hotel Far de Sant Sebastià", place.getTitle());
		assertEquals(41.876, place.getPosition().latitude, 1e-9);
		assertEquals(poi.getString(R.string.my_pos), map.getMarkers().get(1).getTitle());

		// Tapping the map at the place's position and tapping its marker must each start
		// navigation to the place's coordinates.
		map.click(place.getPosition());
		assertEquals("google.navigation:q=41.876,3.145", shadowOf(poi).getNextStartedActivity().getData().toString());
		map.click(place);
		assertEquals("google.navigation:q=41.876,3.145", shadowOf(poi).getNextStartedActivity().getData().toString());
	}

	@Test
	public void compassArrowTurnsWithTheOrientationSensor() throws Exception {
		// The orientation sensor is added before the screen opens, so CBPoi finds one when it
		// registers its listener and shows the compass.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		ActivityController<CBPoi> screen = placeScreen(PlaceListTest.SLEEP, "Hotel Far de Sant Sebastià");
		CBPoi poi = screen.get();
		View compass = poi.findViewById(R.id.place_compass);
		assertEquals(View.VISIBLE, compass.getVisibility());

		// The looper clock moves 250 ms before each of the two readings. The second reading, 120°,
		// is the one the arrow is expected to end on.
		for (float azimuth : new float[] {30f, 120f}) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(orientation).setValues(new float[] {azimuth, 0f, 0f}).setTimestamp(1).build());
		}
		assertTrue(compass.getAnimation() instanceof RotateAnimation);
		// clockwise from the true heading to the bearing of the hotel
		Location me = new Location("me");
		me.setLatitude(41.8734334);
		me.setLongitude(3.1374654);
		Location hotel = new Location("hotel");
		hotel.setLatitude(41.876);
		hotel.setLongitude(3.145);
		// The sensor's azimuth is magnetic, so the local declination is added to get the true
		// heading.
		float heading = 120f + new GeomagneticField(41.8734334f, 3.1374654f, 0f, System.currentTimeMillis()).getDeclination();
		// The expected turn is the bearing minus the heading, folded into 0 to 360. For example, a
		// bearing of 60 and a heading of 121 give (-61 % 360 + 360) % 360 = 299, compared with the
		// arrow's angle to within 0.01.
		assertEquals(((me.bearingTo(hotel) - heading) % 360 + 360) % 360, PlaceListTest.turn(compass), 0.01);

		// the sensor rests while the screen is paused
		screen.pause();
		// Pausing the screen must unregister its sensor listener, and resuming must register it
		// again.
		assertFalse(shadowOf(sensors).hasListener(poi));
		screen.resume();
		assertTrue(shadowOf(sensors).hasListener(poi));
	}

	@Test
	public void anUnknownPlaceLeavesTheContentHidden() throws Exception {
		// The intent is built from a real row's extras, so type and colour are valid; only its id
		// is replaced with one no place has.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CBPoi.class);
		CBList list = PlaceListTest.openList(PlaceListTest.EAT);
		shadowOf((ListView) list.findViewById(R.id.CBList_list)).performItemClick(0);
		intent.putExtras(shadowOf(list).getNextStartedActivity().getExtras());
		intent.putExtra("id", 999);
		CBPoi poi = Robolectric.buildActivity(CBPoi.class, intent).setup().get();
		Backend.waitFor(poi.tascaActual);
		// With no place loaded, the screen stays open with its content hidden and the loading
		// dialog dismissed.
		assertEquals(View.GONE, poi.findViewById(R.id.CBPoi_content).getVisibility());
		assertFalse(poi.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
