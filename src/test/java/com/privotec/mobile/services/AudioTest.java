/*
 * Robolectric tests for two audio services taken from the root injector: mute detection with its
 * alert, and a recorder that waits for the RECORD_AUDIO permission. Each test starts a fresh
 * MainActivity in setUp, waits for it to log onPSDKReady, and only then reads the injector;
 * tearDown finishes the activity through Harness. The mute test sets the music stream volume, then
 * checks the alert's title and the analytics event its negative button produces. The recorder
 * tests follow the permission request through to a running MediaRecorder, and check that a failing
 * prepare or stop leaves the recorder in its initial state.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.flurry.android.FlurryAgent;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.google.inject.Injector;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	/**
	 * Built anew for every test in setUp and finished in tearDown, so no test sees another's
	 * activity.
	 */
	private ActivityController<MainActivity> mApp;
	private Injector mServices;

	@Before
	public void setUp() {
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		// Runs the main looper until MainActivity logs onPSDKReady, for at most 10000 ms. The
		// returned result is ignored, so setUp carries on even if the wait times out.
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 10000);
		mServices = DI.getRootInjector();
	}

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	@Test
	public void muteTestAndTheMuteAlert() {
		AudioManagerService audio = mServices.getInstance(AudioManagerService.class);
		AudioManager volume = mApp.get().getSystemService(AudioManager.class);
		// initMuteTest is expected to answer false at a music volume of 3 and true once the volume
		// is 0. The flags argument 0 keeps the volume change from showing any UI.
		volume.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		assertFalse(audio.initMuteTest());
		volume.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		assertTrue(audio.initMuteTest());

		audio.displayMuteAlert("Sound is off", "Turn the volume up to hear the game", "OK", "Help", "Don't show again");
		// The dialog may appear only after queued work runs, so the looper is polled for up to
		// 2000 ms before the latest dialog is read.
		Harness.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sound is off", shadowOf(alert).getTitle());
		// The negative button carries the third label, "Don't show again". The event awaited below
		// spells the button name "Don't Show Again".
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Harness.runUntil(() -> !alert.isShowing(), 2000);
		// Flurry's events are kept as plain strings, so the match must be exact, including the
		// braces around the parameters. The wait lasts up to 5000 ms.
		assertTrue(Harness.runUntil(() -> FlurryAgent.events().stream().anyMatch(event -> event.equals(
				"logEvent TT_Mute Pop-up Button Clicked {Button Name=Don't Show Again}")), 5000));
	}

	@Test
	public void recordingStartsOnceThePermissionIsGranted() throws Exception {
		AudioRecorder recorder = mServices.getInstance(AudioRecorder.class);
		// No permission has been granted yet, so start only asks for it: nothing records, and the
		// activity's last request is RECORD_AUDIO with request code 2.
		recorder.start("clip", 5);
		assertFalse(recorder.isRecording());
		PermissionsRequest request = shadowOf(mApp.get()).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);

		// Robolectric records permission requests but never answers them. The grant is therefore
		// set on the application first, and the result is then delivered to the activity by hand
		// with the same request code 2.
		shadowOf(mApp.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		mApp.get().onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(recorder.isRecording());
		// The recorder field is reached directly from this package. Its shadow shows how start set
		// it up: the microphone as source, the 5 passed to start as 5000 ms, and "clip" as the
		// name of the .3gp output file.
		ShadowMediaRecorder mic = shadowOf(recorder.recorder);
		assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
		assertEquals(5000, mic.getMaxDuration());
		assertTrue(mic.getOutputPath().endsWith("/clip.3gp"));
		recorder.stop();
		assertFalse(recorder.isRecording());
	}

	@Test
	public void aFailedStartOrStopLeavesTheRecorderReadyForTheNextRecording() throws Exception {
		AudioRecorder recorder = mServices.getInstance(AudioRecorder.class);
		// Fails as a device's recorder does when its file cannot be opened or no audio was captured yet.
		boolean[] failing = { true };
		// A real MediaRecorder whose prepare and stop throw while failing[0] is true. The flag
		// lives in a one-element array because the anonymous class may only capture effectively
		// final locals, and the test must still flip it.
		MediaRecorder mic = new MediaRecorder() {
			@Override
			public void prepare() throws IOException {
				if (failing[0]) {
					throw new IOException("output file cannot be opened");
				}
				super.prepare();
			}

			@Override
			public void stop() {
				if (failing[0]) {
					throw new RuntimeException("stop failed: no audio captured yet");
				}
				super.stop();
			}
		};
		// Reflection swaps the private recorder field for the failing instance, so every later
		// call goes to it.
		Field field = AudioRecorder.class.getDeclaredField("recorder");
		field.setAccessible(true);
		field.set(recorder, mic);
		// The permission is granted up front, so start does not stop at a permission request as in
		// the previous test.
		shadowOf(mApp.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

		// start must let prepare's IOException out. The shadow's STATE_INITIAL afterwards shows
		// the recorder was reset rather than left half prepared.
		try {
			recorder.start("clip", 5);
			fail();
		} catch (IOException expected) {
		}
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(mic).getState());

		// With the flag off, this start succeeds. The flag is then turned back on, so only stop
		// fails. After the RuntimeException, the recorder reports that it is not recording and is
		// back in its initial state, ready for the next start.
		failing[0] = false;
		recorder.start("clip", 5);
		failing[0] = true;
		try {
			recorder.stop();
			fail();
		} catch (RuntimeException expected) {
		}
		assertFalse(recorder.isRecording());
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(mic).getState());
	}
}
