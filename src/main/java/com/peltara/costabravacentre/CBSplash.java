package com.peltara.costabravacentre;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.peltara.costabravacentre.object.CBConstant;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Start of the app: prepares the shared image loader and the user's position, asks for the push
 * token, then opens the main menu.
 */
public class CBSplash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The lists and the gallery use the loader without setting it up themselves.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		// The last known position is kept as strings "lat"/"lon" in "perfil", where the screens
		// and the API read it; without one, their default position is used.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location lastLocation = null;
		// Only enabled providers are asked. The newest fix among them is kept, whatever its
		// accuracy.
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime()))
				lastLocation = location;
		}
		// Without any fix, nothing is written, so a position stored on an earlier start stays.
		if (lastLocation != null) {
			SharedPreferences.Editor editor = getSharedPreferences("perfil", Context.MODE_PRIVATE).edit();
			editor.putString("lat", String.valueOf(lastLocation.getLatitude()));
			editor.putString("lon", String.valueOf(lastLocation.getLongitude()));
			editor.commit();
		}

		// Asks the push service for this device's token; it arrives at CBPushReceiver.
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
		registration.setPackage("com.google.android.gsf");
		// The pending intent tells the push service which app is asking.
		registration.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registration.putExtra("sender", CBConstant.SENDER_ID);
		startService(registration);

		startActivity(new Intent(this, CBMain.class));
		// Finishing takes the splash off the back stack, so back from the menu leaves the app.
		finish();
	}
}
