/*
 * Holds one agenda event and builds it three ways: from a server JSON object, from a Bundle passed
 * between screens, or empty for filling through setters. getEvents turns a reply array into a list
 * in reply order and marks the month headers. getBundle writes only the id, name, description,
 * category, dates, coordinates and header flag, under the keys the Bundle constructor reads. An
 * event rebuilt from a Bundle therefore has no image, address or contacts.
 */
package com.peltara.costabravacentre.object;

import android.content.Context;
import android.os.Bundle;

import com.peltara.costabravacentre.common.Common;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of the agenda, from the server, the local database or a Bundle. A header event is
 * the first one of its month in a list.
 */
public class CBEvent {

	private int id;
	private String name;
	private String description;
	private String category;
	private Calendar dateStart;
	private Calendar dateEnd;
	/**
	 * Null when the event has no cover image.
	 */
	private CBImage coverImage;
	private String address;
	private String postalCode;
	private String city;
	private String namePlace;
	private String latitude;
	private String longitude;
	private String phone;
	private String phoneOptional;
	private String email;
	private String site;
	private String facebook;
	private String twitter;
	private String googlePlus;
	/**
	 * True for the first event of its month in a list; set by getEvents or carried through a
	 * Bundle.
	 */
	private boolean header;

	public CBEvent(){
	}

	/**
	 * Missing keys give 0, false or null; a date absent from the Bundle reads as null, because
	 * getCalendar answers null for null text.
	 */
	public CBEvent(Bundle eventBundle){
		id = eventBundle.getInt("id");
		name = eventBundle.getString("name");
		description = eventBundle.getString("description");
		category = eventBundle.getString("category");
		dateStart = Common.getCalendar(eventBundle.getString("dateStart"), Common.dateFormatComplet);
		dateEnd = Common.getCalendar(eventBundle.getString("dateEnd"), Common.dateFormatComplet);
		latitude = eventBundle.getString("latitude");
		longitude = eventBundle.getString("longitude");
		header = eventBundle.getBoolean("header");
	}

	/**
	 * An event of a server reply; the dates come in Common.dateFormatComplet.
	 */
	public CBEvent(JSONObject jsonEvent, Context context, boolean header) throws JSONException{
		// The id, name and both dates are required, and a missing key throws JSONException, which
		// getEvents passes on. A date in another form leaves its field null. optString gives ""
		// for an absent key, so those fields are not null. name_place differs: it is null when the
		// key is absent.
		this.id = jsonEvent.getInt("id");
		this.name = jsonEvent.getString("name");
		this.description = jsonEvent.optString("description");
		this.category = jsonEvent.optString("category");
		this.dateStart = Common.getCalendar(jsonEvent.getString("date_start"), Common.dateFormatComplet);
		this.dateEnd = Common.getCalendar(jsonEvent.getString("date_end"), Common.dateFormatComplet);
		// The image is read only when "image" holds a JSON object; any other value leaves
		// coverImage null.
		if (jsonEvent.optJSONObject("image") != null)
			this.coverImage = new CBImage(jsonEvent.getJSONObject("image"));
		this.address = jsonEvent.optString("address");
		this.postalCode = jsonEvent.optString("postal_code");
		this.city = jsonEvent.optString("city");
		this.namePlace = jsonEvent.has("name_place") ? jsonEvent.getString("name_place") : null;
		this.latitude = jsonEvent.optString("latitude");
		this.longitude = jsonEvent.optString("longitude");
		this.phone = jsonEvent.optString("telephone1");
		this.phoneOptional = jsonEvent.optString("telephone2");
		this.email = jsonEvent.optString("email");
		this.site = jsonEvent.optString("web");
		this.facebook = jsonEvent.optString("facebook");
		this.twitter = jsonEvent.optString("twitter");
		this.googlePlus = jsonEvent.optString("google_plus");
		this.header = header;
	}

	/**
	 * The events of a reply in their order; each one that starts in another month than the one
	 * before it (and the first) is a header.
	 */
	public static ArrayList<CBEvent> getEvents(JSONArray jEvents, Context context) throws JSONException{
		ArrayList<CBEvent> eventList = new ArrayList<CBEvent>();
		// previous holds the event just before, so each event is compared with its neighbour in
		// reply order, not with the last header.
		CBEvent previous = null;
		for (int i=0; i<jEvents.length(); i++){
			CBEvent myEvent = new CBEvent(jEvents.getJSONObject(i), context, false);
			// Worked example: starts of 30 March, 2 April and 15 April give header true, true,
			// false. The year is compared too, so a December event followed by a January one still
			// opens a header.
			myEvent.header = previous == null
					|| previous.getDateStart().get(Calendar.YEAR) != myEvent.getDateStart().get(Calendar.YEAR)
					|| previous.getDateStart().get(Calendar.MONTH) != myEvent.getDateStart().get(Calendar.MONTH);
			eventList.add(myEvent);
			previous = myEvent;
		}
		return eventList;
	}

	public Bundle getBundle(){
		Bundle eventBundle = new Bundle();
		eventBundle.putInt("id", getId());
		eventBundle.putString("name", getName());
		eventBundle.putString("description", getDescription());
		eventBundle.putString("category", getCategory());
		// Dates are written only when set, since formatting needs a Calendar; an absent key then
		// reads back as null in the Bundle constructor.
		if (getDateStart() != null)
			eventBundle.putString("dateStart", Common.getCalendarString(getDateStart(), Common.dateFormatComplet));
		if (getDateEnd() != null)
			eventBundle.putString("dateEnd", Common.getCalendarString(getDateEnd(), Common.dateFormatComplet));
		eventBundle.putString("latitude", getLatitude());
		eventBundle.putString("longitude", getLongitude());
		eventBundle.putBoolean("header", isHeader());
		return eventBundle;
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

	public boolean isHeader() {
		return header;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Calendar getDateStart() {
		return dateStart;
	}

	public void setDateStart(Calendar dateStart) {
		this.dateStart = dateStart;
	}

	public Calendar getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(Calendar dateEnd) {
		this.dateEnd = dateEnd;
	}

	public CBImage getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(CBImage coverImage) {
		this.coverImage = coverImage;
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

	public String getNamePlace() {
		return namePlace;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhoneOptional() {
		return phoneOptional;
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
}
