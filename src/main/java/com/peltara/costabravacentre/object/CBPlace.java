/*
 * Holds one business of the guide: its contact data, schedule, payment flags and images. The JSON
 * constructor reads a server record, and getPlaces builds the list of them for one type. The
 * Bundle constructor and getBundle carry the summary fields between screens. The other methods
 * turn stored text into what the screens show: the schedule and closed days as readable text, and
 * the Twitter user from its address. getMyCompass builds a compass aimed at the place lazily from
 * the string coordinates, and the coordinate setters drop it whenever they change.
 */
package com.peltara.costabravacentre.object;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.peltara.costabravacentre.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place (business) of the guide, from the server, the local database or a Bundle.
 */
public class CBPlace {

	private int id;
	private String name;
	private String address;
	private String postalCode;
	private String city;
	private CBCategory category;
	private CBType type;
	/**
	 * In km; 0 means unknown.
	 */
	private double distance;
	private String latitude;
	private String longitude;
	/**
	 * Null when the place has no images.
	 */
	private ArrayList<CBImage> gallery;
	/**
	 * Whether the place is closed today; set as the JSON constructor decides.
	 */
	private boolean closed;
	private String phone;
	private String phoneOptional;
	private String email;
	private String site;
	private String facebook;
	private String twitter;
	private String googlePlus;
	private String promoted;
	private String description;
	private String schedule;
	private String scheduleNote;
	/**
	 * Week days the place closes, as numbers separated by commas, 1 being Monday.
	 */
	private String closedDays;
	private boolean forKids;
	private boolean visa;
	private boolean american;
	private boolean mastercard;
	private boolean otherPayment;
	/**
	 * Cache for getMyCompass; null until first asked for, and again after either coordinate setter
	 * runs.
	 */
	private CBCompass myCompass;

	/**
	 * The empty constructor gives category and type empty objects rather than null, so getBundle
	 * can call their own getBundle.
	 */
	public CBPlace(){
		category = new CBCategory();
		type = new CBType();
	}

	/**
	 * Reads only the keys getBundle writes; the gallery, contacts, schedule and payment flags stay
	 * null or false.
	 */
	public CBPlace(Bundle placeBundle){
		id = placeBundle.getInt("id");
		name = placeBundle.getString("name");
		address = placeBundle.getString("address");
		postalCode = placeBundle.getString("postalCode");
		city = placeBundle.getString("city");
		category = new CBCategory(placeBundle.getBundle("category"));
		type = new CBType(placeBundle.getBundle("type"));
		distance = placeBundle.getDouble("distance");
		latitude = placeBundle.getString("latitude");
		longitude = placeBundle.getString("longitude");
		closed = placeBundle.getBoolean("closed");
	}

	/**
	 * A place of a server reply. In a list (fromList) the reply says whether the place is closed
	 * today; the detail reply does not, so closed is given by the caller. The type is the one the
	 * place is shown under.
	 */
	public CBPlace(JSONObject jsonPlace, CBType type, Context context, boolean fromList, boolean closed) throws JSONException{
		this.id = jsonPlace.getInt("id");
		this.name = jsonPlace.getString("name");
		this.address = jsonPlace.optString("address");
		this.postalCode = jsonPlace.optString("postal_code");
		this.city = jsonPlace.optString("city");
		// A missing id_category reads as -1 and a missing category name as "".
		this.category = new CBCategory(jsonPlace.optInt("id_category", -1), jsonPlace.optString("category"), false);
		this.type = new CBType(type);
		// A missing distance reads as 0, the value meaning unknown.
		this.distance = jsonPlace.optDouble("distance", 0);
		this.latitude = jsonPlace.optString("latitude");
		this.longitude = jsonPlace.optString("longitude");
		// An images object with no image leaves gallery null, the same as no images key, so
		// callers need to test only for null.
		if (jsonPlace.has("images")) {
			this.gallery = CBImage.getImages(jsonPlace.getJSONObject("images"));
			if (this.gallery.isEmpty())
				this.gallery = null;
		}
		this.closed = fromList ? jsonPlace.optBoolean("closed") : closed;
		this.phone = jsonPlace.optString("telephone1");
		this.phoneOptional = jsonPlace.optString("telephone2");
		this.email = jsonPlace.optString("email");
		this.site = jsonPlace.optString("web");
		this.facebook = jsonPlace.optString("facebook");
		this.twitter = jsonPlace.optString("twitter");
		this.googlePlus = jsonPlace.optString("google_plus");
		// as in the database, line breaks come as the text \r\n
		this.description = jsonPlace.optString("description").replaceAll("\\\\r\\\\n", "\n");
		// The highlight gets the same line-break replacement. The regex matches backslash, r,
		// backslash, n as four characters, so "Open\r\nDaily" written as text becomes two lines.
		this.promoted = jsonPlace.optString("highlight").replaceAll("\\\\r\\\\n", "\n");
		this.schedule = jsonPlace.optString("schedule");
		this.scheduleNote = jsonPlace.optString("schedule_note");
		this.closedDays = jsonPlace.optString("holiday_days");
		this.forKids = jsonPlace.optBoolean("children");
		this.visa = jsonPlace.optBoolean("visa");
		this.american = jsonPlace.optBoolean("american");
		this.mastercard = jsonPlace.optBoolean("mastercard");
		this.otherPayment = jsonPlace.optBoolean("other_card");
	}

