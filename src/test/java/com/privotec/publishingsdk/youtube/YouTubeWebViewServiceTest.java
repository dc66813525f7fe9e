/*
 * Robolectric tests of the YouTube WebView service reached through ServiceManager. setUp starts
 * the local back end, builds MainActivity and adds a full-size RelativeLayout as the container. It
 * then creates the view with a delegate that appends each callback, as text, to mCalls. Tests load
 * embed URLs into that layout and play WebViewClient events by hand through Robolectric shadows.
 * They also download thumbnails from the back end, then check the recorded call order, the view's
 * size and contents, and that destroy takes the view away.
 */
package com.privotec.publishingsdk.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.privotec.backend.BackEndServer;
import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ConnectorStatus;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

@RunWith(RobolectricTestRunner.class)
public class YouTubeWebViewServiceTest {

	/**
	 * Base URL of the back end served locally on BackEndServer.HTTP_PORT.
	 */
	private static final String BACK_END = "http://localhost:" + BackEndServer.HTTP_PORT;

	private ActivityController<MainActivity> mApp;
	private RelativeLayout mLayout;
	private YouTubeWebView mYouTube;
	/**
	 * A thread-safe list, as callbacks may be added from another thread while the test polls it.
	 */
	private final List<String> mCalls = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() {
		// Started first so that thumbnail downloads and embed URLs have a server to reach.
		BackEnd.start();
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		mLayout = new RelativeLayout(mApp.get());
		mApp.get().addContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The first two numbers act as width and height percentages of the display, as the first
		// test checks: 50 gives half the width and 40 gives height * 40 / 100.
		assertTrue(ServiceManager.instance().createYouTubeWebView(50, 40, 50, 50, new YouTubeWebViewDelegate() {
			public void onLoad() { mCalls.add("onLoad"); }
			public void onError() { mCalls.add("onError"); }
			public void onClose() { mCalls.add("onClose"); }
			public void onImageDownload(String videoId, String thumbUrl, boolean success, ConnectorStatus status) {
				mCalls.add("onImageDownload " + videoId + " " + success + " " + status);
			}
		}));
		mYouTube = ServiceManager.instance().getYouTubeService();
	}

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	@Test
	public void createdViewLoadsEmbedPageSizedByPercentagesAndDownloadsThumbnail() throws Exception {
		assertTrue(mYouTube.isCreated());
		// The & in the query must reach the loaded HTML as &amp;, as the assertion below shows.
		mYouTube.loadUrl(BACK_END + "/youtube/embed/video1?a=1&b=2", mLayout);
		// The service adds its WebView as the layout's first child.
		WebView web = (WebView) mLayout.getChildAt(0);
		Display display = mApp.get().getWindowManager().getDefaultDisplay();
		// For example, a display 480 pixels wide gives a width of 240.
		assertEquals(display.getWidth() / 2, web.getLayoutParams().width);
		assertEquals(display.getHeight() * 40 / 100, web.getLayoutParams().height);
		assertTrue(shadowOf(web).getLastLoadData().data.contains("src=\"" + BACK_END + "/youtube/embed/video1?a=1&amp;b=2\""));
		// Two finished-page events, yet only one onLoad is expected below, so onLoad is reported
		// once per load.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, null);

		File thumb = new File(mApp.get().getCacheDir(), "thumbs/video1.png");
		mYouTube.downloadThumnail("video1", BACK_END + "/youtube/video1.png", thumb.getPath());
		// Waits for exactly two calls: onLoad and the download result.
		assertTrue(Harness.runUntil(() -> mCalls.size() == 2, 10000));
		assertEquals("[onLoad, onImageDownload video1 true Ready]", mCalls.toString());
		// The saved thumbnail must match, byte for byte, the file the back end serves from
		// src/test/backend.
		assertArrayEquals(Files.readAllBytes(new File("src/test/backend/youtube/video1.png").toPath()), Files.readAllBytes(thumb.toPath()));

		// destroy must clear isCreated and remove the WebView from the layout.
		mYouTube.destroy();
		assertFalse(mYouTube.isCreated());
		assertEquals(0, mLayout.getChildCount());
	}

	@Test
	public void failuresReachTheDelegate() {
		File thumb = new File(mApp.get().getCacheDir(), "video2.png");
		// The back end has no video2.png, so the delegate gets false with NotFound and no file is
		// left behind.
		mYouTube.downloadThumnail("video2", BACK_END + "/youtube/video2.png", thumb.getPath());
		assertTrue(Harness.runUntil(() -> !mCalls.isEmpty(), 10000));
		assertEquals("[onImageDownload video2 false NotFound]", mCalls.toString());
		assertFalse(thumb.exists());

		mYouTube.loadUrl(BACK_END + "/youtube/embed/video2", mLayout);
		WebView web = (WebView) mLayout.getChildAt(0);
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", null);
		// Index 1, because the failed download is call 0.
		assertEquals("onError", mCalls.get(1));
	}

	@Test
	public void aSecondLoadBeforeTheFirstPageFinishesKeepsTheOneView() {
		mYouTube.loadUrl(BACK_END + "/youtube/embed/video1", mLayout);
		// A second load before the first finishes must reuse the one WebView and load the new URL
		// into it.
		mYouTube.loadUrl(BACK_END + "/youtube/embed/video2", mLayout);
		assertEquals(1, mLayout.getChildCount());
		assertTrue(shadowOf((WebView) mLayout.getChildAt(0)).getLastLoadData().data.contains("/youtube/embed/video2"));
	}

	@Test
	public void aPageStillLoadingWhenDestroyedReachesTheDelegateNoMore() {
		mYouTube.loadUrl(BACK_END + "/youtube/embed/video1", mLayout);
		WebView web = (WebView) mLayout.getChildAt(0);
		mYouTube.destroy();
		// Events arriving after destroy must not reach the delegate; only onClose is recorded.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", null);
		assertEquals("[onClose]", mCalls.toString());
	}

	@Test
	public void destroyFromAWorkerThreadTouchesTheViewOnTheMainThreadOnly() throws Exception {
		mYouTube.loadUrl(BACK_END + "/youtube/embed/video1", mLayout);
		WebView web = (WebView) mLayout.getChildAt(0);
		// join waits only for destroy to return on the worker thread.
		Thread worker = new Thread(mYouTube::destroy);
		worker.start();
		worker.join();
		// The view work has not run yet; it waits for the main looper, which Harness.runUntil lets
		// run.
		assertFalse(shadowOf(web).wasOnPauseCalled());
		assertTrue(Harness.runUntil(() -> mCalls.contains("onClose"), 5000));
		assertTrue(shadowOf(web).wasOnPauseCalled());
		assertEquals(0, mLayout.getChildCount());
	}
}
