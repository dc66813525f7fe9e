/*
 * Checks that S3Service downloads objects from the back end started by BackEnd.start into a local
 * path and reports each outcome to the native side. The tests read those reports from the static
 * S3ServiceWrapperJni.calls list. Loads run off the test thread, so each outcome is awaited
 * through told. The cases are a loaded file, a request queued just as the worker goes to wait, a
 * missing object, an unreachable host and no active network.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.net.ConnectivityManager;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class S3ServiceTest {

	private ActivityController<MainActivity> mApp;
	private S3Service mS3;
	private File mDir;

	@Before
	public void setUp() {
		BackEnd.start();
		// calls is static, so it is cleared before each test to keep earlier reports out of
		// contains.
		S3ServiceWrapperJni.calls.clear();
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		mS3 = DI.getRootInjector().getInstance(S3Service.class);
		mDir = mApp.get().getFilesDir();
	}

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	/**
	 * True once the report string appears in calls within the limit of 5000.
	 */
	private boolean told(String call) {
		return Harness.runUntil(() -> S3ServiceWrapperJni.calls.contains(call), 5000);
	}

	@Test
	public void objectIsLoadedIntoTheLocalPath() throws Exception {
		File file = new File(mDir, "s3/levels.json");
		mS3.loadRemoteResource("resources/levels.json", file.getPath());
		assertTrue(told("fileLoaded resources/levels.json"));
		// The downloaded file must match the copy the back end serves from src/test/backend/s3.
		assertEquals(FileUtils.readFileToString(new File("src/test/backend/s3/resources/levels.json"), StandardCharsets.UTF_8),
				FileUtils.readFileToString(file, StandardCharsets.UTF_8));
		assertTrue(Harness.logged("ConfigurationService", "fileLoaded resources/levels.json"));
	}

	@Test
	public void aRequestQueuedAsTheWorkerGoesToWaitIsServed() throws Exception {
		File file = new File(mDir, "s3/levels.json");
		mS3.loadRemoteResource("resources/levels.json", file.getPath());
		// Waits until the worker has taken the first request off m_Queue.
		while (!mS3.m_Queue.isEmpty()) {
			Thread.sleep(1);
		}
		// Held until the worker, done with the first request, is on its way into its wait.
		synchronized (mS3.m_Sync) {
			assertTrue(told("fileLoaded resources/levels.json"));
			// Holding m_Sync for 200 ms queues the second request at the moment the worker would
			// enter its wait, and the test passes only if that request is still served.
			Thread.sleep(200);
			mS3.loadRemoteResource("resources/missing.json", file.getPath());
		}
		assertTrue(told("fileDoesntExist resources/missing.json"));
	}

	@Test
	public void missingObjectIsToldApartFromAnUnreachableServer() {
		File file = new File(mDir, "s3/missing.json");
		mS3.loadRemoteResource("resources/missing.json", file.getPath());
		assertTrue(told("fileDoesntExist resources/missing.json"));
		assertTrue(Harness.logged("ConfigurationService", "fileDoesNotExists resources/missing.json"));

		// Port 1 on localhost refuses the connection, so the outcome is fileNotReachable and not
		// fileDoesntExist.
		mS3.configurationService.set("s3CloudFrontDomain", "http://localhost:1/s3");
		mS3.loadRemoteResource("resources/levels.json", file.getPath());
		assertTrue(told("fileNotReachable resources/levels.json"));

		// The domain is set back to localhost:18080, and the active network is then removed, so
		// this failure comes from connectivity alone and no file is written.
		mS3.configurationService.set("s3CloudFrontDomain", "http://localhost:18080/s3");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		mS3.loadRemoteResource("resources/other.json", file.getPath());
		assertTrue(told("fileNotReachable resources/other.json"));
		assertFalse(file.exists());
	}
}
