/*
 * Robolectric tests of the agenda and event screens, run against the Backend rule, which each test
 * gets anew. Each test opens CBAgenda with the start intent for AGENDA and waits for its current
 * query task. It then checks the list, the paging, the calendar and city filters and the event
 * screen through views, adapter rows and the intents the activities start. Dates are checked as
 * offsets from today through day, so the expected text follows the date of the run.
 */
package com.peltara.costabravacentre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.peltara.costabravacentre.common.MyMapFragment;
import com.peltara.costabravacentre.object.CBCity;
import com.peltara.costabravacentre.object.CBEvent;
import com.squareup.timessquare.CalendarCellView;
import com.sun.net.httpserver.HttpServer;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

	/**
	 * Value passed to PlaceListTest.fromMenu to build the agenda's start intent.
	 */
	static final int AGENDA = 6;

	@Rule
	public Backend backend = new Backend();

	static CBAgenda openAgenda() throws Exception {
		CBAgenda agenda = Robolectric.buildActivity(CBAgenda.class, PlaceListTest.fromMenu(AGENDA)).setup().get();
		// Waiting on tascaActual lets the first query finish before any assert reads myEvents.
		Backend.waitFor(agenda.tascaActual);
		return agenda;
	}

	/** dd/MM/yyyy of today plus some days */
	static String day(int fromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, fromToday);
		// Calendar.add rolls over the ends of months and years, so day(1) on a month's last day
		// gives the first of the next month; Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(day.getTime());
	}

	/** The days a person can pick in the calendar, today first. */
	static void pickableDays(View view, List<CalendarCellView> days) {
		// Walks the view tree depth first, keeping the cells of the shown month that can be
		// picked. The order is the layout order, so days.get(0) is the first pickable cell, which
		// the test then checks is today.
		if (view instanceof CalendarCellView && ((CalendarCellView) view).isCurrentMonth() && ((CalendarCellView) view).isSelectable())
			days.add((CalendarCellView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				pickableDays(((ViewGroup) view).getChildAt(i), days);
	}

	@Test
	public void listsTheComingEventsByMonthAndPagesToTheEnd() throws Exception {
		CBAgenda agenda = openAgenda();
		ListView list = (ListView) agenda.findViewById(R.id.CBAgenda_list);
		// The first page holds 10 events; scrolling to the end later brings the total to 15.
		assertEquals(10, agenda.myEvents.size());

		View jazz = list.getAdapter().getView(0, null, list);
		assertEquals("Jazz on the beach", PlaceListTest.text(jazz, R.id.event_title));
		assertEquals("MUSIC", PlaceListTest.text(jazz, R.id.event_category));
		assertEquals("Jazz on the beach: a day out in the centre of the Costa Brava.", PlaceListTest.text(jazz, R.id.event_description));
		// An event within one day shows its date once with both hours. The market shows its date
		// alone. The festival, spanning days, shows its start date and hour and then only its end
		// date.
		assertEquals(day(1) + " 21:00 - 23:30", PlaceListTest.text(jazz, R.id.event_date));
		assertEquals(View.VISIBLE, jazz.findViewById(R.id.event_image).getVisibility());
		View market = list.getAdapter().getView(1, null, list);
		assertEquals(day(2), PlaceListTest.text(market, R.id.event_date));
		assertEquals(View.GONE, market.findViewById(R.id.event_image).getVisibility());
		View festival = list.getAdapter().getView(2, null, list);
		assertEquals(day(3) + " 18:00 - " + day(6), PlaceListTest.text(festival, R.id.event_date));
		// its cover is the placeholder picture
		assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.event_image).getVisibility());

		Calendar first = Calendar.getInstance();
		first.add(Calendar.DAY_OF_MONTH, 1);
		// The header is the month of the first event, which starts today+1, upper-cased in
		// English.
		assertEquals(new DateFormatSymbols().getMonths()[first.get(Calendar.MONTH)].toUpperCase(Locale.ENGLISH),
				PlaceListTest.text(jazz, R.id.month_header));
		for (int i = 0; i < agenda.myEvents.size(); i++) {
			// Mirrors the header rule: a row shows its month header only when its month differs
			// from the row above.
			boolean opensMonth = i == 0 || agenda.myEvents.get(i - 1).getDateStart().get(Calendar.MONTH) != agenda.myEvents.get(i).getDateStart().get(Calendar.MONTH);
			assertEquals(opensMonth ? View.VISIBLE : View.GONE, list.getAdapter().getView(i, null, list).findViewById(R.id.month_header).getVisibility());
		}

		PlaceListTest.scrollToEnd(list);
		Backend.waitFor(agenda.tascaActual);
		assertEquals(15, agenda.myEvents.size());
		assertEquals(agenda.getString(R.string.load_more_no_events), agenda.loadMoreText.getText().toString());

		// the footer after the last event opens nothing
		while (shadowOf(agenda).getNextStartedActivity() != null);
		shadowOf(list).performItemClick(agenda.myEvents.size());
		assertNull(shadowOf(agenda).getNextStartedActivity());
	}

	@Test
	public void aReplyWithAnErrorCodeEndsTheLoading() throws Exception {
		// Backend.answering gives a server sending this error reply; it is stopped with no delay
		// once the agenda has opened.
		HttpServer failing = Backend.answering("{\"request\":{\"error\":\"0x0404\"}}");
		CBAgenda agenda = openAgenda();
		failing.stop(0);
		assertEquals(0, agenda.myEvents.size());
		assertEquals(View.GONE, agenda.loadMoreSpinner.getVisibility());
		assertEquals(agenda.getString(R.string.load_more_no_events), agenda.loadMoreText.getText().toString());
		// The failed task is kept so an identity check can show that scrolling to the end starts
		// no new query.
		CBAgenda.CBQuery failed = agenda.tascaActual;
		PlaceListTest.scrollToEnd((ListView) agenda.findViewById(R.id.CBAgenda_list));
		assertTrue("no new request", failed == agenda.tascaActual);
	}

	@Test
	public void aPickedDayListsTheEventsRunningThatDayAndBackClosesTheCalendarFirst() throws Exception {
		CBAgenda agenda = openAgenda();
		View list = agenda.findViewById(R.id.CBAgenda_list);
		View calendar = agenda.findViewById(R.id.calendar_view);
		agenda.findViewById(R.id.btn_calendar).performClick();
		assertEquals(View.VISIBLE, calendar.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// Running the main looper's pending tasks before the calendar's cells are collected.
		shadowOf(Looper.getMainLooper()).idle();

		List<CalendarCellView> days = new ArrayList<CalendarCellView>();
		pickableDays(calendar, days);
		assertTrue(days.get(0).isToday());
		// With today first, index 4 is the fifth pickable day, today+4.
		days.get(4).performClick();
		Backend.waitFor(agenda.tascaActual);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, calendar.getVisibility());
		List<String> names = new ArrayList<String>();
		for (CBEvent event : agenda.myEvents)
			names.add(event.getName());
		// the festival runs from today+3 to today+6, the concert is on today+4
		assertEquals(java.util.Arrays.asList("Summer festival", "Classical concert"), names);

		// With the calendar reopened, the first back press only hides it and the second finishes
		// the activity.
		agenda.findViewById(R.id.btn_calendar).performClick();
		agenda.findViewById(R.id.btn_back).performClick();
		assertEquals(View.GONE, calendar.getVisibility());
		assertFalse(agenda.isFinishing());
		agenda.findViewById(R.id.btn_back).performClick();
		assertTrue(agenda.isFinishing());
	}

	@Test
	public void aCityReloadsItsEventsAndAnEventOpensItsScreen() throws Exception {
		CBAgenda agenda = openAgenda();
		ListView list = (ListView) agenda.findViewById(R.id.CBAgenda_list);
		PlaceListTest.scrollToEnd(list);
		Backend.waitFor(agenda.tascaActual);

		agenda.findViewById(R.id.btn_city).performClick();
		ListView cities = (ListView) agenda.findViewById(R.id.CBList_list_city);
		// Five rows, "All cities" first; row 1 is the city all the reloaded events share, Palamós.
		assertEquals(5, cities.getAdapter().getCount());
		assertEquals("All cities", ((CBCity) cities.getAdapter().getItem(0)).getName());
		shadowOf(cities).performItemClick(1);
		Backend.waitFor(agenda.tascaActual);
		assertEquals(6, agenda.myEvents.size());
		for (CBEvent event : agenda.myEvents)
			assertEquals("Palamós", event.getCity());

		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(agenda).getNextStartedActivity();
		assertEquals(CBPoiEvent.class.getName(), intent.getComponent().getClassName());
		// The extras, read back through CBEvent's Bundle constructor, must give the clicked row's
		// id.
		assertEquals(agenda.myEvents.get(1).getId(), new CBEvent(intent.getExtras()).getId());
	}

	static CBPoiEvent openEvent(String name) throws Exception {
		CBAgenda agenda = openAgenda();
		// Walks the rows until the name matches, so the name must be among the first page's
		// events.
		int row = 0;
		while (!agenda.myEvents.get(row).getName().equals(name))
			row++;
		shadowOf((ListView) agenda.findViewById(R.id.CBAgenda_list)).performItemClick(row);
		// The started intent is replayed into a new CBPoiEvent, because Robolectric only records
		// it and does not launch it.
		CBPoiEvent event = Robolectric.buildActivity(CBPoiEvent.class, shadowOf(agenda).getNextStartedActivity()).setup().get();
		Backend.waitFor(event.tascaActual);
		return event;
	}

	static String text(CBPoiEvent event, int id) {
		return ((TextView) event.findViewById(id)).getText().toString();
	}

	@Test
	public void eventScreenShowsTheEventItsContactsAndItsMap() throws Exception {
		CBPoiEvent jazz = openEvent("Jazz on the beach");
		assertEquals(View.VISIBLE, jazz.findViewById(R.id.CBPoiEvent_content).getVisibility());
		assertEquals("Jazz on the beach", text(jazz, R.id.event_title));
		assertEquals("Jazz on the beach: a day out in the centre of the Costa Brava.", text(jazz, R.id.event_description));
		assertEquals("MUSIC", text(jazz, R.id.event_category));
		assertEquals("LA FOSCA", text(jazz, R.id.event_place_name));
		assertEquals("Plaça 1 Palamós", text(jazz, R.id.contact_address));
		assertEquals(day(1) + " 21:00 - 23:30", text(jazz, R.id.event_date));
		assertEquals(View.VISIBLE, jazz.findViewById(R.id.event_image).getVisibility());
		assertEquals(View.GONE, jazz.findViewById(R.id.place_phone_layout).getVisibility());
		assertEquals(View.GONE, jazz.findViewById(R.id.btn_googleplus).getVisibility());
		// Each row holds a button id as text, the expected action and the expected data URI; the
		// id is parsed back to an int for the click.
		String[][] buttons = {
				{String.valueOf(R.id.btn_mail), Intent.ACTION_SENDTO, "mailto:agenda201@events.example?subject=Costa%20Brava%20Centre"},
				{String.valueOf(R.id.btn_site), Intent.ACTION_VIEW, "http://www.event201.example"},
				{String.valueOf(R.id.btn_facebook), Intent.ACTION_VIEW, "https://www.facebook.com/event201"},
				{String.valueOf(R.id.btn_twitter), Intent.ACTION_VIEW, "https://mobile.twitter.com/event201"}};
		for (String[] button : buttons) {
			jazz.findViewById(Integer.parseInt(button[0])).performClick();
			Intent sent = shadowOf(jazz).getNextStartedActivity();
			assertEquals(button[1], sent.getAction());
			assertEquals(button[2], sent.getData().toString());
		}

		GoogleMap map = ((MyMapFragment) jazz.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Marker marker = map.getMarkers().get(0);
		assertEquals("Jazz on the beach", marker.getTitle());
		map.click(marker);
		// Clicking the marker starts navigation to the event's coordinates.
		assertEquals("google.navigation:q=41.78,3.03", shadowOf(jazz).getNextStartedActivity().getData().toString());

		CBPoiEvent market = openEvent("Fish market day");
		assertEquals(View.GONE, market.findViewById(R.id.event_image).getVisibility());
		// The market has both phones, so the separator between them shows; the festival below has
		// only the first.
		assertEquals(View.VISIBLE, market.findViewById(R.id.phone_separator).getVisibility());
		market.findViewById(R.id.place_phone_2).performClick();
		assertEquals("tel:972 601 013", shadowOf(market).getNextStartedActivity().getData().toString());

		CBPoiEvent festival = openEvent("Summer festival");
		assertEquals(View.VISIBLE, festival.findViewById(R.id.place_phone_1).getVisibility());
		assertEquals(View.GONE, festival.findViewById(R.id.place_phone_2).getVisibility());
		assertEquals(View.GONE, festival.findViewById(R.id.phone_separator).getVisibility());
	}

	@Test
	public void anUnknownEventLeavesTheContentHidden() throws Exception {
		CBAgenda agenda = openAgenda();
		shadowOf((ListView) agenda.findViewById(R.id.CBAgenda_list)).performItemClick(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CBPoiEvent.class)
				.putExtras(shadowOf(agenda).getNextStartedActivity().getExtras()).putExtra("id", 999);
		CBPoiEvent event = Robolectric.buildActivity(CBPoiEvent.class, intent).setup().get();
		Backend.waitFor(event.tascaActual);
		assertEquals(View.GONE, event.findViewById(R.id.CBPoiEvent_content).getVisibility());
		assertFalse(event.isFinishing());
	}
}
