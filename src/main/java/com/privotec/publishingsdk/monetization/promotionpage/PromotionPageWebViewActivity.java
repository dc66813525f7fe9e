/*
 * Shows a promotion page in a full-screen, transparent WebView and reports what happens on it to
 * other components through broadcasts. On the first focus gain it loads the URL from the launch
 * intent. It then intercepts every link with the custom scheme, takes the JSON "response" query
 * parameter, runs its actions ("close" or "click" ends the page, "playSound" plays a local file)
 * and broadcasts the raw response. The lifecycle adds broadcasts of its own: each resume sends a
 * "shown" broadcast, and the back button or onStop leads to a close. Shared state ties these paths
 * together: mDone blocks navigation once a finish is scheduled, mCloseSent stops a second close
 * broadcast, and one static MediaPlayer serves every instance.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the promotion page in a transparent WebView, turns "privotec:" links into
 * broadcasts and closes itself after a short delay.
 */
@SuppressLint("NewApi")
public class PromotionPageWebViewActivity extends Activity {
    
    private static final String TAG = PromotionPageWebViewActivity.class.getSimpleName();
    /**
     * Set by finishActivityWithDelay as soon as a finish is scheduled; from then on
     * shouldOverrideUrlLoading cancels every navigation, so the page cannot fire more actions
     * during the delay.
     */
    private boolean                mDone = false;
    private WebView                mWebView = null;
    /**
     * Set only by closeByHtml and cleared on every onResume; while true, forcePromotionPageClose
     * skips its own close broadcast so the receiver gets a single close.
     */
    private boolean                mCloseSent = false;
    /**
     * Guards the one-time WebView setup in onWindowFocusChanged, which runs on every focus change
     * and not just the first.
     */
    private boolean                mLoaded = false;
    /**
     * Static, so all instances of the activity share it; playSound releases any earlier player
     * before creating a new one, and finishActivity releases it on close.
     */
    private static MediaPlayer     mMediaPlayer;

    public static final String ACTION_PROMOTION_PAGE_SHOW = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.PROMOTION_PAGE_SHOW";
    public static final String ACTION_PROMOTION_PAGE_LINK = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.PROMOTION_PAGE_LINK";
    public static final String ACTION_PROMOTION_PAGE_PLAY_SOUND = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.PROMOTION_PAGE_PLAY_SOUND";
    public static final String ACTION_PROMOTION_PAGE_START_ANIMATION_ENDED = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.PROMOTION_PAGE_START_ANIMATION_ENDED";
    /**
     * EXTRA_URL and EXTRA_PROMOTION_PAGE_DIR are read from the launch intent in
     * onWindowFocusChanged and playSound, and EXTRA_CLOSE from later intents in onNewIntent.
     */
    public static final String EXTRA_APP_LINK = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.applink";
    public static final String EXTRA_URL = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.url";
    public static final String EXTRA_PROMOTION_PAGE_DELEGATE = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.promotionPageDelegate";
    public static final String EXTRA_PROMOTION_PAGE_DIR = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.promotionPageDir";
    public static final String EXTRA_CLOSE = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.close";
    
    public static final int PROMOTION_PAGE_ACTIVITY_INTENT_REQUESTCODE = 100;
    /**
     * These result codes go to setResult; the back-button code also tells forcePromotionPageClose
     * to skip the close broadcast.
     */
    public static final int PROMOTION_PAGE_RESULT_CLOSE_BY_BACK_BUTTON = 1;
    public static final int PROMOTION_PAGE_RESULT_CLOSE_BY_CLOSE_BUTTON = 2;
    
    /**
     * Back passes code 1, which only schedules the finish; onStop passes code 2, which also sets
     * the result and broadcasts close=yes, scroll=no unless closeByHtml already sent a close.
     * After a back press the page finishes, and the onStop that follows calls this again with code
     * 2, so the close broadcast is still sent then.
     */
    private void forcePromotionPageClose(int resultCode)
    {
        if ((resultCode != PROMOTION_PAGE_RESULT_CLOSE_BY_BACK_BUTTON) && (!mCloseSent)) {
            Intent data = new Intent("PromotionPageLinkIntent");
            data.putExtra("close", "yes");
            data.putExtra("scroll", "no");
            setResult(resultCode);
            data.setAction(ACTION_PROMOTION_PAGE_LINK);
            
            sendBroadcastToService(data);
        }
        finishActivityWithDelay(300);
    }
    
