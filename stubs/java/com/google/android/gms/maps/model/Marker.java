/*
 * Stand-in for a marker on the map (see GoogleMap). Showing its info window asks the map's info
 * window adapter for the window, as the real renderer does before drawing it.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {

	private final GoogleMap map;
	private final MarkerOptions options;
	private boolean infoWindowShown;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		map.drawInfoWindow(this);
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}
}
