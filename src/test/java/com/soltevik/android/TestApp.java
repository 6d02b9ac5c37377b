package com.soltevik.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.loopj.android.http.AsyncHttpClient;
import com.soltevik.stubs.DealerServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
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
	static final List<Runnable> requests = new ArrayList<Runnable>();
	/** Requests sent whose replies have not yet been handed to the main looper. */
	static final AtomicInteger pending = new AtomicInteger();

	/**
	 * Starts the stand-in once and points the app at it. The requests go out one at a time: the
	 * library shares one HttpContext among all its requests, which Apache httpclient 4.5, standing
	 * in for Android's own, does not allow for requests running at once.
	 */
	static DealerServer server() throws Exception {
		if (server == null) {
			server = DealerServer.start();
			Field client = HTTPHelper.class.getDeclaredField("client");
			client.setAccessible(true);
			((AsyncHttpClient) client.get(null)).setThreadPool(new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>()) {
				@Override
				public Future<?> submit(Runnable request) {
					synchronized (requests) {
						requests.add(request);
					}
					pending.incrementAndGet();
					return super.submit(request);
				}

				@Override
				protected void afterExecute(Runnable request, Throwable thrown) {
					pending.decrementAndGet();
				}
			});
		}
		System.setProperty("ilead.server", server.url());
		return server;
	}

	/** Makes the app's requests fail, as the stand-in answers 404 off its own paths, or work again. */
	static void serverFails(boolean fails) {
		System.setProperty("ilead.server", server.url() + (fails ? "/down" : ""));
	}

	/** What this device sent the stand-in with that request, oldest first. */
	static List<Map<String, String>> sent(String request) {
		List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
		for (Map<String, String> params : server.received(request)) {
			if (MainActivity.android_id.equals(params.get("uuid"))) {
				mine.add(params);
			}
		}
		return mine;
	}

	/** Runs the main looper until the condition holds; fails after about thirty seconds. */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** True once every reply has come back and been handled, and none is awaited. */
	static boolean quiet() {
		if (pending.get() > 0) {
			return false;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return pending.get() == 0;
	}

	/** Starts the main screen and waits for the start-up lists. */
	static MainActivity startMain() throws Exception {
		server();
		synchronized (requests) {
			requests.clear();
		}
		MainActivity.iframeUrl = "";
		MainActivity.barcode = "";
		MainActivity.references.clear();
		MainActivity.conditions.clear();
		MainActivity.years.clear();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await("the start-up lists", () -> !MainActivity.iframeUrl.isEmpty() && MainActivity.references.size() > 1
				&& MainActivity.conditions.size() > 1 && MainActivity.years.size() > 1);
		return main;
	}

	/** Saves contact details as a form sent earlier would have, with the reference at that position. */
	static void saveContact(int ref) {
		MainActivity.prefs.edit().putString("name", "Ann Lee").putString("phone", "(555) 123-4567")
				.putString("email", "ann@example.com").putString("zip", "12345").putInt("ref", ref).commit();
	}

	/** Starts the screen that the activity last asked for, after checking that it is the given one. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Waits until the replies are in and the spinner offers the label, then picks it as a user would. */
	static void choose(Spinner spinner, String label) throws InterruptedException {
		await(label + " in the list", () -> quiet() && position(spinner, label) >= 0);
		spinner.setSelection(position(spinner, label));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int position(Spinner spinner, String label) {
		for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
			if (spinner.getAdapter().getItem(i).equals(label)) {
				return i;
			}
		}
		return -1;
	}
}