	/**
	 * Each record is read with closed false. With fromList, closed comes from the record instead;
	 * without it, every place stays open. A JSONException from any record stops the whole list.
	 */
	public static ArrayList<CBPlace> getPlaces(JSONArray jPlaces, CBType type, Context context, boolean fromList) throws JSONException{
		ArrayList<CBPlace> placeList = new ArrayList<CBPlace>();
		for (int i=0; i<jPlaces.length(); i++)
			placeList.add(new CBPlace(jPlaces.getJSONObject(i), type, context, fromList, false));
		return placeList;
	}

	/**
	 * What the place screen needs before its full record arrives. These keys must match the ones
	 * read by the Bundle constructor.
	 */
	public Bundle getBundle(){
		Bundle placeBundle = new Bundle();
		placeBundle.putInt("id", getId());
		placeBundle.putString("name", getName());
		placeBundle.putString("address", getAddress());
		placeBundle.putString("postalCode", getPostalCode());
		placeBundle.putString("city", getCity());
		// All three constructors set category and type, so these calls find objects unless a
		// setter has put null there.
		placeBundle.putBundle("category", getCategory().getBundle());
		placeBundle.putBundle("type", getType().getBundle());
		placeBundle.putDouble("distance", getDistance());
		placeBundle.putString("latitude", getLatitude());
		placeBundle.putString("longitude", getLongitude());
		placeBundle.putBoolean("closed", isClosed());
		return placeBundle;
	}

	/**
	 * The schedule as it is shown, with its \r\n texts as line breaks.
	 */
	public String getScheduleParsed(Context context){
		// A missing or empty schedule shows R.string.no_data instead of a blank.
		if (schedule == null || schedule.equals(""))
			return context.getResources().getString(R.string.no_data);
		return schedule.replaceAll("\\\\r\\\\n", "\n");
	}

	/**
	 * The closed days as week day names of the device's language, e.g. "1,7" gives "Monday,
	 * Sunday" in English.
	 */
	public String getClosedDaysParsed(Context context){
		if (closedDays == null || closedDays.trim().equals(""))
			return context.getResources().getString(R.string.no_data);
		// getWeekdays gives names at Calendar.SUNDAY (1) through SATURDAY (7), with index 0 empty,
		// so the index built below must fall in 1 to 7.
		String[] weekDays = new DateFormatSymbols().getWeekdays();
		StringBuilder days = new StringBuilder();
		for (String day : closedDays.split(",")) {
			try {
				// 1 is Monday here, Calendar counts from Sunday
				int weekDay = Integer.parseInt(day.trim()) % 7 + Calendar.SUNDAY;
				if (days.length() > 0)
					days.append(", ");
				days.append(weekDays[weekDay]);
			} catch (NumberFormatException e) {
			}
		}
		return days.toString();
	}

	/**
	 * The compass toward the place, made the first time it is asked for; null when the place has
	 * no coordinates.
	 */
	public CBCompass getMyCompass(){
		if (myCompass == null) {
			try {
				// Double.parseDouble throws NullPointerException on a null coordinate and
				// NumberFormatException on "" or other text. Both leave myCompass null, so the
				// next call tries again.
				Location target = new Location("Target");
				target.setLatitude(Double.parseDouble(latitude));
				target.setLongitude(Double.parseDouble(longitude));
				myCompass = new CBCompass(target);
			} catch (NullPointerException e) {
			} catch (NumberFormatException e) {
			}
		}
		return myCompass;
	}

	/**
	 * The Twitter user, the last part of the Twitter address.
	 */
	public String getTwitterUser(){
		if (twitter == null)
			return null;
		String user = twitter.endsWith("/") ? twitter.substring(0, twitter.length() - 1) : twitter;
		return user.substring(user.lastIndexOf('/') + 1).replace("@", "");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public CBCategory getCategory() {
		return category;
	}

	public void setCategory(CBCategory category) {
		this.category = category;
	}

	public CBType getType() {
		return type;
	}

	public void setType(CBType type) {
		this.type = type;
	}

	public double getDistance() {
		return distance;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
		// Drops the cached compass, so the next getMyCompass aims at the new coordinates.
		this.myCompass = null;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
		this.myCompass = null;
	}

	public ArrayList<CBImage> getGallery() {
		return gallery;
	}

	public void setGallery(ArrayList<CBImage> gallery) {
		this.gallery = gallery;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPhoneOptional(String phoneOptional) {
		this.phoneOptional = phoneOptional;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getFacebook() {
		return facebook;
	}

	public void setFacebook(String facebook) {
		this.facebook = facebook;
	}

	public String getTwitter() {
		return twitter;
	}

	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}

	public String getGooglePlus() {
		return googlePlus;
	}

	public void setGooglePlus(String googlePlus) {
		this.googlePlus = googlePlus;
	}

	public String getPromoted() {
		return promoted;
	}

	public void setPromoted(String promoted) {
		this.promoted = promoted;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public String getScheduleNote() {
		return scheduleNote;
	}

	public void setScheduleNote(String scheduleNote) {
		this.scheduleNote = scheduleNote;
	}

	/**
	 * Expects the comma-separated, Monday-based numbers that getClosedDaysParsed reads.
	 */
	public void setClosedDays(String closedDays) {
		this.closedDays = closedDays;
	}

	public void setForKids(boolean forKids) {
		this.forKids = forKids;
	}

	public boolean isVisa() {
		return visa;
	}

	public void setVisa(boolean visa) {
		this.visa = visa;
	}

	public boolean isAmerican() {
		return american;
	}

	public void setAmerican(boolean american) {
		this.american = american;
	}

	public boolean isMastercard() {
		return mastercard;
	}

	public void setMastercard(boolean mastercard) {
		this.mastercard = mastercard;
	}

	public boolean isOtherPayment() {
		return otherPayment;
	}

	public void setOtherPayment(boolean otherPayment) {
		this.otherPayment = otherPayment;
	}
}
