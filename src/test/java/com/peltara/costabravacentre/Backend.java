package com.peltara.costabravacentre;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.peltara.costabravacentre.object.CBConstant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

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
		// A null seed file makes the backend load its default seed, the same as CBStart run
		// without -Dseed.
		server = GuideBackend.start(null);
		// CBConstant.qSERVER is static and kept between tests, so each test points it at its own
		// backend, and only once the port is known.
		CBConstant.qSERVER = server.url();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/**
	 * A backend that gives the same reply to every request, pointed at by the app; stop it after.
	 */
	static HttpServer answering(final String reply) throws IOException {
		// Port 0 lets the system pick a free port; the one picked is read back below to build the
		// URL.
		HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fixed.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = reply.getBytes("UTF-8");
				// The fixed length must be the byte count, not the character count, for replies
				// with accented text.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				// Closing ends the exchange; without it the client would keep waiting for the rest
				// of the body.
				exchange.close();
			}
		});
		fixed.start();
		CBConstant.qSERVER = "http://127.0.0.1:" + fixed.getAddress().getPort() + "/ws";
		return fixed;
	}

	/**
	 * Runs the main thread until the task has finished, its onPostExecute included.
	 */
	static void waitFor(AsyncTask<?, ?, ?> task) throws InterruptedException {
		// After 15 s the loop gives up and returns, so a stuck task fails the test's assertions
		// instead of hanging the run.
		long end = System.currentTimeMillis() + 15000;
		while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more pass runs work still queued when the loop ends, also after a timeout.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
