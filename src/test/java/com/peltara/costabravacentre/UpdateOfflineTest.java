/*
 * Tests of the full update into the local SQLite database and of the screens that read that
 * database when offline. update walks the user's path: the check on start opens the update
 * question, buttonSend starts the download, and waitForNotification polls notification
 * NOTIFICATION until it reads update complete. Tests then inspect costabrava.db directly through
 * database and query, add rows of their own, and call offline to drop the active network so the
 * list, detail, kids, agenda and event screens take their offline paths. Other tests swap the
 * backend for a silent socket or a malformed reply to check the in-progress and failed
 * notifications.
 */
package com.peltara.costabravacentre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltara.costabravacentre.action.ActionUpdateMessage;
import com.peltara.costabravacentre.common.Common;
import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBEvent;
import com.peltara.costabravacentre.sqlite.MySQLiteHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateOfflineTest {

	/**
	 * Id the update posts its notification under; notificationText and the taps read it.
	 */
	static final int NOTIFICATION = 555;

	@Rule
	public Backend backend = new Backend();

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static String notificationText() {
		Notification notification = shadowOf(notifications()).getNotification(NOTIFICATION);
		// Null when no notification is posted under that id, as before an update or after it was
		// removed.
		return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
	}

	/** The update question that the check on start opens. */
	static ActionUpdateMessage updateQuestion() throws Exception {
		CBMain main = MainMenuTest.startToMain();
		Backend.waitFor(main.tascaActual);
		// The intent the start check left as the next started activity is the update question.
		Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(ActionUpdateMessage.class, prompt).setup().get();
	}

	static void waitForNotification(String text) throws InterruptedException {
		// Polls for up to 15 s, idling the main looper so the update's notification changes run;
		// the assert then reports the last text seen.
		long end = System.currentTimeMillis() + 15000;
		while (!text.equals(notificationText()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(text, notificationText());
	}

	/** From the start to a finished update, as a person does it. */
	static ActionUpdateMessage update() throws Exception {
		ActionUpdateMessage dialog = updateQuestion();
		dialog.findViewById(R.id.buttonSend).performClick();
		waitForNotification("update complete");
		return dialog;
	}

	static SQLiteDatabase database() {
		// Opens the file the app writes; each test closes the handle it gets.
		return SQLiteDatabase.openDatabase(app().getDatabasePath("costabrava.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	static String query(SQLiteDatabase db, String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		// Reads only the first column of the first row; null when the query returns no row.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	static void offline() {
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void updateWritesTheChangedRowsAndADoneCheckFindsNothingNew() throws Exception {
		// the device already holds a city under an old name and a place the backend has deleted
		new MySQLiteHelper(app()).createDataBase();
		SQLiteDatabase before = database();
		before.execSQL("INSERT INTO cb_city (_id, name, status) VALUES (2, 'Calonge (old)', 1)");
		before.execSQL("INSERT INTO cb_business (_id, name, id_city_FK) VALUES (126, 'Restaurant Antic', 1)");
		before.close();

		ActionUpdateMessage dialog = update();
		assertTrue(dialog.isFinishing());
		SQLiteDatabase db = database();
		// The seeded name of city 2 is overwritten with the server's.
		assertEquals("Calonge", query(db, "SELECT name FROM cb_city WHERE _id = 2"));
		// A place deleted on the backend is removed locally.
		assertNull(query(db, "SELECT name FROM cb_business WHERE _id = 126"));
		assertEquals("Restaurant La Gavina", query(db, "SELECT name FROM cb_business WHERE _id = 106"));
		// rows changed before the default date stay out
		assertNull(query(db, "SELECT name FROM cb_business WHERE _id = 101"));
		assertEquals("22", query(db, "SELECT count(*) FROM cb_business"));
		// link and language rows keep the backend's ids
		assertEquals("102", query(db, "SELECT id_business_FK FROM cb_business_lang WHERE _id = 3"));
		assertEquals("102", query(db, "SELECT id_business_FK FROM cb_business_type WHERE _id = 2"));
		assertEquals("0", query(db, "SELECT count(*) FROM cb_calendar"));
		db.close();
		String stored = app().getSharedPreferences("perfil", Context.MODE_PRIVATE).getString("last_update", null);
		// last_update is set to the time of the update, checked within a minute.
		assertTrue(Math.abs(Common.getCalendar(stored, Common.dateFormatComplet).getTimeInMillis() - System.currentTimeMillis()) < 60000);

		// With last_update that fresh, a second start opens no prompt.
		CBMain again = MainMenuTest.startToMain();
		Backend.waitFor(again.tascaActual);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// a tap on the finished update's notification removes it
		Intent tap = shadowOf(shadowOf(notifications()).getNotification(NOTIFICATION).contentIntent).getSavedIntent();
		assertEquals("finish", tap.getStringExtra("pushMessage"));
		ActionUpdateMessage finish = Robolectric.buildActivity(ActionUpdateMessage.class, tap).setup().get();
		// finish in pushMessage closes the dialog at once and removes the notification.
		assertTrue(finish.isFinishing());
		assertNull(notificationText());
	}

	@Test
	public void dismissChangesNothing() throws Exception {
		ActionUpdateMessage dialog = updateQuestion();
		dialog.findViewById(R.id.buttonDismiss).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(notificationText());
		// No database file was created, so dismissing did no work at all.
		assertFalse(app().getDatabasePath("costabrava.db").exists());
		assertNull(app().getSharedPreferences("perfil", Context.MODE_PRIVATE).getString("last_update", null));
	}

	@Test
	public void aTapDuringTheUpdateOffersToRemoveItsNotification() throws Exception {
		ActionUpdateMessage dialog = updateQuestion();
		// a backend that takes the requests and does not answer keeps the update running
		ServerSocket silent = new ServerSocket(0);
		// qSERVER is static, so later requests the app builds from it go to the silent socket.
		CBConstant.qSERVER = "http://127.0.0.1:" + silent.getLocalPort() + "/ws";
		dialog.findViewById(R.id.buttonSend).performClick();
		waitForNotification("update in progress");

		Intent tap = shadowOf(shadowOf(notifications()).getNotification(NOTIFICATION).contentIntent).getSavedIntent();
		// A tap while the update runs opens the dialog with the cancel question.
		ActionUpdateMessage cancel = Robolectric.buildActivity(ActionUpdateMessage.class, tap).setup().get();
		assertEquals(cancel.getString(R.string.update_cancel), ((TextView) cancel.findViewById(R.id.push_result_txt)).getText().toString());
		// Confirming removes the notification and closes the dialog.
		cancel.findViewById(R.id.buttonSend).performClick();
		assertNull(notificationText());
		assertTrue(cancel.isFinishing());
		silent.close();
		// Once the socket is closed the update still ends with update complete.
		waitForNotification("update complete");
	}

	@Test
	public void offlinePlaceScreensReadTheUpdatedDatabase() throws Exception {
		update();
		offline();

		CBList list = Robolectric.buildActivity(CBList.class, PlaceListTest.fromMenu(PlaceListTest.EAT)).setup().get();
		Backend.waitFor(list.tascaActual);
		// Offline, the list shows text_offline and hides the map button.
		assertEquals(View.VISIBLE, list.findViewById(R.id.text_offline).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.btn_world).getVisibility());
		// All 11 places come from the database in one page.
		assertEquals(11, list.myPlaces.size());
		assertEquals("Bar de tapes El Moll", list.myPlaces.get(0).getName());
		ListView places = (ListView) list.findViewById(R.id.CBList_list);
		assertEquals("TAPAS BAR", PlaceListTest.text(places.getAdapter().getView(0, null, places), R.id.place_category));
		// With no position offline, the distance reads ---.
		assertEquals("---", PlaceListTest.text(places.getAdapter().getView(0, null, places), R.id.place_distance));
		list.findViewById(R.id.btn_filter).performClick();
		// The filter and city lists are read from the database too: 3 and 5 entries.
		assertEquals(3, ((ListView) list.findViewById(R.id.CBList_list_filter)).getAdapter().getCount());
		list.findViewById(R.id.btn_city).performClick();
		assertEquals(5, ((ListView) list.findViewById(R.id.CBList_list_city)).getAdapter().getCount());

		int gavina = 0;
		// Finds La Gavina by name rather than by a fixed row.
		while (!list.myPlaces.get(gavina).getName().equals("Restaurant La Gavina"))
			gavina++;
		shadowOf(places).performItemClick(gavina);
		CBPoi poi = Robolectric.buildActivity(CBPoi.class, shadowOf(list).getNextStartedActivity()).setup().get();
		Backend.waitFor(poi.tascaActual);
		assertEquals(View.VISIBLE, poi.findViewById(R.id.text_offline).getVisibility());
		assertEquals(View.VISIBLE, poi.findViewById(R.id.CBPoi_content).getVisibility());
		assertEquals(View.GONE, poi.findViewById(R.id.CBPoi_map).getVisibility());
		assertEquals("Restaurant La Gavina", PlaceDetailTest.text(poi, R.id.place_title));
		assertEquals("Restaurant La Gavina, in the centre of the Costa Brava.\nA place to enjoy.", PlaceDetailTest.text(poi, R.id.place_description));
		assertEquals("Closed: Monday, Tuesday, Wednesday, Thursday, Friday", PlaceDetailTest.text(poi, R.id.contact_closed_days));

		CBListKids kids = Robolectric.buildActivity(CBListKids.class, PlaceListTest.fromMenu(PlaceListTest.KIDS)).setup().get();
		Backend.waitFor(kids.tascaActual);
		assertEquals(View.VISIBLE, kids.findViewById(R.id.text_offline).getVisibility());
		assertEquals(6, kids.myPlaces.size());
		kids.findViewById(R.id.btn_filter).performClick();
		ListView types = (ListView) kids.findViewById(R.id.CBList_list_filter);
		// The kids types list keeps its 5 entries offline.
		assertEquals(5, types.getAdapter().getCount());
		int see = 0;
		// Finds What to see by name before clicking it.
		while (!((com.peltara.costabravacentre.object.CBCategory) types.getAdapter().getItem(see)).getName().equals("What to see"))
			see++;
		shadowOf(types).performItemClick(see);
		Backend.waitFor(kids.tascaActual);
		assertEquals(2, kids.myPlaces.size());
	}

	/** An event of the calendar tables, of type Music, in Palamós; latitude and phone may be null. */
	static void addEvent(SQLiteDatabase db, String id, String name, String start, String latitude, String phone) {
		// INSERT OR IGNORE lets addEvent run many times while the type row with id 1 is written
		// once.
		db.execSQL("INSERT OR IGNORE INTO cb_calendar_type (_id, id_type_FK, name, ordre, language) VALUES (1, 1, 'Music', 1, 'en')");
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("id_city_fk", 1);
		values.put("id_type_fk", 1);
		values.put("address", "Plaça Major");
		values.put("postal_code", "17230");
		values.put("latitude", latitude);
		// Longitude follows latitude, so an event has both coordinates or neither.
		values.put("longitude", latitude == null ? null : "3.13");
		values.put("telephone1", phone);
		// Likewise telephone2 is null only when phone is null.
		values.put("telephone2", phone == null ? null : "");
		values.put("date_start", start);
		// substring(0, 11) keeps the date and the space after it, so the event ends at 23:00:00 on
		// its start day.
		values.put("date_end", start.substring(0, 11) + "23:00:00");
		db.insert("cb_calendar", null, values);
		// The event's name and description live in the language table, linked by id_calendar_FK.
		db.execSQL("INSERT INTO cb_calendar_lang (id_calendar_FK, language, name, description) VALUES (?, 'en', ?, 'An evening of music.')", new Object[] {id, name});
	}

	@Test
	public void offlineEventsWithoutPhoneOrCoordinatesOpenWithoutThem() throws Exception {
		update();
		SQLiteDatabase db = database();
		// One event lacks coordinates, the other lacks a phone.
		addEvent(db, "401", "Fair without a map", inDays(1, "18:00:00"), null, "972 111 222");
		addEvent(db, "402", "Recital without a phone", inDays(2, "20:00:00"), "41.85", null);
		db.close();
		offline();

		CBPoiEvent fair = AgendaTest.openEvent("Fair without a map");
		assertEquals(View.VISIBLE, fair.findViewById(R.id.CBPoiEvent_content).getVisibility());
		// Without coordinates the map is hidden but the content shows.
		assertEquals(View.GONE, fair.findViewById(R.id.CBPoiEvent_map).getVisibility());
		assertEquals("972 111 222", AgendaTest.text(fair, R.id.place_phone1_txt));
		CBPoiEvent recital = AgendaTest.openEvent("Recital without a phone");
		assertEquals(View.VISIBLE, recital.findViewById(R.id.CBPoiEvent_content).getVisibility());
		// Without a phone the whole phone layout is gone.
		assertEquals(View.GONE, recital.findViewById(R.id.place_phone_layout).getVisibility());
	}

	@Test
	public void anUpdateWritesEachTableTheServerAnsweredFor() throws Exception {
		// the question as the check on start asks it, for a table with no changes and one with
		Bundle tables = new Bundle();
		tables.putString("resultUpdate0", "cb_calendar_type");
		tables.putString("resultUpdate1", "cb_city");
		// Built by hand with the same extras the check on start sets, so only these two tables are
		// fetched and written.
		Intent question = new Intent(app(), ActionUpdateMessage.class)
				.putExtra("pushMessage", app().getString(R.string.update_question))
				.putExtra("resultUpdateCount", 2).putExtra("resultUpdate", tables);
		Robolectric.buildActivity(ActionUpdateMessage.class, question).setup().get().findViewById(R.id.buttonSend).performClick();
		waitForNotification("update complete");
		SQLiteDatabase db = database();
		// cb_city holds the 4 cities of the answered table.
		assertEquals("4", query(db, "SELECT count(*) FROM cb_city"));
		db.close();
	}

	@Test
	public void aMalformedUpdateReplyEndsTheNotificationAsFailed() throws Exception {
		ActionUpdateMessage dialog = updateQuestion();
		// the backend says OK but sends no data
		HttpServer malformed = Backend.answering("{\"request\":{\"error\":\"0x0200\"}}");
		dialog.findViewById(R.id.buttonSend).performClick();
		waitForNotification("update failed");
		malformed.stop(0);
		// A failed update leaves last_update unset, so the next check still uses the default date.
		assertNull(app().getSharedPreferences("perfil", Context.MODE_PRIVATE).getString("last_update", null));
		Intent tap = shadowOf(shadowOf(notifications()).getNotification(NOTIFICATION).contentIntent).getSavedIntent();
		// The tap on the failed notification also sends finish, as the completed one does.
		assertEquals("finish", tap.getStringExtra("pushMessage"));
	}

	static String inDays(int days, String hour) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		// Today moved by days, as yyyy-MM-dd plus the hour; inDays(-3, "20:00:00") is three days
		// ago at 20:00.
		return Common.getCalendarString(day, "yyyy-MM-dd") + " " + hour;
	}

	@Test
	public void offlineAgendaListsTheCalendarTablesOfTheDatabase() throws Exception {
		update();
		SQLiteDatabase db = database();
		// One past event and two to come; only those to come should be listed.
		String[][] events = {{"301", "Past concert", inDays(-3, "20:00:00")}, {"302", "Harbour concert", inDays(2, "20:00:00")}, {"303", "Beach concert", inDays(9, "21:00:00")}};
		for (String[] event : events)
			addEvent(db, event[0], event[1], event[2], "41.85", "972 111 222");
		db.close();
		offline();

		CBAgenda agenda = AgendaTest.openAgenda();
		assertEquals(View.VISIBLE, agenda.findViewById(R.id.text_offline).getVisibility());
		List<String> names = new ArrayList<String>();
		for (CBEvent event : agenda.myEvents)
			names.add(event.getName());
		// The past concert is left out and the others come in date order.
		assertEquals(Arrays.asList("Harbour concert", "Beach concert"), names);

		agenda.findViewById(R.id.btn_calendar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<com.squareup.timessquare.CalendarCellView> days = new ArrayList<com.squareup.timessquare.CalendarCellView>();
		// Fills days with the calendar's cells that can be picked.
		AgendaTest.pickableDays(agenda.findViewById(R.id.calendar_view), days);
		// With the pickable cells starting today, index 9 is nine days ahead, the Beach concert's
		// day.
		days.get(9).performClick();
		Backend.waitFor(agenda.tascaActual);
		assertEquals(1, agenda.myEvents.size());
		assertEquals("Beach concert", agenda.myEvents.get(0).getName());

		shadowOf((ListView) agenda.findViewById(R.id.CBAgenda_list)).performItemClick(0);
		CBPoiEvent event = Robolectric.buildActivity(CBPoiEvent.class, shadowOf(agenda).getNextStartedActivity()).setup().get();
		Backend.waitFor(event.tascaActual);
		assertEquals(View.VISIBLE, event.findViewById(R.id.text_offline).getVisibility());
		assertEquals(View.VISIBLE, event.findViewById(R.id.CBPoiEvent_content).getVisibility());
		assertEquals(View.GONE, event.findViewById(R.id.CBPoiEvent_map).getVisibility());
		assertEquals("Beach concert", AgendaTest.text(event, R.id.event_title));
		// The address line joins address, postal code and city name.
		assertEquals("Plaça Major, 17230 Palamós", AgendaTest.text(event, R.id.contact_address));
		assertEquals("972 111 222", AgendaTest.text(event, R.id.place_phone1_txt));
	}
}
