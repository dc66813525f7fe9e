/*
 * Tracks an activity's moves between foreground and background and forwards lifecycle events to
 * registered AppLifeCycleDelegate objects. It classifies each resume as a plain resume, a new
 * session or an app restart from the time spent in the background. A resume that is not a plain
 * resume bumps the persisted session number. Each full resume starts a worker thread that waits,
 * on the restart path, for runtime config, the sessionStart location and the splash screen before
 * telling the DelegateSyncMgr the SDK is ready. Readiness and launch-time analytics are
 * coordinated through shared flags, this object's monitor and a separate lock for appIsReady.
 * onPaused must run between resumes, because it resets those flags and records the background
 * time.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrAttributes;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;
import com.privotec.publishingsdk.services.Splash;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLifeCycleMgr {
	private static final String TAG = AppLifeCycleMgr.class.getSimpleName();
	
	/**
	 * These thresholds are compared directly against differences of Utils.now() values, so they
	 * must use its unit; the ready timeout is also multiplied by 1000 to get a wait in
	 * milliseconds.
	 */
	public static final long DEFAULT_SESSION_TIME = 300; // 5 * 60 [sec]
	public static final long DEFAULT_RESTART_TIME = 3600; // 60 * 60 [sec]
	public static final long DEFAULT_PSDK_READY_TIMEOUT = 8; // [sec]
	
	/**
	 * LocalStorage keys; the background time persists across runs, so -1 stored there means no
	 * pause has ever been recorded.
	 */
	private static String PSDK_ENTER_BACKGROUND_DATE = "PSDK_BACKGROUND_TIME";
	private static String PSDK_SESSION_NUMBER = "PSDK_SESSION_NUMBER";
	private static final String PSDK_USERPREFS_LANG_KEY = "psdkPersistencyLanguage";
	private static final String PSDK_USERPREFS_DEVICE_LANGUAGE = "psdkDeviceLanguage";
	
	private Activity mActivity;
	private List<AppLifeCycleDelegate> mDelegates;
	private long mGoToBackgroundTime;
	private LocalStorage mLocalStorage;
	private long mSessionNumber;
	/**
	 * Counts full resumes since construction; a value of 1 labels the first resume of this
	 * instance in the launch-time analytics.
	 */
	private long mOnResumeCount;
	private long mRestartTime;
	private long mPsdkReadyTimeout;
	private long mSessionTime;
	private Splash mSplash;
	/**
	 * Set by onSplashScreenDone and waited on under this object's monitor by the restart thread.
	 */
	private boolean mSplashIsDone;
	/**
	 * Together with mSessionStartAndRuntimeConfigReady, gates the single launch-time event in
	 * sendPSDKReadyAnalytics.
	 */
	private boolean mSplashTimerIsDone;
	private long mStartTime;
	private boolean mSessionStartAndRuntimeConfigReady;
	/**
	 * Makes a repeated onResume without an onPaused in between return ALCRS_NONE and do nothing
	 * else.
	 */
	private boolean mResumeAlreadyCalled;
	/**
	 * Lets appIsReady run its body once per foreground period and lets the resume thread skip
	 * waiting on mAppIsReadyLock.
	 */
	private boolean mAppIsReadyAlreadyCalled;
	
	private DelegateSyncMgr mStartupDelegate;

	private Object mAppIsReadyLock;
	
	public AppLifeCycleMgr(DelegateSyncMgr delegate, Activity activity) {
		this.mSessionTime = DEFAULT_SESSION_TIME;
    	this.mRestartTime = DEFAULT_RESTART_TIME;
    	this.mPsdkReadyTimeout = DEFAULT_PSDK_READY_TIMEOUT;
    	// -1 means this instance has seen no pause, so the first onResume always takes the restart
    	// path even if storage holds an older background time.
    	this.mGoToBackgroundTime = -1;
    	this.mSplashIsDone = false;
    	this.mDelegates = new ArrayList<AppLifeCycleDelegate>();
    	this.mOnResumeCount = 0;
    	this.mSplashTimerIsDone = false;
    	this.mSessionStartAndRuntimeConfigReady = false;
    	this.mResumeAlreadyCalled = false;
    	
    	this.mStartupDelegate = delegate;
    	this.mLocalStorage = new LocalStorage(activity);
    	this.mActivity = activity;
    	// The session number continues from the stored value, starting at 0 when nothing is
    	// stored.
    	mSessionNumber = this.mLocalStorage.getLong(PSDK_SESSION_NUMBER, 0);
    	
    	this.mAppIsReadyAlreadyCalled = false;
    	this.mAppIsReadyLock = new Object();
	}
	
	/**
	 * Compares the default locale's language with the one stored last time. An empty stored value
	 * or a different language is saved and, if analytics exists, logged. Example: stored "en", now
	 * "fr", so "fr" is saved and one Device Language Changed event is sent.
	 */
	private void handleDeviceLanguageChanged() {
		String strCurrentLang = Locale.getDefault().getLanguage();
    	SharedPreferences prefs = mActivity.getSharedPreferences(PSDK_USERPREFS_LANG_KEY, Context.MODE_PRIVATE);
    	String strPrevLang = prefs.getString(PSDK_USERPREFS_DEVICE_LANGUAGE, "");

    	if ((!strPrevLang.isEmpty()) && (strCurrentLang.compareTo(strPrevLang) == 0)) {
    		return;
    	}
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(PSDK_USERPREFS_DEVICE_LANGUAGE, strCurrentLang);
    	editor.apply();
    	
    	if (ServiceManager.instance().getAnalytics() != null) {
    		try {
    			JSONObject params = new JSONObject();
    			params.put("Language Code", strCurrentLang);
    			ServiceManager.instance().getAnalytics().logEvent(3L, "Device Language Changed", params, false);    			
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
	}
	
	private void logCurrentLanguageToPersistency() {
	}

	private void onPause() {
		synchronized (this.mDelegates) {
			Iterator<AppLifeCycleDelegate> i = this.mDelegates.iterator();
    		while (i.hasNext()) {
    			i.next().onPaused();
    		}
    		
    		if (ServiceManager.instance().getLocationMgr() != null) {
    			LocationMgrInternal locationMgr = (LocationMgrInternal)ServiceManager.instance().getLocationMgr();
    			if (locationMgr != null) {
    				locationMgr.onPsdkNotReady();
    			}
    		}
		}
	}
	
	/**
	 * Both readiness conditions must hold. The flags are then cleared, so whichever of the two
	 * callers arrives last sends exactly one event; the two callers run on different threads, so
	 * check and clear happen under this object's lock.
	 */
	private synchronized void sendPSDKReadyAnalytics() {
		if ((ServiceManager.instance().getAnalytics() != null) && (this.mSplashTimerIsDone == true) && (this.mSessionStartAndRuntimeConfigReady == true)) {
			String strKey;
    		
			// No stored background time means the app was never paused, a resume count of 1 means
			// the first resume of this process after an earlier run, and anything else is a return
			// from background.
			if (mLocalStorage.getLong(PSDK_ENTER_BACKGROUND_DATE, -1) == -1) {
	    		strKey = "PSDK launch - first";
	    	} else if (this.mOnResumeCount == 1) {
	    		strKey = "PSDK launch - post first";
	    	} else {
	    		strKey = "PSDK on return from BG";
	    	}
    		
    		try {
    			JSONObject params = new JSONObject();
    			params.put(strKey, timeToReport());
    			ServiceManager.instance().getAnalytics().logEvent(3L, "Application Launch Time", params, false);    			
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}

			this.mSessionStartAndRuntimeConfigReady = false;
			this.mSplashTimerIsDone = false;
		}
	}
	
    /**
     * Buckets the time elapsed since mStartTime, which onResume sets. Example: 7 gives "6-10", 20
     * gives "16-20", 21 or more gives "21+"; zero or negative falls into "1-5".
     */
    private String timeToReport() {
    	long stopTime = Utils.now();
    	long totalTime = stopTime - this.mStartTime;
    	String strTimeToReport = "21+";
    	
    	if (totalTime < 6) {
    		strTimeToReport = "1-5";
    	} else if (totalTime < 11) {
    		strTimeToReport = "6-10";
    	} else if (totalTime < 16) {
    		strTimeToReport = "11-15";
    	} else if (totalTime < 21) {
    		strTimeToReport = "16-20";
    	}
    	
    	return strTimeToReport;
    }
	
	/**
	 * Starts one worker thread per full resume. A restart waits for runtime config, the
	 * sessionStart location and the splash before declaring readiness. A plain resume or new
	 * session declares readiness at once but holds onPSDKReady until appIsReady has been called.
	 */
	private void updateStartupDelegate(final AppLifeCycleResumeState eState) {
		if (eState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
			new Thread(new Runnable() {
                @Override
                public void run() {
        			long startTime = Utils.now(); 
                	
                	RuntimeConfig rtc = ServiceManager.instance().getRuntimeConfig();
                	if (rtc != null) {
                		try {
                			// Waits on the RuntimeConfig monitor only while its status is not
                			// Aborted, Done or Error, so a load that has already finished does not
                			// block; an interrupt only logs and continues.
                			synchronized (rtc) {
    							RuntimeConfigStatus status = rtc.getStatus();
    							if ((status != RuntimeConfigStatus.Aborted) && (status != RuntimeConfigStatus.Done) && (status != RuntimeConfigStatus.Error)) {
    								rtc.wait();    								
    							}
                			}
    					} catch (InterruptedException e) {
    						Log.e(TAG, "Wait for RuntimeConfig, InterruptedException: " + e.getMessage());
    					}       				
                	}            	
                	
                	mStartupDelegate.onConfigurationReady();
                    
                    long endTime = Utils.now();
        			// Only what is left of the ready timeout is spent on location. Example:
        			// timeout 8 and 3 spent on config leaves 5, so the thread waits up to 5000 ms;
        			// if config took 8 or more, there is no wait.
        			long remainingTime = mPsdkReadyTimeout - (endTime - startTime);
                    if (remainingTime > 0) { 
			        	LocationMgr locationMgr = ServiceManager.instance().getLocationMgr();
	                    // Waits only when sessionStart is configured and still has no source; the
	                    // wait ends on a notify on the location manager or on timeout.
	                    if ((locationMgr != null) && (locationMgr.isLocationConfigured("sessionStart") == true) && (locationMgr.isLocationReady("sessionStart") == LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE)) {
			            	try {
			            		synchronized (locationMgr) {
			            			Log.d(TAG, "Waiting for sessionStart " + remainingTime * 1000 + " mili");
			            			locationMgr.wait(remainingTime * 1000);
    							}
							} catch (InterruptedException e) {
								Log.e(TAG, "Wait for sessionStart, InterruptedException: " + e.getMessage());
							} 
	                   }
                    }
                    Log.d(TAG, "Finish Waiting for sessionStart");
                    // Set before the splash wait so that onSplashScreenTimerDone, arriving on
                    // another thread during that wait, can already send the launch-time event.
                    mSessionStartAndRuntimeConfigReady = true;
                    
                    if (mSplash != null) {	// if there is a splash screen, wait until it is done.
                    	synchronized (AppLifeCycleMgr.this) {
	                    	// Checked under the monitor; onSplashScreenDone sets the flag and
	                    	// notifies this monitor, and the flag is cleared again after waking.
	                    	if (mSplashIsDone == false) {	// wait for the splash screen to be done
	                    		try {
		                        	AppLifeCycleMgr.this.wait();
		                        	mSplashIsDone = false;
		                        } catch (InterruptedException e) {
		                            Log.e(TAG, "Wait for Splash, InterruptedException: " + e.getMessage());
		                        }
	                    	}	                      	
						}
                    }
                    
                    sendPSDKReadyAnalytics();
        			
                    if (ServiceManager.instance().getLocationMgr() != null) {
                        LocationMgrInternal locationMgr = (LocationMgrInternal)ServiceManager.instance().getLocationMgr();
                        if (locationMgr != null) {
                            // Location work is told the SDK is ready before the delegate, the
                            // counterpart of onPsdkNotReady sent on pause.
                            locationMgr.onPsdkReady();
                        }
                    }
                    
                    // On the restart path, onPSDKReady does not wait for appIsReady.
                    mStartupDelegate.onPSDKReady();
                }
            }).start();
		} else {
			new Thread(new Runnable() {
                @Override
                public void run() {
                	// There is no splash wait here: both flags are forced true, so the launch-time
                	// event goes out immediately on this path.
                	mSplashTimerIsDone = true;
                	mSessionStartAndRuntimeConfigReady = true;
        			
                	sendPSDKReadyAnalytics();

        			if (ServiceManager.instance().getLocationMgr() != null) {
                        LocationMgrInternal locationMgr = (LocationMgrInternal)ServiceManager.instance().getLocationMgr();
                        if (locationMgr != null) {
                            locationMgr.onPsdkReady();
                        }
                    }
                	
                	// report PSDK ready only after appIsReady() has been called
					synchronized(mAppIsReadyLock) {
                    	// The check and the wait happen under the same lock that appIsReady needs
                    	// for notifyAll, so a ready signal given before this point is not waited
                    	// for, and one given after it is not missed.
                    	if(mAppIsReadyAlreadyCalled == false) {
                    		try {
                                mAppIsReadyLock.wait();
                    		} catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    	}
                        
                        mStartupDelegate.onPSDKReady();		
                	}
				}			
            }).start();
		}
	}
	
	/**
	 * Called by the app once per foreground period, since onPaused clears the flag. Logs the
	 * app-side launch time with the same label rules and buckets as sendPSDKReadyAnalytics and,
	 * when analytics exists, passes the signal on to the splash.
	 */
	public void appIsReady() {
		if(mAppIsReadyAlreadyCalled == false) {
			// The flag is set before notify. A waiter that checks it afterwards skips wait(), and
			// every one already waiting (one per resume that came before) is woken.
			mAppIsReadyAlreadyCalled = true;
			synchronized(mAppIsReadyLock) {
				// see explanation above in method updateStartupDelegate().
				mAppIsReadyLock.notifyAll();		
			}
			
			if (ServiceManager.instance().getAnalytics() != null) {
				String strKey;
	    		
				if (this.mLocalStorage.getLong(PSDK_ENTER_BACKGROUND_DATE, -1) == -1) {
		    		strKey = "App launch - first";
		    	} else if (this.mOnResumeCount == 1) {
		    		strKey = "App launch - post first";
		    	} else {
		    		strKey = "App returns from BG";
		    	}
	    		
	    		try {
	    			JSONObject params = new JSONObject();
	    			params.put(strKey, timeToReport());
	    			ServiceManager.instance().getAnalytics().logEvent(3L, "Application Launch Time", params, false);    			
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
				
				if(mSplash != null) {
					mSplash.appIsReady();
				}
			}
		}
	}
	
	public long getSessionNumber() {
		return mSessionNumber;
	}

	/**
	 * Every delegate is called because |= does not short-circuit; the result is true if any
	 * delegate handled the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean rc = false;
		synchronized (this.mDelegates) {
			Iterator<AppLifeCycleDelegate> i = this.mDelegates.iterator();
			while (i.hasNext()) {
				rc |= i.next().onActivityResult(requestCode, resultCode, data);
			}
		}		
		return rc;
	}

	/**
	 * Uses the same combining rule as onActivityResult: all delegates run, and any true wins.
	 */
	public boolean onBackPressed() {
		boolean rc = false;
		synchronized (this.mDelegates) {
			Iterator<AppLifeCycleDelegate> i = this.mDelegates.iterator();
    		while (i.hasNext()) {
    			rc |= i.next().onBackPressed();
    		}			
		}
		return rc;
	}

	/**
	 * Delegates are destroyed first. ServiceManager.onDestroy is then invoked through reflection,
	 * where setAccessible lets it be called whatever its access modifier. Any reflective failure
	 * is logged and swallowed.
	 */
	public void onDestroy() {
		synchronized (this.mDelegates) {
			Iterator<AppLifeCycleDelegate> i = this.mDelegates.iterator();
    		while (i.hasNext()) {
    			i.next().onDestroy();
    		}
		}
        
        try {
            Class<?> cls = Class.forName("com.privotec.publishingsdk.core.ServiceManager");
            Method onDestroyMethod = cls.getDeclaredMethod("onDestroy");
            onDestroyMethod.setAccessible(true);
            onDestroyMethod.invoke(ServiceManager.instance());
            
        } catch(ClassNotFoundException e) {
        	Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
        } catch (SecurityException e) {
        	Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e. getMessage());
        } catch (NoSuchMethodException e) {
        	Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e. getMessage());
        } catch (IllegalArgumentException e) {
        	Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e. getMessage());
        } catch (IllegalAccessException e) {
        	Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e. getMessage());
        } catch (InvocationTargetException e) {
        	Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e. getMessage());
        }
	}
	
	/**
	 * Resets both once-per-foreground flags and stores the pause time in memory and in
	 * LocalStorage for the next resume's classification and launch labels. Each delegate is then
	 * notified on its own AsyncTask.
	 */
	public void onPaused() {
		this.mResumeAlreadyCalled = false;
		this.mAppIsReadyAlreadyCalled = false;
		
		this.mGoToBackgroundTime = Utils.now();
    	mLocalStorage.setLong(PSDK_ENTER_BACKGROUND_DATE, this.mGoToBackgroundTime);
		
		Iterator<AppLifeCycleDelegate> i = this.mDelegates.iterator();
	    while(i.hasNext()){
	        AppLifeCycleDelegate appDelegate = i.next();
	        AppLifeCycleMgrAsyncTask asyncTask = new AppLifeCycleMgrAsyncTask(appDelegate);
	        // A null first element makes the task call onPaused instead of onResume.
	        asyncTask.execute(new AppLifeCycleResumeState[] {null, null});
	    }

	    if (ServiceManager.instance().getLocationMgr() != null) {
	        ((LocationMgrInternal) ServiceManager.instance().getLocationMgr()).onPsdkNotReady();
	    }
	}
	
	/**
	 * Classifies the resume by the time spent in the background. Example with defaults 300 and
	 * 3600: 200 gives ALCRS_RESUME, 400 gives ALCRS_NEW_SESSION and 4000 gives ALCRS_RESTART_APP.
	 * The language check runs on every call, even a repeated one.
	 */
	public AppLifeCycleResumeState onResume() {
		this.handleDeviceLanguageChanged();
		this.logCurrentLanguageToPersistency();
		
		AppLifeCycleResumeState eResumeState;
		if (this.mResumeAlreadyCalled) {
			eResumeState = AppLifeCycleResumeState.ALCRS_NONE;
		} else {
			this.mResumeAlreadyCalled = true;
			
			this.mOnResumeCount++;
			this.mStartTime = Utils.now();
			
			eResumeState = AppLifeCycleResumeState.ALCRS_RESUME;
	    	this.mSplashIsDone = false;
	    	// Without a splash there is no timer to wait for, so its flag starts true.
	    	this.mSplashTimerIsDone = (mSplash == null ? true : false);
	    	this.mSessionStartAndRuntimeConfigReady = false;
	    	
	    	if (this.mGoToBackgroundTime > 0) {
		    	long durationOnBackGround = Utils.now() - this.mGoToBackgroundTime;
		    	
		    	if (durationOnBackGround > this.mRestartTime) {
		    		eResumeState = AppLifeCycleResumeState.ALCRS_RESTART_APP;
		    	} else if (durationOnBackGround > this.mSessionTime) {
		    		eResumeState = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
		    	}
	    	} else {
	    		eResumeState = AppLifeCycleResumeState.ALCRS_RESTART_APP;	
	    	}
	    	
	        // A new session and a restart both get a new, persisted session number and a
	        // startNewSession call before the ready thread starts.
	        if (eResumeState != AppLifeCycleResumeState.ALCRS_RESUME) {
	        	mSessionNumber++;
	    		this.mLocalStorage.setLong(PSDK_SESSION_NUMBER, mSessionNumber);
	    		this.mStartupDelegate.startNewSession();
	        }
	
	        this.updateStartupDelegate(eResumeState);
			
	        Iterator<AppLifeCycleDelegate> i = this.mDelegates.iterator();
	        while(i.hasNext()) {
	            AppLifeCycleDelegate appDelegate = i.next();
	            AppLifeCycleMgrAsyncTask asyncTask = new AppLifeCycleMgrAsyncTask(appDelegate);
	            asyncTask.execute(new AppLifeCycleResumeState[] {eResumeState, null});
	        }
		}
		
		return eResumeState;
	}
	
	/**
	 * The flag is set before notify, and the waiting thread checks it under the monitor, so a done
	 * signal that arrives before the wait is not lost; notify wakes one waiter.
	 */
	public void onSplashScreenDone() {
		this.mSplashIsDone = true;  
        synchronized (this) {
            this.notify();
		}
	}

	/**
	 * Marks the splash timer done and tries to send the launch-time event, which goes out only if
	 * the ready thread has already set its flag.
	 */
	public void onSplashScreenTimerDone() {
		this.mSplashTimerIsDone = true;
		this.sendPSDKReadyAnalytics();		
	}
	
	public void onStart() {
		synchronized (this.mDelegates) {
			Iterator<AppLifeCycleDelegate> i = this.mDelegates.iterator();
    		while (i.hasNext()) {
    			i.next().onStart();
    		}			
		}
	}

	public void onStop() {
		synchronized (this.mDelegates) {
			Iterator<AppLifeCycleDelegate> i = this.mDelegates.iterator();
    		while (i.hasNext()) {
    			i.next().onStop();
    		}
		}
	}

	/**
	 * The list allows duplicates, so a delegate registered twice receives every event twice.
	 */
	public void register(AppLifeCycleDelegate appDelegate) {
		synchronized (this.mDelegates) {
			this.mDelegates.add(appDelegate);
		}
	}
	
	/**
	 * Keeps the current ready timeout; both values are compared against background durations
	 * measured in Utils.now() units.
	 */
	public void setConfigParams(long sessionTime, long restartTime) {
        this.mSessionTime = sessionTime;
        this.mRestartTime = restartTime;
	}
	
	public void setConfigParams(long sessionTime, long restartTime, long psdkReadyTimeout) {
        this.mSessionTime = sessionTime;
        this.mRestartTime = restartTime;
        this.mPsdkReadyTimeout = psdkReadyTimeout;
	}
	
	public void setSplash(Splash splash) {
		this.mSplash = splash;		
	}
	
	
	/**
	 * Runs one delegate callback off the calling thread; the first parameter selects which
	 * callback.
	 */
	private class AppLifeCycleMgrAsyncTask extends AsyncTask<AppLifeCycleResumeState, Void, Void> {

	    AppLifeCycleDelegate mAppLifeCycleDelegate;

	    AppLifeCycleMgrAsyncTask(AppLifeCycleDelegate appLifeCycleDelegate) {
	        this.mAppLifeCycleDelegate = appLifeCycleDelegate;
	    }
	    
	    @Override
	    protected Void doInBackground(AppLifeCycleResumeState ...state) {
	        // A non-null state means resume with that state; null means pause.
	        if (state[0] != null) {
	            this.mAppLifeCycleDelegate.onResume(state[0]);
	        } else {
	            this.mAppLifeCycleDelegate.onPaused();
	        }
	        return null;
	    }
	}
}
