package com.privotec.mpandroid;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowLog;

import android.os.AsyncTask;
import android.os.Looper;

/** Runs the main looper while the SDK's worker threads post to it. */
public final class Harness {
	private Harness() {
	}

	/**
	 * Idles the main looper and then checks the condition, every 20 ms, until it holds or the time
	 * is up. It returns false on timeout or interrupt, and at once, with no check, when timeoutMs
	 * is zero or less.
	 */
	public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	public static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg != null && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends a test's app as Android would, once the SDK's start and pause work is done, so that none of
	 * it runs on into the next test (the SDK is a static singleton).
	 */
	public static void finish(ActivityController<?> app) {
		// The wait only applies once a session was started; otherwise it would always run the full
		// 10 s.
		if (logged("MainActivity", "startNewSession")) {
			runUntil(() -> logged("MainActivity", "onPSDKReady") && logged("MainActivity", "onSplashRemoved"), 10000);
		}
		app.pause();
		// Work queued by the pause finishes before stop, and work queued by stop and destroy
		// finishes before the next test.
		drainAsyncTasks();
		app.stop().destroy();
		drainAsyncTasks();
	}

	private static void drainAsyncTasks() {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in order, so this latch drops only after every task
		// queued before it has run.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		runUntil(() -> done.getCount() == 0, 10000);
	}
}
