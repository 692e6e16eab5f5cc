package com.peltara.costabravacentre;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.peltara.costabravacentre.object.CBConstant;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowInstrumentation;

import stub.GuideBackend;

/**
 * Test rule: the stand-in backend on a local port, with the app pointed at it, for each test.
 */
public class Backend extends ExternalResource {

	GuideBackend server;

	@Override
	protected void before() throws Throwable {
		// a person taps the screen: lists keep no selection that would scroll them
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		server = GuideBackend.start(null);
		CBConstant.qSERVER = server.url();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/**
	 * Runs the main thread until the task has finished, its onPostExecute included.
	 */
	static void waitFor(AsyncTask<?, ?, ?> task) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
