package com.peltara.costabravacentre;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltara.costabravacentre.action.ActionPushMessage;

/**
 * Receiver of the push service's broadcasts: the token it hands the app, registered with the
 * backend, and the messages it delivers, shown in ActionPushMessage.
 */
public class CBPushReceiver extends BroadcastReceiver {

	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The thread and the started activity hold the application context, which outlives this
		// receiver's call.
		final Context appContext = context.getApplicationContext();
		if (REGISTRATION.equals(intent.getAction())) {
			final String token = intent.getStringExtra("registration_id");
			// A failed registration comes with "error" and no token.
			if (token != null) {
				// The request goes over the network, so it runs off the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						CBApi.cbREGISTER_DEVICE(appContext, token);
					}
				}).start();
			}
		} else if (RECEIVE.equals(intent.getAction())) {
			Intent myIntent = new Intent(appContext, ActionPushMessage.class);
			// The activity is started from a receiver rather than an activity, so it needs a new
			// task.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A push without "message" still opens the screen, with a null pushMessage.
			myIntent.putExtra("pushMessage", intent.getStringExtra("message"));
			appContext.startActivity(myIntent);
		}
	}
}
