/*
 * Stand-in for the guide's web backend (CBConstant.qSERVER), which can't be had here (see README,
 * "Stand-ins"). A small working server on the JDK's HTTP server, bound to 127.0.0.1 on a free
 * port, that answers the endpoints CBApi names from a seed data file: the backend's cb_* tables,
 * each row with its last change time ("changed") and a status (3 = deleted). Every answer is
 * computed from those rows and the request's form parameters.
 *
 * Dates in the seed may be written "today+N HH:mm:ss" (or today-N), so that the agenda always
 * has coming events. Image columns hold paths that the answers turn into addresses on this
 * server, which answers them with a small placeholder picture.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideBackend implements HttpHandler {

	public static final String SEED = "stubs/server/seed.json";

	static final String OK = "0x0200";
	static final String DB_CHANGED = "0x1200";
	static final String DB_UNCHANGED = "0x1204";
	static final String NOT_FOUND = "0x0404";

	static final String[] GALLERY = {"image_gallery_1", "image_gallery_2", "image_gallery_3", "image_gallery_4", "image_gallery_5"};

	/** table name to its rows, in the seed's order */
	private final Map<String, List<JSONObject>> tables = new LinkedHashMap<String, List<JSONObject>>();
	private final List<JSONObject> devices = new CopyOnWriteArrayList<JSONObject>();
	private final HttpServer server;

	/**
	 * Starts a backend on a free local port with the rows of the seed file (SEED, relative to the
	 * project, when null).
	 */
	public static GuideBackend start(File seed) throws IOException, JSONException {
		return new GuideBackend(seed != null ? seed : new File(SEED));
	}

	private GuideBackend(File seed) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), "UTF-8"));
		Iterator<String> names = data.keys();
		while (names.hasNext()) {
			String name = names.next();
			JSONArray columns = data.getJSONObject(name).getJSONArray("columns");
			JSONArray rows = data.getJSONObject(name).getJSONArray("rows");
			List<JSONObject> table = new ArrayList<JSONObject>();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = new JSONObject();
				for (int c = 0; c < columns.length(); c++) {
					Object value = rows.getJSONArray(i).get(c);
					row.put(columns.getString(c), value instanceof String ? relativeDate((String) value) : value);
				}
				table.add(row);
			}
			tables.put(name, table);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The address to give CBConstant.qSERVER. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ws";
	}

	public void stop() {
		server.stop(0);
	}

	/** The devices registered so far, each with the fields it was registered with. */
	public List<JSONObject> devices() {
		return devices;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type = "application/json; charset=utf-8";
		if (path.startsWith("/ws/img/")) {
			body = PLACEHOLDER_PNG;
			type = "image/png";
		} else {
			try {
				body = answer(path.substring(path.indexOf("/ws") + 3), form(exchange)).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				body = ("{\"exception\":" + JSONObject.quote(e.getMessage()) + "}").getBytes("UTF-8");
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	JSONObject answer(String endpoint, Map<String, String> p) throws JSONException {
		String language = p.containsKey("id_language") ? p.get("id_language") : "en";
		if (endpoint.equals("/places/get_types.php")) {
			return list(namedEntries("cb_type", "id_type", typesOf(matchingPlaces(-1, -1, -1, false)), language));
		} else if (endpoint.equals("/places/get_types_kids.php")) {
			return list(namedEntries("cb_type", "id_type", typesOf(matchingPlaces(-1, -1, number(p, "id_city"), true)), language));
		} else if (endpoint.equals("/places/get_categories.php")) {
			List<Integer> ids = new ArrayList<Integer>();
			for (JSONObject link : matchingLinks(matchingPlaces(number(p, "id_type"), -1, number(p, "id_city"), false), number(p, "id_type"), -1))
				ids.add(link.getInt("id_category_FK"));
			return list(namedEntries("cb_category", "id_category", ids, language));
		} else if (endpoint.equals("/initials/get_cities.php")) {
			List<Integer> ids = new ArrayList<Integer>();
			for (JSONObject place : matchingPlaces(number(p, "id_type"), number(p, "id_category"), -1, "true".equals(p.get("for_kids"))))
				ids.add(place.getInt("id_city_FK"));
			JSONArray cities = new JSONArray();
			for (JSONObject city : active("cb_city"))
				if (ids.contains(city.getInt("id")))
					cities.put(new JSONObject().put("id", city.getInt("id")).put("name", city.getString("name")));
			return list(cities);
		} else if (endpoint.equals("/places/get_places.php")) {
			final int idType = number(p, "id_type");
			int idCategory = number(p, "id_category");
			final List<JSONObject> places = matchingPlaces(idType, idCategory, number(p, "id_city"), "true".equals(p.get("for_kids")));
			final List<JSONObject> answers = new ArrayList<JSONObject>();
			for (JSONObject place : places)
				answers.add(place(place, matchingLinks(Collections.singletonList(place), idType, idCategory).get(0), p, language));
			Collections.sort(answers, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(a.optDouble("distance"), b.optDouble("distance"));
				}
			});
			return page(answers, p);
		} else if (endpoint.equals("/places/get_place_v2.php")) {
			JSONObject place = byId(active("cb_business"), number(p, "id_place"));
			List<JSONObject> links = place == null ? null : matchingLinks(Collections.singletonList(place), -1, -1);
			if (links == null || links.isEmpty())
				return request(NOT_FOUND);
			return request(OK).put("data", place(place, links.get(0), p, language));
		} else if (endpoint.equals("/events/get_events.php")) {
			String day = p.containsKey("set_date") ? p.get("set_date") : null;
			String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
			List<JSONObject> answers = new ArrayList<JSONObject>();
			for (JSONObject event : active("cb_calendar")) {
				String start = event.getString("date_start").substring(0, 10);
				String end = event.getString("date_end").substring(0, 10);
				boolean running = day != null ? start.compareTo(day) <= 0 && end.compareTo(day) >= 0 : end.compareTo(today) >= 0;
				if (running && (number(p, "id_city") == -1 || event.getInt("id_city_fk") == number(p, "id_city")))
					answers.add(event(event, language));
			}
			Collections.sort(answers, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return a.optString("date_start").compareTo(b.optString("date_start"));
				}
			});
			return page(answers, p);
		} else if (endpoint.equals("/events/get_event.php")) {
			JSONObject event = byId(active("cb_calendar"), number(p, "id_event"));
			if (event == null)
				return request(NOT_FOUND);
			return request(OK).put("data", event(event, language));
		} else if (endpoint.equals("/initials/check_db.php")) {
			JSONArray changed = new JSONArray();
			for (String table : tables.keySet())
				if (!changedRows(table, p.get("last_update")).isEmpty())
					changed.put(new JSONObject().put("table_name", table));
			return changed.length() > 0 ? request(DB_CHANGED).put("data", changed) : request(DB_UNCHANGED);
		} else if (endpoint.startsWith("/initials/get_") && endpoint.endsWith("_update.php")) {
			String table = "cb_" + endpoint.substring("/initials/get_".length(), endpoint.length() - "_update.php".length());
			if (!tables.containsKey(table))
				return request(NOT_FOUND);
			JSONArray rows = new JSONArray();
			for (JSONObject row : changedRows(table, p.get("last_update")))
				rows.put(row);
			return list(rows);
		} else if (endpoint.equals("/user/register_device.php")) {
			JSONObject device = new JSONObject();
			for (String field : new String[] {"device_type", "device_id", "id_language", "device_token"})
				device.put(field, p.get(field));
			for (JSONObject known : devices)
				if (known.optString("device_id").equals(device.optString("device_id")))
					devices.remove(known);
			devices.add(device);
			return request(OK);
		}
		return request(NOT_FOUND);
	}

	// ---- rows

	List<JSONObject> active(String table) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : tables.get(table))
			if (row.getInt("status") != 3)
				rows.add(row);
		return rows;
	}

	List<JSONObject> changedRows(String table, String since) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : tables.get(table))
			if (since == null || row.getString("changed").compareTo(since) > 0)
				rows.add(row);
		return rows;
	}

	static JSONObject byId(List<JSONObject> rows, int id) throws JSONException {
		for (JSONObject row : rows)
			if (row.getInt("id") == id)
				return row;
		return null;
	}

	/** Places with a type link matching idType and idCategory (-1: any), in idCity, for kids. */
	List<JSONObject> matchingPlaces(int idType, int idCategory, int idCity, boolean forKids) throws JSONException {
		List<JSONObject> places = new ArrayList<JSONObject>();
		for (JSONObject place : active("cb_business")) {
			if (idCity != -1 && place.getInt("id_city_FK") != idCity)
				continue;
			if (forKids && place.getInt("children") != 1)
				continue;
			if (!matchingLinks(Collections.singletonList(place), idType, idCategory).isEmpty())
				places.add(place);
		}
		return places;
	}

	List<JSONObject> matchingLinks(List<JSONObject> places, int idType, int idCategory) throws JSONException {
		List<JSONObject> links = new ArrayList<JSONObject>();
		for (JSONObject link : active("cb_business_type"))
			for (JSONObject place : places)
				if (link.getInt("id_business_FK") == place.getInt("id")
						&& (idType == -1 || link.getInt("id_type_FK") == idType)
						&& (idCategory == -1 || link.getInt("id_category_FK") == idCategory))
					links.add(link);
		return links;
	}

	List<Integer> typesOf(List<JSONObject> places) throws JSONException {
		List<Integer> ids = new ArrayList<Integer>();
		for (JSONObject link : matchingLinks(places, -1, -1))
			ids.add(link.getInt("id_type_FK"));
		return ids;
	}

	/** The rows of a type or category table whose key is among ids, as id and name, by ordre. */
	JSONArray namedEntries(String table, String key, List<Integer> ids, String language) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : active(table))
			if (ids.contains(row.getInt(key)) && row.getString("language").equals(language))
				rows.add(row);
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return a.optInt("ordre") - b.optInt("ordre");
			}
		});
		JSONArray entries = new JSONArray();
		for (JSONObject row : rows)
			entries.put(new JSONObject().put("id", row.getInt(key)).put("name", row.getString("name")));
		return entries;
	}

	String nameOf(String table, String key, int id, String language) throws JSONException {
		for (JSONObject row : active(table))
			if (row.getInt(key) == id && row.getString("language").equals(language))
				return row.getString("name");
		return "";
	}

	JSONObject langRow(String table, String key, int id, String language) throws JSONException {
		for (JSONObject row : active(table))
			if (row.getInt(key) == id && row.getString("language").equals(language))
				return row;
		return new JSONObject();
	}

	// ---- answers

	static JSONObject request(String code) throws JSONException {
		return new JSONObject().put("request", new JSONObject().put("error", code));
	}

	static JSONObject list(JSONArray rows) throws JSONException {
		return request(OK).put("data", rows);
	}

	static JSONObject page(List<JSONObject> rows, Map<String, String> p) throws JSONException {
		int perPage = p.containsKey("records_per_page") ? Integer.parseInt(p.get("records_per_page")) : 10;
		int first = number(p, "set_page") < 0 ? 0 : number(p, "set_page") * perPage;
		JSONArray data = new JSONArray();
		for (int i = first; i < rows.size() && i < first + perPage; i++)
			data.put(rows.get(i));
		return list(data).put("pagination", new JSONObject().put("total_records", String.valueOf(rows.size())));
	}

	/** A place as CBPlace reads it, its type and category taken from link. */
	JSONObject place(JSONObject row, JSONObject link, Map<String, String> p, String language) throws JSONException {
		JSONObject place = new JSONObject();
		for (String column : new String[] {"id", "name", "address", "postal_code", "telephone1", "telephone2", "email", "web",
				"facebook", "twitter", "google_plus", "schedule", "schedule_note", "holiday_days", "latitude", "longitude"})
			place.put(column, row.get(column));
		for (String column : new String[] {"children", "visa", "american", "mastercard", "other_card"})
			place.put(column, row.getInt(column) == 1);
		place.put("city", cityName(row.getInt("id_city_FK")));
		place.put("id_type", link.getInt("id_type_FK"));
		place.put("id_category", link.getInt("id_category_FK"));
		place.put("category", nameOf("cb_category", "id_category", link.getInt("id_category_FK"), language));
		JSONObject lang = langRow("cb_business_lang", "id_business_FK", row.getInt("id"), language);
		place.put("description", lang.optString("description"));
		place.put("highlight", lang.optString("highlight"));
		JSONObject images = new JSONObject();
		for (String column : GALLERY)
			if (!row.getString(column).equals(""))
				images.put(String.valueOf(images.length() + 1), image(row.getString(column)));
		place.put("images", images);
		place.put("distance", p.containsKey("lat") && p.containsKey("lon") && !row.getString("latitude").equals("")
				? distanceKm(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")), row.getDouble("latitude"), row.getDouble("longitude"))
				: 0);
		place.put("closed", closedOn(row, p.get("set_date")));
		return place;
	}

	String cityName(int id) throws JSONException {
		JSONObject city = byId(active("cb_city"), id);
		return city != null ? city.getString("name") : "";
	}

	/** An event as CBEvent reads it. */
	JSONObject event(JSONObject row, String language) throws JSONException {
		JSONObject event = new JSONObject();
		for (String column : new String[] {"id", "name_place", "address", "postal_code", "telephone1", "telephone2", "email", "web",
				"facebook", "twitter", "google_plus", "latitude", "longitude", "date_start", "date_end"})
			event.put(column, row.get(column));
		if (row.isNull("name_place"))
			event.remove("name_place");
		JSONObject lang = langRow("cb_calendar_lang", "id_calendar_FK", row.getInt("id"), language);
		event.put("name", lang.optString("name"));
		event.put("description", lang.optString("description"));
		event.put("category", nameOf("cb_calendar_type", "id_type_FK", row.getInt("id_type_fk"), language));
		event.put("city", cityName(row.getInt("id_city_fk")));
		if (!row.getString("image").equals(""))
			event.put("image", image(row.getString("image")));
		return event;
	}

	/** The full image and its thumbnail, on this server: a_x512.jpg has a_x128.jpg. */
	JSONObject image(String path) throws JSONException {
		String base = url() + "/";
		return new JSONObject().put("img", base + path).put("thumb", base + path.replace("_x512", "_x128"));
	}

	/**
	 * Closed on the day (yyyy-MM-dd) when its week day is in holiday_days (1 Monday ... 7 Sunday)
	 * or its month in holiday_months (1 ... 12).
	 */
	static boolean closedOn(JSONObject row, String day) throws JSONException {
		if (day == null)
			return false;
		Calendar date = Calendar.getInstance();
		try {
			date.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day));
		} catch (java.text.ParseException e) {
			return false;
		}
		String weekDay = String.valueOf((date.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
		String month = String.valueOf(date.get(Calendar.MONTH) + 1);
		return listed(row.getString("holiday_days"), weekDay) || listed(row.getString("holiday_months"), month);
	}

	static boolean listed(String list, String value) {
		for (String item : list.split(","))
			if (item.trim().equals(value))
				return true;
		return false;
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---- requests

	static int number(Map<String, String> p, String name) {
		try {
			return p.containsKey(name) ? Integer.parseInt(p.get(name)) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) > 0)
			body.write(buffer, 0, length);
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				p.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return p;
	}

	/** "today+N HH:mm:ss" as a date N days from today; other texts unchanged. */
	static String relativeDate(String value) {
		if (!value.startsWith("today"))
			return value;
		int space = value.indexOf(' ');
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(value.substring(5, space).replace("+", "")));
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + value.substring(space);
	}

	/** A 1x1 grey PNG, the picture of every image address. */
	static final byte[] PLACEHOLDER_PNG = {
		(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44, 0x52, 0x00,
		0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x08, 0x00, 0x00, 0x00, 0x00, 0x3a, 0x7e, (byte) 0x9b, 0x55, 0x00,
		0x00, 0x00, 0x0a, 0x49, 0x44, 0x41, 0x54, 0x78, (byte) 0x9c, 0x63, (byte) 0x98, 0x07, 0x00, 0x00, (byte) 0xa0,
		0x00, (byte) 0x9f, (byte) 0xcf, 0x70, (byte) 0xd7, 0x3a, 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44,
		(byte) 0xae, 0x42, 0x60, (byte) 0x82};
}
