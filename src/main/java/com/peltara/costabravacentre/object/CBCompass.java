package com.peltara.costabravacentre.object;

import android.location.Location;
import android.widget.ImageView;

/**
 * The compass arrow of a place: the place as target, the arrow view that shows it and the last
 * two angles the arrow was turned to.
 */
public class CBCompass {

	/**
	 * The target has no setter. The arrow view stays null until setCompass is called.
	 */
	private Location target;
	private ImageView compass;
	/**
	 * Both angles start at 0 until the arrow is first turned.
	 */
	private float mCurrAngle = 0;
	private float mPrevAngle = 0;

	public CBCompass(Location target) {
		this.target = target;
	}

	public Location getTarget() {
		return target;
	}

	public ImageView getCompass() {
		return compass;
	}

	public void setCompass(ImageView compass) {
		this.compass = compass;
	}

	public float getmCurrAngle() {
		return mCurrAngle;
	}

	public void setmCurrAngle(float mCurrAngle) {
		this.mCurrAngle = mCurrAngle;
	}

	public float getmPrevAngle() {
		return mPrevAngle;
	}

	public void setmPrevAngle(float mPrevAngle) {
		this.mPrevAngle = mPrevAngle;
	}
}