    private void sendBroadcastToService(Intent intent) {
        // Every broadcast from this activity carries this process's id as a decimal string under
        // "processId".
        final int pid = android.os.Process.myPid();
        intent.putExtra("processId", Integer.toString(pid));
        sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling, so the activity finishes 300 ms later through
        // finishActivity and not at once.
        forcePromotionPageClose(PROMOTION_PAGE_RESULT_CLOSE_BY_BACK_BUTTON);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Any stop, for example moving to the background, closes the page; the activity does not
        // survive being hidden.
        forcePromotionPageClose(PROMOTION_PAGE_RESULT_CLOSE_BY_CLOSE_BUTTON);
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is built in code with no layout, and its transparent background means it
        // paints no backdrop behind the page content.
        mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }
   
    @Override
    protected void onNewIntent(Intent data) {
        // Only a true EXTRA_CLOSE has an effect. getIntent() is not replaced, so the URL and
        // directory extras still come from the launch intent.
        if (data.getBooleanExtra(PromotionPageWebViewActivity.EXTRA_CLOSE, false)) {
            stopWebView();
        }
    }
    
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // The same immersive flags are also set in onStart; here they are applied again on each
        // focus gain.
        if ((hasFocus) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN         |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION    |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY   |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE      |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
        
        if (!mLoaded)
        {
            // The flag is set before any setup, so the block below runs once per activity
            // instance.
            mLoaded = true;
            
            WebView webview = mWebView;
    
            // The cache is not used, so each load fetches the page again.
            webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    		
    		webview.getSettings().setJavaScriptEnabled(true);
    		
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // File pages may read other file URLs, which the local sound and page files under
                // EXTRA_PROMOTION_PAGE_DIR rely on, but universal access from file URLs stays off.
                webview.getSettings().setAllowFileAccessFromFileURLs(true);
                webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
    		}
    		
    		// The launch intent must carry extras; with none, extras is null and the next line
    		// throws.
    		Bundle extras = getIntent().getExtras();
            // A missing URL extra gives a null url for loadUrl.
            String url = extras.getString(EXTRA_URL);
            
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Returning true cancels the WebView's own navigation; false lets it load the
                    // URL normally.
                    boolean overrideUrl = false;
                    
                    if (mDone) {
                        overrideUrl = true;
                    }
                    else {
                        Uri uri = Uri.parse(url);
                    
                        // Only "privotec:" URLs are handled here; any other scheme loads normally.
                        // A URL with no scheme would make getScheme() null and throw here.
                        if (uri.getScheme().compareTo("privotec") == 0)
                        {
                            overrideUrl = true;
                    
                            String response = null;
                            // For a link ending in "?a=1&response=%7B%7D", parts[1] is
                            // "a=1&response=%7B%7D". That splits into "a=1" and "response=%7B%7D",
                            // and the response decodes to "{}". Only the text between the first
                            // and second "?" is read.
                            String parts[] = url.split("\\?");
                            if (parts.length > 1) {
                                String parameter = parts[1];
                                String [] parameterParts = parameter.split("&");
                                for (String p : parameterParts) {
                                    // A pair with no "=" has only a key and is skipped. A raw "="
                                    // inside a value cuts the value short, but an encoded one
                                    // (%3D) survives because decoding happens after the split.
                                    String [] keyValue = p.split("=");
                                    try {
                                        String key = URLDecoder.decode(keyValue[0], "UTF-8");
                                        if (keyValue.length > 1) {
                                            if (key.compareTo("response") == 0) {
                                                response = URLDecoder.decode(keyValue[1], "UTF-8");
                                                // The first "response" pair wins, and any later
                                                // pairs are not read.
                                                break;
                                            }
                                        }
                                    }
                                    catch (UnsupportedEncodingException e) {
                                        // UTF-8 support is required on every Java platform, so
                                        // this branch is not expected to run.
                                        Log.d(TAG, "failed to encode response, exception: " + e.getMessage());      
                                    }
                                }
                            }
                    
                            // A missing response is only logged, not parsed, and a null "response"
                            // extra is still broadcast.
                            if (response == null) {
                                Log.w(TAG, "not action parameter: " + url);
                            }
                            else try {
                                // A response that is not a JSON object, for example a bare array,
                                // goes to the JSONException handler below, and none of its actions
                                // run.
                                JSONObject jsonResponse = new JSONObject(response);
                                if (jsonResponse.has("actions") == false) {
                                    Log.d(TAG, "response json do not contain the key 'actions'");
                                }
                                else {
                                    JSONArray responseActions = jsonResponse.getJSONArray("actions");
                                    // Actions run in array order, and unknown types are ignored.
                                    // With
                                    // [{"type":"playSound","fileName":"a.mp3"},{"type":"close"}]
                                    // the sound starts, then the finish scheduled 300 ms later
                                    // releases the player. A non-object element throws and stops
                                    // the remaining actions.
                                    for (int loopIndex = 0; loopIndex < responseActions.length(); loopIndex++)
                                    {
                                        JSONObject action = responseActions.getJSONObject(loopIndex);
                                       
                                        if (action.has("type") == false) {
                                            Log.d(TAG, "response json contain action with no type");
                                        }
                                        else {
                                            String type = action.getString("type");
                                            if ((type.compareTo("close") == 0) || (type.compareTo("click") == 0)) {
                                                // mCloseSent is not set on this path, so the onStop
                                                // that follows the finish still sends the close=yes
                                                // broadcast from forcePromotionPageClose.
                                                setResult(PROMOTION_PAGE_RESULT_CLOSE_BY_CLOSE_BUTTON);
                                                finishActivityWithDelay(300);
                                            }
                                    
                                            if (type.compareTo("playSound") == 0) {
                                                playSound(action);
                                            }
    
                                        }
                                    }
                                }
                            }
                            catch (JSONException e) {
                                Log.d(TAG, "failed to parse response: " + response);
                            }
                            
                            // The raw response string is broadcast for every privotec link, whether
                            // or not it parsed and whether or not it closed the page.
                            Intent data = new Intent("PromotionPageLinkIntent");
                            data.setAction(ACTION_PROMOTION_PAGE_LINK);
                            data.putExtra("response", response);
                            
                            sendBroadcastToService(data);
                        }
                    }
                    
                    return overrideUrl;
                }
            });
            
            // The client is installed before loading, so links the page follows go through
            // shouldOverrideUrlLoading.
            webview.loadUrl(url);
        }
    }
    
    void playSound(JSONObject action)
    {
        try {
            if (action.has("fileName") == false) {
                Log.e(TAG, "failed to parse action 'playSound', 'fileName' is missing");
            }
            else {
                Bundle extras = getIntent().getExtras();
                String promotionPageDir = extras.getString(EXTRA_PROMOTION_PAGE_DIR);
        
                String fileName = action.getString("fileName");
                if ((fileName != null) && (0 != fileName.length())) {
                    String filePath = "file://" + promotionPageDir + "/" + fileName;
                    if (mMediaPlayer != null)
                    {
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                    mMediaPlayer = MediaPlayer.create(this, Uri.parse(filePath));
                    // create returns null when the file cannot be played
                    if (mMediaPlayer != null) {
                        mMediaPlayer.start();
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "failed to parse action 'playSound', exception: " + e.getMessage());      
        }
    }
    
    /**
     * Releases the shared player before finish(), so a sound still playing stops with the page.
     */
    void finishActivity()
    {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        finish();
    }
    

    void finishActivityWithDelay(long delay)
    {
        // A Handler created this way uses the calling thread's looper. Here it is called from
        // lifecycle and WebView callbacks on the main thread, so the finish runs there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishActivity();
            }
        }, delay);
        
        // mDone is set at once, although the finish runs only after the delay, so navigation is
        // blocked for the whole wait.
        mDone = true;
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();

        // The flags are applied at start whatever the focus state; onWindowFocusChanged sets them
        // again when focus arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN         |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION    |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY   |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE      |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
        
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Every resume, not just the first, broadcasts the "shown" notice and re-arms the close
        // broadcast by clearing mCloseSent.
        Intent data = new Intent("PromotionPageLinkIntent");
        data.setAction(ACTION_PROMOTION_PAGE_SHOW);
        data.putExtra("promotionPage", "shown");
        mCloseSent = false;
        
        sendBroadcastToService(data);
    }
   
    /**
     * Finishes after 200 ms with a plain finish(), which neither sets mDone nor releases the
     * player. The onStop that follows then runs forcePromotionPageClose, which schedules
     * finishActivity.
     */
    public void stopWebView()
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
       }, 200);
    }
    
    /**
     * Each of the nine keys is copied into the broadcast as it stands, and a key missing from the
     * map gives a null extra. Setting mCloseSent makes the later onStop skip a second close
     * broadcast.
     */
    void closeByHtml(Map<String, String> result)
    {
        Intent data = new Intent("PromotionPageLinkIntent");
        data.setAction(ACTION_PROMOTION_PAGE_LINK);
        data.putExtra("close", result.get("close"));
        data.putExtra("scroll", result.get("scroll"));
        data.putExtra("skinType", result.get("skinType"));
        data.putExtra("id", result.get("id"));
        data.putExtra("link", result.get("link"));
        data.putExtra("appName", result.get("appName"));
        data.putExtra("appNumber", result.get("appNumber"));
        data.putExtra("totalAppsCount", result.get("totalAppsCount"));
        data.putExtra("promoBoxType", result.get("promoBoxType"));
        
        sendBroadcastToService(data);
        
        setResult(PROMOTION_PAGE_RESULT_CLOSE_BY_CLOSE_BUTTON);
        mCloseSent = true;
        finishActivityWithDelay(300);  
    }
    
}
