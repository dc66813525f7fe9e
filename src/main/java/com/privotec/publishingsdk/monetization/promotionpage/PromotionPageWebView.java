/*
 * Builds the page URL from url, store, location and, if asked, the advertising id, then shows it
 * one of two ways: by starting PromotionPageWebViewActivity and listening for its broadcasts, or
 * by laying a full-size WebView over the given activity and catching its "privotec:" links and
 * back key. Both ways feed onPageShown, onPageResponse and onPageClosed, whose shared flags let
 * the owner hear onShown and onClosed at most once per instance.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one promotion page, in PromotionPageWebViewActivity or in a WebView laid over the game's
 * activity, and turns the page's "privotec:" links (in the activity: its broadcasts) into the
 * owner's onShown, onClicked and onClosed. It counts the page's impressions and clicks on its
 * PromotionPage.
 */
public class PromotionPageWebView {
    private final static String TAG = PromotionPageWebView.class.getSimpleName();

    private PromotionPageImpl mOwner;
    /**
     * Its selected ad units get the impressions, and clicks are counted on it by ad unit id.
     */
    private PromotionPage mPromotionPage;
    private Activity mActivity;
    private String mLocation;
    private WebView mWebView;
    /**
     * Set only on the activity path; cleared once onPageClosed unregisters it.
     */
    private BroadcastReceiver mReceiver;
    private boolean mShown = false;
    /**
     * Once true, further shows, closes and closeWebView calls return without effect.
     */
    private boolean mClosed = false;
    /**
     * Set by a click or close action. In place it closes the view after that response; in the
     * activity it marks the later close as not by the back button.
     */
    private boolean mClosedByPage = false;
    private boolean mClosedByBackButton = false;

    public PromotionPageWebView(PromotionPageImpl owner, WebViewDelegate delegate, PromotionPage pp) {
        mOwner = owner;
        mPromotionPage = pp;
    }

