/*
 * Robolectric tests of push messaging: registering the device at start and showing a received
 * message. push imitates the push service by broadcasting a c2dm intent in the app's package
 * category and idling the main looper so the app's receiver runs. The registration test then polls
 * the server of the Backend rule for the device record the app sends.
 */
package com.peltara.costabravacentre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.peltara.costabravacentre.action.ActionPushMessage;
import com.peltara.costabravacentre.object.CBConstant;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Rule
	public Backend backend = new Backend();

	/** A broadcast of the push service to the app. */
	static void push(Intent intent) {
		// The category is the app's package name, which receivers of c2dm broadcasts match on.
		intent.addCategory(RuntimeEnvironment.getApplication().getPackageName());
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theTokenAskedForAtTheStartIsRegisteredWithTheBackend() throws Exception {
		// Opening the splash screen asks for a token, seen as a started REGISTER service carrying
		// SENDER_ID.
		Robolectric.buildActivity(CBSplash.class).setup();
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals(CBConstant.SENDER_ID, request.getStringExtra("sender"));

		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-4711"));
		// Polls for up to 10 s until the backend has recorded a device.
		long end = System.currentTimeMillis() + 10000;
		while (backend.server.devices().isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		JSONObject device = backend.server.devices().get(0);
		assertEquals("token-4711", device.getString("device_token"));
		assertEquals("en", device.getString("id_language"));
		assertEquals("1", device.getString("device_type"));
	}

	@Test
	public void aMessageOpensItsDialogWhoseOpenGoesToTheStart() {
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Fireworks tonight at the harbour"));
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActionPushMessage.class.getName(), shown.getComponent().getClassName());
		// The dialog built from the started intent shows the message text.
		ActionPushMessage dialog = Robolectric.buildActivity(ActionPushMessage.class, shown).setup().get();
		assertEquals("Fireworks tonight at the harbour", ((TextView) dialog.findViewById(R.id.push_result_txt)).getText().toString());

		// buttonSend starts CBSplash and finishes the dialog; buttonDismiss on a second dialog
		// finishes it with nothing started.
		dialog.findViewById(R.id.buttonSend).performClick();
		assertEquals(CBSplash.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dialog.isFinishing());

		ActionPushMessage again = Robolectric.buildActivity(ActionPushMessage.class, shown).setup().get();
		again.findViewById(R.id.buttonDismiss).performClick();
		assertTrue(again.isFinishing());
		assertEquals(null, shadowOf(again).getNextStartedActivity());
	}
}
