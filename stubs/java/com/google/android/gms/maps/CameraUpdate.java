/*
 * Stand-in for a camera move of the map (see GoogleMap): turns the current camera into the next.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

	abstract CameraPosition apply(CameraPosition current);
}
