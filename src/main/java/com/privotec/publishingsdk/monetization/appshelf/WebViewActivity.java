package com.privotec.publishingsdk.monetization.appshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.ServiceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class WebViewActivity extends Activity {
	private static final String TAG = WebViewActivity.class.getSimpleName();

	/**
	 * Boolean extra read by onNewIntent; true makes the activity finish after a short delay.
	 */
	public static final String EXTRA_CLOSE = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.close";
	public static final String ACTION_APPSHELF_LINK = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_LINK";
	public static final String ACTION_APPSHELF_SHOW = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_SHOW";
	public static final String ACTION_APPSHELF_START_ANIMATION_ENDED = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_START_ANIMATION_ENDED";
	public static final String ACTION_APPSHELF_PLAY_SOUND = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_PLAY_SOUND";
	public static final String EXTRA_URL = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.url";
	public static final String EXTRA_APP_LINK = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.applink";
	public static final String EXTRA_APP_SHELF_DELEGATE = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.appShelfDelegate";
	public static final String EXTRA_APP_SHELF_DIR = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.appShelfDir";
	/**
	 * Static, so one player is shared by all instances; each new sound and finishActivity release
	 * it.
	 */
	private static MediaPlayer mMediaPlayer;
	
	public static final int APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON = 1;
	public static final int APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON = 2;
	
	public static final int APPSHELF_ACTIVITY_INTENT_REQUESTCODE = 100;
	/**
	 * Set as soon as a delayed finish is scheduled; from then on every page navigation is
	 * swallowed.
	 */
	private boolean mDone = false;
	private WebView mWebView = null;
	/**
	 * True once the page has sent its own close broadcast, so forceAppshelfClose does not send a
	 * second one.
	 */
	private boolean mCloseSent = false;
	private boolean mLoaded = false;
	private static String mAppshelfDir;

	private void forceAppshelfClose(int resultCode) {
		setResult(resultCode);
		// The back button only sets its result code. Other causes broadcast close=yes and
		// scroll=no, unless closeByHtml already did.
		if (resultCode != APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON && !mCloseSent) {
			Intent intent = new Intent("AppShelfLinkIntent");
			intent.putExtra("close", "yes");
			intent.putExtra("scroll", "no");
			intent.setAction(WebViewActivity.ACTION_APPSHELF_LINK);
			sendBroadcastToService(intent);
		}
		finishActivityWithDelay(300);
	}

	private void sendBroadcastToService(Intent intent) {
		intent.putExtra("processId", Integer.toString(android.os.Process.myPid()));
		sendBroadcast(intent);
	}
	
	void closeByHtml(Map<String, String> paramsDic) {
		Intent intent = new Intent("AppShelfLinkIntent");
		intent.setAction(WebViewActivity.ACTION_APPSHELF_LINK);
		// Each extra is copied from the page's query; keys the page did not send are put as null.
		intent.putExtra("close", paramsDic.get("close"));
		intent.putExtra("scroll", paramsDic.get("scroll"));
		intent.putExtra("skinType", paramsDic.get("skinType"));
		intent.putExtra("id", paramsDic.get("id"));
		intent.putExtra("link", paramsDic.get("link"));
		intent.putExtra("appName", paramsDic.get("appName"));
		intent.putExtra("appNumber", paramsDic.get("appNumber"));
		intent.putExtra("totalAppsCount", paramsDic.get("totalAppsCount"));
		intent.putExtra("promoBoxType", paramsDic.get("promoBoxType"));
		sendBroadcastToService(intent);
		setResult(APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON);
		// Marks the close as reported before onStop runs forceAppshelfClose.
		mCloseSent = true;
		finishActivityWithDelay(300);
	}

	void finishActivity() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		finish();
	}

	void finishActivityWithDelay(long delay) {
		// give javascript some time to finish before the activity closes 
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finishActivity();
			}
		}, delay);
		// Set right away, before the delayed finish runs, so navigations during the delay are
		// already blocked.
		mDone = true;
	}
	
	@Override
	public void onBackPressed() {
		forceAppshelfClose(APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent.getBooleanExtra(EXTRA_CLOSE, false)) {
			stopWebView();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// send appShelf "shown" event
		Intent intent = new Intent("AppShelfLinkIntent");
		intent.setAction(WebViewActivity.ACTION_APPSHELF_SHOW);

		intent.putExtra("appShelf", "shown");

		// Cleared so that a later stop sends its own close broadcast.
		mCloseSent = false;
		sendBroadcastToService(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			final int ui_flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(ui_flags);
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Any stop, including the one that follows finish, reports a close-button result and sends
		// the close broadcast unless the page already did. Leaving the app therefore closes the
		// shelf.
		forceAppshelfClose(APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The immersive flags are applied again on every focus gain, not only in onStart.
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			final int ui_flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(ui_flags);
		}
		// The page is set up and loaded only on the first call, and the intent must carry extras
		// holding EXTRA_URL.
		if (!mLoaded) {
			mLoaded = true;
			WebView webView = mWebView;
			
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			webView.getSettings().setJavaScriptEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				  // Pages loaded from file URLs may read other file URLs but not content from
				  // other origins.
				  webView.getSettings().setAllowFileAccessFromFileURLs(true);
				  webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			}
			
			String url = getIntent().getExtras().getString(EXTRA_URL);
			
			webView.setWebViewClient(new WebViewClient() {
			    @Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    	boolean overrideUrl = false;
			        if (mDone) {
			            overrideUrl = true;
			        } else {
			            _setAppshelfDir(url);
			            Uri uri = Uri.parse(url);
			            if (uri.getScheme().compareTo("privotec") == 0) {
			                // every privotec:// url is handled here
			                overrideUrl = true;
			                Map<String, String> dict = new HashMap<String, String>();

			                String[] keyValue;
			                String[] parts = url.split("\\?");
			                
			                if (parts.length > 1) {
			                    String query = parts[1];
			                    String components[] = query.split("&");
			                    for(final String component: components) {
			                        keyValue = component.split("=");
			                        String key;
										try {
											key = URLDecoder.decode(keyValue[0], "UTF-8");
											String value = "";
											if (keyValue.length > 1)
												value = URLDecoder.decode(keyValue[1], "UTF-8");
											dict.put(key, value);		                        
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
			                    }
			                }
			                
			                // Actions are picked by URL prefix; unknown privotec URLs are logged
			                // and still not loaded.
			                if (url.startsWith("privotec://appshelf")) {
			                    closeByHtml(dict);
			                } else if (url.startsWith("privotec://playSound")) {
			                    playSound(dict);
			                } else if (url.startsWith("privotec://startAnimationEnded")) {
			                    startAnimationEndedEvent();
			                } else if (url.startsWith("privotec://analytics")) {
			                	String eventName = dict.get("event_name");
			                	if (eventName != null && eventName.length() != 0) {
			                		// event_name is taken out so that the remaining pairs become
			                		// the event's JSON parameters.
			                		dict.remove("event_name");
			                		JSONObject params = new JSONObject(dict);
			                		ServiceManager.instance().getAnalytics().logEvent(3L, eventName, params, false);
			                	}
			            	} else {
			            		Log.d(TAG, "unknown url: " + url);
			                }
			            }
			        }

			        // false lets the WebView load non-privotec URLs itself.
			        return overrideUrl;
			    }
			});
			webView.loadUrl(url);
		}
	}
	
	void playSound(Map<String, String> paramsDic) {
		String appShelfDir = getIntent().getExtras().getString(EXTRA_APP_SHELF_DIR);
		String path = "file://" + appShelfDir + "/" + paramsDic.get("soundFile");

		// The previous sound is released first, so only one player exists at a time.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = MediaPlayer.create(this, Uri.parse(path));
		// create() returns null when the sound can't be loaded
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	private void _setAppshelfDir (String url) {
		// store the base folder of the loaded AppShelf page
		mAppshelfDir = url.substring("file://".length(), url.lastIndexOf("/"));
	}
	
	void startAnimationEndedEvent() {
        Intent intent = new Intent("AppShelfLinkIntent");
        intent.setAction(WebViewActivity.ACTION_APPSHELF_START_ANIMATION_ENDED);
        sendBroadcastToService(intent);
	}
	
	public void stopWebView() {
		// give 200 milliseconds before the html activity view finishes
		Handler handler = new Handler();
		// Finishes without setting a result or sending a broadcast itself.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 200);
	}
}