    public void openUrl(String url, Activity activity, String store, String location, boolean sendIDFA, boolean openOnNewActivity) {
        mActivity = activity;
        mLocation = location;
        // The page gets the store (for its store links) and the location; the advertising id only
        // when sendIDFA is set.
        String pageUrl = url + "?store=" + store + "&location=" + location;
        if (sendIDFA && Utils.getAdvertisingId() != null) {
            pageUrl += "&advertisingId=" + Utils.getAdvertisingId();
        }
        if (openOnNewActivity) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts carry the sender's process id as a string; those from any other
                    // process are ignored.
                    if (!String.valueOf(android.os.Process.myPid()).equals(intent.getStringExtra("processId"))) {
                        return;
                    }
                    // Anything but a show is a link broadcast carrying either the close flag "yes"
                    // or a response.
                    if (PromotionPageWebViewActivity.ACTION_PROMOTION_PAGE_SHOW.equals(intent.getAction())) {
                        onPageShown();
                    } else if ("yes".equals(intent.getStringExtra("close"))) {
                        // The activity sends this from onStop; without a close or click from the
                        // page before it, the page was left by the back button.
                        onPageClosed(!mClosedByPage);
                    } else {
                        onPageResponse(intent.getStringExtra("response"));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(PromotionPageWebViewActivity.ACTION_PROMOTION_PAGE_SHOW);
            filter.addAction(PromotionPageWebViewActivity.ACTION_PROMOTION_PAGE_LINK);
            activity.registerReceiver(mReceiver, filter);
            Intent intent = new Intent(activity, PromotionPageWebViewActivity.class);
            intent.putExtra(PromotionPageWebViewActivity.EXTRA_URL, pageUrl);
            intent.putExtra(PromotionPageWebViewActivity.EXTRA_PROMOTION_PAGE_DIR, url.substring("file://".length(), url.lastIndexOf('/')));
            activity.startActivityForResult(intent, PromotionPageWebViewActivity.PROMOTION_PAGE_ACTIVITY_INTENT_REQUESTCODE);
        } else {
            // In-place path: a transparent view with JavaScript on, whose file page may read other
            // file URLs.
            mWebView = new WebView(activity);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String link) {
                    // Other links load in the view as usual; "privotec:" links are consumed and
                    // never loaded.
                    if (!link.startsWith("privotec:")) {
                        return false;
                    }
                    // Example:
                    // "privotec:x?response=%7B%22actions%22%3A%5B%7B%22type%22%3A%22close%22%7D%5D%7D"
                    // gives {"actions":[{"type":"close"}]}, which sets mClosedByPage, so the view
                    // is closed at once.
                    onPageResponse(responseOf(link));
                    if (mClosedByPage) {
                        closeInPlace(false);
                    }
                    return true;
                }
            });
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Other keys pass on. Back is consumed on both down and up, and only the up
                    // closes the page.
                    if (keyCode != KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        closeInPlace(true);
                    }
                    return true;
                }
            });
            // Fills the content area on top of the activity's existing views; closeInPlace later
            // removes it from this parent.
            activity.addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.requestFocus();
            mWebView.loadUrl(pageUrl);
            // Reported after show() has returned, as the location manager expects.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onPageShown();
                }
            });
        }
    }

    public void closeWebView() {
        if (mActivity == null || mClosed) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mWebView is only set on the in-place path, so null means the page is in the
                // activity.
                if (mWebView != null) {
                    closeInPlace(false);
                } else {
                    // onNewIntent of the single-top activity finishes it; its onStop reports the close
                    Intent intent = new Intent(mActivity, PromotionPageWebViewActivity.class);
                    intent.putExtra(PromotionPageWebViewActivity.EXTRA_CLOSE, true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    /**
     * True only for a close by the back key in place, or by the activity stopping before any click
     * or close action from the page.
     */
    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }

    /**
     * Called only on the in-place path, where mWebView is set; the mClosed check keeps a second
     * call from touching the destroyed view.
     */
    private void closeInPlace(boolean byBackButton) {
        if (mClosed) {
            return;
        }
        if (mWebView.getParent() != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        mWebView.destroy();
        onPageClosed(byBackButton);
    }

    /** Counts one impression for each ad unit on the page, once per opening. */
    private void onPageShown() {
        // A show arriving after the close, or a repeated one, is dropped.
        if (mShown || mClosed) {
            return;
        }
        mShown = true;
        List<String> adUnitIds = new ArrayList<String>();
        for (AdUnit adUnit : mPromotionPage.getAdUnits()) {
            // Only selected ad units count; with none selected, an empty list is still passed and
            // onShown still called.
            if (adUnit.getSelected()) {
                adUnitIds.add(adUnit.getAdUnitId());
            }
        }
        mPromotionPage.updateAdUnitsImpressions(adUnitIds);
        mOwner.onShown(mLocation, this);
    }

    /**
     * A response is {"actions":[{"type":"click","adUnitId":…,"link":…} | {"type":"close"} | …]};
     * a click is counted on its ad unit and opens its link, and both end the page.
     */
    private void onPageResponse(String response) {
        if (response == null) {
            return;
        }
        try {
            // A response that is not JSON or lacks an "actions" array throws and is only logged;
            // actions handled before a bad entry stay handled.
            JSONArray actions = new JSONObject(response).getJSONArray("actions");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                String type = action.optString("type");
                if (type.equals("click")) {
                    // Example: {"type":"click","adUnitId":"a1","link":"L"} counts a click on a1,
                    // tells the owner, opens L and sets mClosedByPage. Without adUnitId the count
                    // is skipped and the owner gets null.
                    String adUnitId = action.optString("adUnitId", null);
                    if (adUnitId != null) {
                        mPromotionPage.onClicked(mLocation, adUnitId);
                    }
                    mOwner.onClicked(mLocation, adUnitId);
                    openLink(action.optString("link", null));
                }
                if (type.equals("click") || type.equals("close")) {
                    mClosedByPage = true;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse the page's response: " + response);
        }
    }

    /** The activity sends a second close from onStop after a close or click; only the first counts. */
    private void onPageClosed(boolean byBackButton) {
        if (mClosed) {
            return;
        }
        mClosed = true;
        mClosedByBackButton = byBackButton;
        if (mReceiver != null) {
            mActivity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mOwner.onClosed(mLocation, this);
    }

    private void openLink(String link) {
        // No link opens nothing; a link that no installed app handles is only logged.
        if (link == null) {
            return;
        }
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity opens " + link);
        }
    }

    /**
     * Returns the URL-decoded text after the first "response=" up to the next '&', with '+'
     * becoming a space. "privotec:x?response=%7B%7D&b=2" gives "{}", and a link without
     * "response=" gives null.
     */
    private static String responseOf(String link) {
        int start = link.indexOf("response=");
        if (start < 0) {
            return null;
        }
        String value = link.substring(start + "response=".length());
        int end = value.indexOf('&');
        try {
            return URLDecoder.decode(end < 0 ? value : value.substring(0, end), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
