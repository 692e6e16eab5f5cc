/*
 * Stand-in for the Google Maps renderer, which can't be had here (see README, "Stand-ins").
 * It draws nothing: it keeps the markers, the camera and the listeners that the app's screens
 * set, moves the camera as asked and tells the camera listener afterwards, on the main thread,
 * as the real map does once a move has settled. Only the members the app calls are here, and
 * the few at the end that stand for what a person sees and taps on a drawn map.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private boolean myLocationEnabled;

	private OnCameraChangeListener onCameraChangeListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null)
					onCameraChangeListener.onCameraChange(camera);
			}
		});
	}

	public void animateCamera(CameraUpdate update) {
		// This jumps at once, like moveCamera, whereas the real map animates over time.
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			// This always finishes, whereas the real map calls onCancel when another move
			// interrupts.
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// This only stores the flag, whereas the real map throws SecurityException without
		// location permission.
		myLocationEnabled = enabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	// ---- what a person sees and taps on the drawn map

	public List<Marker> getMarkers() {
		return markers;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void click(LatLng point) {
		if (onMapClickListener != null)
			onMapClickListener.onMapClick(point);
	}

	/**
	 * A tap on a marker: its listener first; unless that consumes it, the marker's info window
	 * opens.
	 */
	public void click(Marker marker) {
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))
			marker.showInfoWindow();
	}

	public void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null)
			onInfoWindowClickListener.onInfoWindowClick(marker);
	}

	/**
	 * The window of the marker, from the adapter's getInfoWindow, else its getInfoContents; null
	 * with no adapter, where the real map draws its default window.
	 */
	public View drawInfoWindow(Marker marker) {
		if (infoWindowAdapter == null)
			return null;
		View window = infoWindowAdapter.getInfoWindow(marker);
		return window != null ? window : infoWindowAdapter.getInfoContents(marker);
	}
}
