/*
 * Robolectric tests of EmailComposerService from the DI root injector, on a started activity with
 * external storage reported as mounted. They check the mail chooser's HTML body and screen capture
 * attachment, and that a non-image attachment is sent as the same unchanged file. They also check
 * that saves land in the public pictures folder as timestamped JPEGs, and that takeScreenShot
 * writes a sized placeholder when the capture callback returns null.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class EmailComposerServiceTest {

	private ActivityController<MainActivity> mApp;
	private EmailComposerService mMail;
	private File mPictures;

	@Before
	public void setUp() {
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		mMail = DI.getRootInjector().getInstance(EmailComposerService.class);
		mPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	@Test
	public void mailChooserOpensWithTheHtmlBodyAndTheScreenCapture() {
		String body = mMail.getHTMLContents("mail.html");
		assertTrue(body.contains("<b>Back end</b>"));
		// A missing asset gives null, not an empty body.
		assertNull(mMail.getHTMLContents("missing.html"));

		// Empty attachment path with the last flag true: the assertions below expect the attached
		// stream to be the screen capture PrivoTecScreenShot.jpg in the pictures folder.
		mMail.sendMail("friend@example.com", "My game", body, "", 0, 0, 100, 100, true);
		Intent[] chooser = new Intent[1];
		// The chooser starts later, so the test polls the shadow activity's started intents until
		// one appears.
		assertTrue(Harness.runUntil(() -> (chooser[0] = shadowOf(mApp.get()).getNextStartedActivity()) != null, 5000));
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		assertEquals("Send mail...", chooser[0].getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", send.getType());
		assertEquals("friend@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("I'm playing Back end"));
		Uri capture = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(mPictures, "PrivoTecScreenShot.jpg").equals(new File(capture.getPath())) && new File(capture.getPath()).length() > 0);
	}

	@Test
	public void anAttachmentThatIsNoImageIsSentUnchanged() throws Exception {
		File notes = new File(mApp.get().getFilesDir(), "notes.txt");
		Files.write(notes.toPath(), "level 3: 420 points".getBytes(StandardCharsets.UTF_8));
		// As on a device, a file that is no image decodes to no bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// A text file with the last flag false: the same file must be attached, and its content
		// must stay as written.
		mMail.sendMail("friend@example.com", "My game", "<b>My notes</b>", notes.getPath(), 0, 0, 100, 100, false);
		Intent[] chooser = new Intent[1];
		assertTrue(Harness.runUntil(() -> (chooser[0] = shadowOf(mApp.get()).getNextStartedActivity()) != null, 5000));
		Uri attached = chooser[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(notes, new File(attached.getPath()));
		assertEquals("level 3: 420 points", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void screenshotsGoToTheGalleryWithAPlaceholderWhenNoCaptureIsMade() throws Exception {
		assertTrue(mMail.canSave());
		mMail.saveToPhotoGallery(0, 0, 100, 50);
		// One timestamped picture is expected from capturing the area 0, 0, 100, 50.
		assertTrue(Harness.runUntil(() -> jpegs() == 1, 5000));

		File saved = new File(mApp.get().getFilesDir(), "drawing.jpg");
		try (FileOutputStream out = new FileOutputStream(saved)) {
			// Writes an 8 by 8 JPEG at quality 80 to save through the path form below.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		// Waits over a second because the names jpegs() counts end in six time digits, so a
		// quicker save could get the same name as the first.
		Harness.runUntil(() -> false, 1100);
		mMail.saveToPhotoGallery(saved.getPath());
		assertEquals(2, jpegs());

		// A capture callback returning null makes takeScreenShot write a placeholder image
		// instead.
		mMail.setScreenShotInterface((x, y, width, height) -> null);
		File placeholder = new File(mPictures, "placeholder.jpg");
		assertTrue(mMail.takeScreenShot(placeholder.getPath(), 0, 0, 50, 25));
		Bitmap written = BitmapFactory.decodeFile(placeholder.getPath());
		int displayWidth = mApp.get().getWindowManager().getDefaultDisplay().getWidth();
		int displayHeight = mApp.get().getWindowManager().getDefaultDisplay().getHeight();
		// Sizes are percentages of the display, rounded up: 50 of a 480 wide display gives 240,
		// and 25 of an 801 high one gives ceil(200.25) = 201.
		assertEquals((int) Math.ceil(displayWidth * 50 / 100.0), written.getWidth());
		assertEquals((int) Math.ceil(displayHeight * 25 / 100.0), written.getHeight());
		int pixel = written.getPixel(written.getWidth() / 2, written.getHeight() / 2);
		// After masking each channel's low four bits, the centre pixel must have red and blue high
		// nibbles of 0xF and a green high nibble of 0.
		assertTrue(Integer.toHexString(pixel), (pixel & 0xF0F0F0) == 0xF000F0);
	}

	/** The timestamped pictures in the gallery folder (besides the canSave probe). */
	private int jpegs() {
		return mPictures.list((dir, name) -> name.matches("\\d{8}-\\d{6}\\.jpg")).length;
	}
}
