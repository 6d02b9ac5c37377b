package com.soltevik.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.soltevik.stubs.DealerServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user would: against the stand-in server, waiting for its replies on the main
 * looper.
 */
class TestApp {

	static DealerServer server;

	/**
	 * The requests sent. The library holds a reply's handler only weakly until the main looper
	 * runs it, and here that looper runs only when a test idles it, so a garbage collection in
	 * between would lose the reply: keeping the requests keeps their handlers.
	 */
	static final List<Runnable> sent = new ArrayList<Runnable>();

	/** Starts the stand-in once and points the app at it. */
	static DealerServer server() throws Exception {
		if (server == null) {
			server = DealerServer.start();
			Field client = HTTPHelper.class.getDeclaredField("client");
			client.setAccessible(true);
			((AsyncHttpClient) client.get(null)).setThreadPool(new ThreadPoolExecutor(10, 10, 0, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>()) {
				@Override
				public Future<?> submit(Runnable request) {
					synchronized (sent) {
						sent.add(request);
					}
					return super.submit(request);
				}
			});
		}
		System.setProperty("ilead.server", server.url());
		return server;
	}

	/** Runs the main looper until the condition holds; fails after about ten seconds. */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Lets the requests in flight come back; for checks that nothing changes. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Starts the main screen and waits for the start-up lists. */
	static MainActivity startMain() throws Exception {
		server();
		synchronized (sent) {
			sent.clear();
		}
		MainActivity.iframeUrl = "";
		MainActivity.references.clear();
		MainActivity.conditions.clear();
		MainActivity.years.clear();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await("the start-up lists", () -> !MainActivity.iframeUrl.isEmpty() && MainActivity.references.size() > 1
				&& MainActivity.conditions.size() > 1 && MainActivity.years.size() > 1);
		return main;
	}

	/** Starts the screen that the activity last asked for, after checking that it is the given one. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
