/*
 * Stand-in for the map's UI settings (see GoogleMap): it only keeps what the app sets.
 */
package com.google.android.gms.maps;

public class UiSettings {

	boolean zoomControls = true;
	boolean scrollGestures = true;
	boolean zoomGestures = true;
	boolean myLocationButton = true;
	boolean compass = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	/**
	 * The real method also sets tilt and rotate gestures; this stub has neither.
	 */
	public void setAllGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
		zoomGestures = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}
}
