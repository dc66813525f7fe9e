// Stand-in for the Android support library's FragmentActivity (support-v4 beyond r7 is not served):
// the app uses nothing of it beyond android.app.Activity, so it hands everything on to that.
package android.support.v4.app;

import android.app.Activity;

/**
 * There is no getSupportFragmentManager here, unlike the support library's class.
 */
public class FragmentActivity extends Activity {
}
