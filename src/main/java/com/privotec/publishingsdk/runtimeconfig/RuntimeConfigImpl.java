/*
 * Keeps a downloaded configuration bundle ("gld") current in the app cache, checking once per app
 * restart. runConfig first promotes any bundle left by an aborted install, then starts an abort
 * timer, sets Detecting and runs doInBackground on an AsyncTask. That pass compares local
 * version.txt with a server version from RuntimeConfigServer or a downloaded gld.json; if they
 * differ it downloads the zip, unzips it to a temp directory and swaps it in. mStatus is shared by
 * the caller, timer and background threads; an unzip finishing after an abort is kept and marked
 * in abort.txt for the next start.
 */
package com.privotec.publishingsdk.runtimeconfig;

import android.os.AsyncTask;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.Connector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeConfigImpl extends AppLifeCycleDelegate implements RuntimeConfig {
	/**
	 * Read without locking by getStatus, isReadyToRun and the background checks; written under the
	 * object lock through setStatus.
	 */
	private RuntimeConfigStatus mStatus = RuntimeConfigStatus.NotInitialized;
	private PublishingSDKErrors mLastError;
	private AppLifeCycleMgr mAppLifeCycleMgr = null;
	private String mBundleDir;
	private String mTmpBundleDir;
	private String mAppId;
	private String mAppVer;
	private String mStore;
	/**
	 * Created per run by startAbortTimer and cancelled by stopAbortTimer; null when no timer is
	 * pending.
	 */
	private Timer mAbortTimer;
	/**
	 * Abort timeout in seconds, taken from initialize's delay; a negative value means no timer.
	 */
	private long mUpdateTimeout;
    /**
     * Start of the current run in whole seconds since the epoch; logEvent subtracts it from the
     * end time.
     */
    private long mStartTime;
	private Connector mConnector;
	/**
	 * Version returned by getGldVersion; set only when a run ends Done, either up to date or
	 * freshly installed.
	 */
	private String mCurrentServerVersion;
	private static final String TAG = RuntimeConfigImpl.class.getSimpleName();
	private PublishingSDKFileUtils mFileUtils;
	
	
	/**
	 * Runs on the Timer's own thread, so abort() can change the status while doInBackground is
	 * running.
	 */
	private class AbortTask extends TimerTask {
		RuntimeConfigImpl mRuntimeConfig;
		
		AbortTask(RuntimeConfigImpl runtimeConfig) {
			mRuntimeConfig = runtimeConfig;
		}
		
        public void run() {
           mRuntimeConfig.abort();
        }
    }
	
	/**
	 * Moves doInBackground off the calling thread; it returns nothing, and results are read
	 * through getStatus and getPSDKLastError.
	 */
	private class RuntimeConfigAsyncTask extends AsyncTask<Void, Void, Void> {
		RuntimeConfigImpl mRuntimeConfig;
		
		RuntimeConfigAsyncTask(RuntimeConfigImpl runtimeConfig) {
			mRuntimeConfig = runtimeConfig;
		}
		
		@Override
	    protected Void doInBackground(Void... params)
	    {
	    	mRuntimeConfig.doInBackground();

	    	return null;
	    }
	}
	
	/**
	 * Registering here lets onResume reach this object, but it stays NotInitialized, so onResume
	 * does nothing until initialize succeeds.
	 */
	protected RuntimeConfigImpl(AppLifeCycleMgr appLifeCycleMgr) {
		mAppLifeCycleMgr = appLifeCycleMgr;
		mAppLifeCycleMgr.register(this);
	}
	
	/**
	 * Sends two analytics events: the gld version, then the end state with its duration and any
	 * error. The final notify wakes any thread waiting on this object.
	 */
	private void logEvent(String status, String gldVersion) {        
        JSONObject params = new JSONObject();
        try {
            params.put("version", gldVersion);        
            ServiceManager.instance().getAnalytics().logEvent(3L, "Gld Version", params, false);            
        } catch (JSONException e) {
            e.printStackTrace();
        }   
        
        long endTime = new Date().getTime() / 1000;
        long timeIntervalInSeconds = endTime - this.mStartTime;
        try {         
            JSONObject runTimeConfigEvent = new JSONObject();
            runTimeConfigEvent.put("end state", status); 
            // Durations are bucketed, e.g. start 100 and end 107 gives "7", while end 112 gives
            // 12, which is over 10, so "10+".
            if (timeIntervalInSeconds > 10) {
                runTimeConfigEvent.put("download seconds", "10+");             
            } else {
                runTimeConfigEvent.put("download seconds", Long.toString(timeIntervalInSeconds));             
            }
            
            // Callers set mLastError before calling, so the error key appears only for failed
            // runs.
            if (mLastError != PublishingSDKErrors.PSDK_NO_ERROR) {
                runTimeConfigEvent.put("error", mLastError.getDescription());
            }
            
            ServiceManager.instance().getAnalytics().logEvent(3L, "Run Time Config", runTimeConfigEvent, false);                
        } catch (JSONException e) {
            e.printStackTrace();            
        }       
       
        synchronized (this) {
            this.notify();
        }                    
    }
	
	private void logError(String logMsg) {
		Log.e(TAG, logMsg);
		ServiceManager.instance().getLogger().log("RunTimeConfig", logMsg, PublishingSDKAppLogger.Error);	
	}
	
	private void logWarning(String logMsg) {		
		Log.e(TAG, logMsg);
		ServiceManager.instance().getLogger().log("RunTimeConfig", logMsg, PublishingSDKAppLogger.Warning);		
	}
	
	private void setStatus(RuntimeConfigStatus status) {
		synchronized(this) {
			mStatus = status;
		}
	}	
	
	/**
	 * The timeout in seconds becomes milliseconds, e.g. 30 schedules abort() after 30000 ms; zero
	 * fires at once and a negative value starts no timer.
	 */
	private void startAbortTimer(long timeoutInSeconds) {
        if (timeoutInSeconds >= 0) {
            mAbortTimer = new Timer();
            mAbortTimer.schedule(new AbortTask(this), timeoutInSeconds * 1000);            
        } else {
            mAbortTimer = null;
        }
    }
	
	 private void stopAbortTimer() {
        if (mAbortTimer != null) {
            mAbortTimer.cancel();
            mAbortTimer = null;
        }
    }
	
	/**
	 * With no version.txt this returns an empty string, so any non-empty server version differs
	 * and forces a download.
	 */
	private String getLocalVersion() {
		String fileName = mBundleDir + "version.txt";
		
		if (!mFileUtils.isFileExist(fileName)) {
			return "";
		}
		
		return mFileUtils.getStringFromFile(fileName);
	}
	
	private String readFromFile(String absoluteFileName) {
		if (!mFileUtils.isFileExist(absoluteFileName)) {			
			return null; 
		} 
			
		return mFileUtils.getStringFromFile(absoluteFileName);
	}
	
    /**
     * Returns null when no marker exists; the marker is removed either way, so each abort record
     * is used only once.
     */
    private String readAndDeleteAbortFile() {
        String abortFileName = mTmpBundleDir + "abort.txt";
        String abortVersion = readFromFile(abortFileName);
        mFileUtils.removeFile(abortFileName);
        return abortVersion;
    }
        
    private void saveVersionFile(String serverVersion) {
        String fileName = mBundleDir + "version.txt";
        
        mFileUtils.saveStringToFile(fileName, serverVersion);
    }
    
    private void saveAbortFile(String serverVersion) {
        String fileName = this.mTmpBundleDir + "abort.txt";
        
        mFileUtils.saveStringToFile(fileName, serverVersion);
    }
    
    /**
     * gld.json is deleted right after being read, so each parse uses a fresh download; empty text
     * or invalid JSON yields null.
     */
    private JSONObject parseGldConfigFile() {
	    JSONObject json = null;
        String fileName = mBundleDir + "gld.json";
        
        String jsonString = mFileUtils.getStringFromFile(fileName);
        //Delete gld.json
        mFileUtils.removeFile(fileName);
        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                
                json = null;
            }
        }
        return json;
    }
	
	/**
	 * Null when the "gldVersion" key is absent, which doInBackground reports as a missing-key
	 * error.
	 */
	private String getServerVersion(JSONObject gldConfigJson) {
	    String version = null;
	    try {
            version = gldConfigJson.getString("gldVersion");
        } catch (JSONException e) {
            e.printStackTrace();
        }	    
	    
	    return version;
	}
	
	
	/**
	 * The value passed in is replaced by "gldBundleLocation", or by null when that key is missing.
	 */
	private String readBundleLocation(JSONObject gldConfigJson, String bundleLocation) {	   
        try {
            bundleLocation = gldConfigJson.getString("gldBundleLocation");
        } catch (JSONException e) {
            e.printStackTrace();
            bundleLocation = null;
        }     
        
        return bundleLocation;
    }
	
	/**
	 * Uninitialized and in-progress states block a new run; Initialized, Done, Error and Aborted
	 * let runConfig start one.
	 */
	private PublishingSDKErrors isReadyToRun() {
		PublishingSDKErrors error = PublishingSDKErrors.PSDK_NO_ERROR;
		 
		switch (mStatus) {
			case NotInitialized: 
				error = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR;
				break;
			case Installing: 
				error = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_INSTALLING_ERROR;
				break;
			case Downloading:
				error = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR;
				break;
			case Detecting:
				error = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_DETECTING_ERROR;
				break;
			case Initialized:				
			case Done:
				break;
			case Error: 
				break;
			case Aborted:
				break;
			default: 
				break;						
		}
		
		return error;
	}
	
	/**
	 * Overridable factories; the class gets its server client, file helper and unzipper only
	 * through these methods.
	 */
	protected RuntimeConfigServer createRuntimeConfigServer() {
		return new RuntimeConfigServer();
	}
	
	protected PublishingSDKFileUtils createPublishingSDKFileUtils() {
		return new PublishingSDKFileUtils();
	}
	
	protected ZipDecompress createZipDecompress(String zipFile, String outDir) {
		return new ZipDecompress(zipFile, outDir);
	}
	
	/**
	 * The old bundle directory is removed before the temp one is renamed into its place.
	 * version.txt is written after the rename so that it lands inside the new bundle.
	 */
	private void finalizeInstallation(String serverVersion) {	   
	    // Remove old bundle and replace with new one
        mFileUtils.removeDir(mBundleDir);
        mFileUtils.rename(mTmpBundleDir, mBundleDir);

        saveVersionFile(serverVersion);
        mCurrentServerVersion = serverVersion;
        
        setStatus(RuntimeConfigStatus.Done);
        mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
        logEvent("Success", serverVersion);
	} 
   
	/**
	 * The zip is found by the last path segment of the location, e.g. "rtc/b/bundle.zip" gives
	 * mBundleDir + "bundle.zip". Returns true after either finalizing or keeping an aborted
	 * install. Returns false only when unzipping fails, after deleting the temp directory.
	 */
	private boolean installBundle(String bundleLocation, String version) {			
	    boolean result;
	    
	    // An abort that has already happened is not overwritten by Installing.
	    synchronized (this) {
	        if (mStatus != RuntimeConfigStatus.Aborted) {
	            setStatus(RuntimeConfigStatus.Installing);
	        }
	    }
	    
        String bundleInZipFormatFile = mBundleDir + bundleLocation.substring(bundleLocation.lastIndexOf('/')+1);        
        ZipDecompress zipDecompress = createZipDecompress(bundleInZipFormatFile, mTmpBundleDir);    
        // Stopping the timer here fixes the outcome: abort() cannot fire after this point, so the
        // status check below is final.
        if (zipDecompress.unzip()) {
            stopAbortTimer();
            if (mStatus != RuntimeConfigStatus.Aborted) {                
                finalizeInstallation(version);  
                
                Log.d(TAG, "installBundle: installation of version: " + version + " succeed");
            } else {
                // The unzipped bundle stays in the temp directory. abort.txt records its version
                // so runConfig or a later pass can promote it without downloading again.
                this.saveAbortFile(version);
                
                mFileUtils.removeFile(bundleInZipFormatFile);     
                
                logEvent("Abort", version);
                
                Log.d(TAG, "installBundle: abort installation of version: " + version);
            }
            
            result = true;
        } else  {  
            //Unzip failed
            mFileUtils.removeDir(mTmpBundleDir);
            
            result = false;
        }
    
        return result;
	}
	
	/**
	 * Has no effect once a run has ended Done or Error, so a late timer does not turn a finished
	 * run into Aborted.
	 */
	protected synchronized void abort() {
	    if ((mStatus != RuntimeConfigStatus.Done) && (mStatus != RuntimeConfigStatus.Error)) {
	        this.setStatus(RuntimeConfigStatus.Aborted);            
	        synchronized(this) {
	            notify();
	        }
	    }
	}
	
    /**
     * Runs the whole update on the AsyncTask thread. Every exit logs one end-state event. Error
     * exits set both mStatus and mLastError first.
     */
    protected void doInBackground() { 
        String currentLocalVersion = null;
        
        try {
            //Create background download directory
            mFileUtils.makeDir(mBundleDir);
   
                                 
            //Get version from configuration file
            currentLocalVersion = getLocalVersion();        
            // getLocalVersion returns null only when an existing version.txt reads back as null.
            if (currentLocalVersion == null) {
                logError("doInBackground: failed to read local version");
                mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_READ_LOCAL_VERSION_ERROR;            
                setStatus(RuntimeConfigStatus.Error);
                // No local version is known here, so "0" is logged as the version.
                logEvent("Failed", "0");
                return;          
            }
            
                                   
            String jsonBundleLocation = null;
            String currentServerVersion = null;

          
            RuntimeConfigServer rcServer = createRuntimeConfigServer();
            // The server query is tried first; gld.json is downloaded and parsed only when it
            // reports failure.
            if (rcServer.getLatestBundleInfo(mAppId, mAppVer, mStore)) {
                currentServerVersion = rcServer.getServerVersion();
                jsonBundleLocation = rcServer.getBundleLocation();
            } else {
                // E.g. store "google", app id "com.x" and version "1.2" give
                // "/rtc/config/google/com.x/1.2/gld.json".
                String gldConfigFileServerPath = String.format("/rtc/config/%s/%s/%s/gld.json", mStore, mAppId, mAppVer);
                // gld.json is saved into mBundleDir, which is where parseGldConfigFile reads it.
                if (!mConnector.startDownload(gldConfigFileServerPath, mBundleDir)) {
                    setStatus(RuntimeConfigStatus.Error);
                    mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_GLD_CONFIG_FILE_ERROR;
                    
                    logWarning("doInBackground: " + mLastError.getDescription());
                    
                    logEvent("Failed", currentLocalVersion);
                    return;
                }        
    
                JSONObject gldConfigJson = parseGldConfigFile();
                if (gldConfigJson == null) {
                    setStatus(RuntimeConfigStatus.Error);            
                    mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_PARSE_GLD_CONFIG_FILE_ERROR;
                    
                    logError("doInBackground: " + mLastError.getDescription());
                    
                    logEvent("Failed", currentLocalVersion);
                    return;
                }
                
                 currentServerVersion = getServerVersion(gldConfigJson);
                if (currentServerVersion == null) {
                    setStatus(RuntimeConfigStatus.Error);            
                    mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR;
                    
                    logError("doInBackground: get server version error: " + mLastError.getDescription());
                    
                    logEvent("Failed", currentLocalVersion);
                    return;
                }
                                               
                jsonBundleLocation = readBundleLocation(gldConfigJson, jsonBundleLocation);
                if (jsonBundleLocation == null || jsonBundleLocation.isEmpty()) {
                    setStatus(RuntimeConfigStatus.Error);            
                    mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR;
                    
                    logError("doInBackground: get bandle path error: " + mLastError.getDescription());      
                    
                    logEvent("Failed", currentLocalVersion);
                    return;
                }               
            }
            
            //Download bundle from server only if need to update
            if (currentLocalVersion.compareTo(currentServerVersion) == 0) {  //local version === server version
                // Nothing is downloaded or unzipped; the existing bundle is kept.
                Log.d(TAG, "doInBackground: current gld version is up to date (version:" + currentLocalVersion + ")");
                mCurrentServerVersion = currentLocalVersion;
                
                setStatus(RuntimeConfigStatus.Done);
                mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
                
                logEvent("UpToDate", currentLocalVersion);
            } else { //do download            
                //Check for abort
                String abortedVersion = this.readAndDeleteAbortFile();
                // A matching aborted version means the temp directory already holds that unzipped
                // bundle, so it is finalized without downloading. If this run was itself aborted,
                // the temp bundle is left in place and the abort is only logged.
                if ((abortedVersion != null) && !abortedVersion.isEmpty()) {
                
                    if (currentServerVersion.compareTo(abortedVersion) == 0) {
                        if (mStatus != RuntimeConfigStatus.Aborted) {                            
                            this.finalizeInstallation(currentServerVersion);    
                            
                            Log.d(TAG, "doInBackground: finalize the aborted installation of version version:" + currentServerVersion);
                        } else {
                            mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
                            
                            logEvent("Abort", currentServerVersion);
                            
                            Log.d(TAG, "doInBackground: finalize the aborted installation of version version:" + currentServerVersion + " was aborted");
                        }
                        
                        return; //the bundle of this version was already unzipped
                    } else {
                        //remove the leftover tmp bundle of the aborted version
                        mFileUtils.removeFile(mTmpBundleDir);
                    }                
                }

                Log.d(TAG, "doInBackground: local version:" + currentLocalVersion + ", server version: " + currentServerVersion + ", need to update from server");
                
                // The status becomes Downloading only if the timer has not already aborted the
                // run, so a late download cannot hide the abort; abort() takes the same lock.
                synchronized (this) {
                    if (mStatus != RuntimeConfigStatus.Aborted) {
                        setStatus(RuntimeConfigStatus.Downloading);
                    }
                }
                
                //Download bundel from server, and install it
                if (mConnector.startDownload(jsonBundleLocation, mBundleDir)){                               
                    
                    // A false result means only that unzipping failed; an aborted install returns
                    // true and ends here without another event.
                    if (!installBundle(jsonBundleLocation, currentServerVersion)) {
                        setStatus(RuntimeConfigStatus.Error);
                        mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR;
                        
                        logError("doInBackground: get bandle path error: " + mLastError.getDescription());
                        
                        logEvent("Failed", currentLocalVersion);
                        return;
                    }
                                  
                } else {
                    setStatus(RuntimeConfigStatus.Error);
                    mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_BUNDLE_ERROR;
                    
                    logError("doInBackground: get bandle path error: " + mLastError.getDescription());
                    
                    logEvent("Failed", currentLocalVersion);
                    return;
                   
                }           
            }
        } catch (Exception e) {
            //PSDK_RUNTIME_CONFIG_UKNOWN_ERROR
            setStatus(RuntimeConfigStatus.Error);            
            // Any exception, including one from file helpers or the connector, ends the run as
            // Error. currentLocalVersion may still be null when it is logged.
            mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_UKNOWN_ERROR;
            
            logError("doInBackground: " + mLastError.getDescription() + ", exception: " + e.getMessage());            
            
            logEvent("Failed", currentLocalVersion);
            e.printStackTrace();
        } finally {
             //Stop the abort timer
             stopAbortTimer();
        }             
    }
    
	/**
	 * Works only from NotInitialized and otherwise returns false with no change. delay becomes the
	 * abort timeout in seconds. Cache dir "/c" and version "1.2" give "/c/ttpsdk/gld/1.2/" and
	 * "/c/ttpsdk/gld_tmp/1.2/".
	 */
	protected boolean initialize(Connector connector, String store, PublishingSDKAppInfo appInfo, long delay) {
		boolean initialized = false;
		/* This method can be called only for a not initialized RC */
		if (RuntimeConfigStatus.NotInitialized == mStatus) {
			mUpdateTimeout = delay;
			mAppId = appInfo.getAppId();		
			mAppVer = appInfo.getAppVer();
			mStore = store;
			
			mBundleDir = appInfo.getCacheDir() + "/ttpsdk/gld/" + appInfo.getAppVer() + "/";
			mTmpBundleDir = appInfo.getCacheDir() + "/ttpsdk/gld_tmp/" + appInfo.getAppVer() + "/";
			mConnector = connector;
			setStatus(RuntimeConfigStatus.Initialized);
			mLastError = PublishingSDKErrors.PSDK_NO_ERROR;	
			
			mFileUtils = createPublishingSDKFileUtils();
			initialized = true;
		}
		return initialized;
	}
	
	/**
	 * Returns the readiness error without starting a task, e.g. during Downloading it returns
	 * PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR, so two passes never overlap.
	 */
	private PublishingSDKErrors runConfig() {
	    PublishingSDKErrors status;
            
        String abortFile = mTmpBundleDir + "abort.txt";
        // An abort marker left by an earlier run means the temp directory holds a complete
        // unzipped bundle; it is promoted and versioned before the new check.
        if (mFileUtils.isFileExist(abortFile)) {
            String abortVersion = readAndDeleteAbortFile();
            mFileUtils.removeDir(mBundleDir);
            mFileUtils.rename(mTmpBundleDir, mBundleDir);            
            saveVersionFile(abortVersion);
        }
	    
        mStartTime = new Date().getTime() / 1000;
        mLastError = isReadyToRun();
		if (mLastError != PublishingSDKErrors.PSDK_NO_ERROR) {
			status = mLastError;
		} else {
		    // The timer starts before the task, so the timeout covers detection, download and
		    // install.
		    startAbortTimer(mUpdateTimeout); 
			setStatus(RuntimeConfigStatus.Detecting);
			RuntimeConfigAsyncTask runtimeConfigAsyncTask = new RuntimeConfigAsyncTask(this);
			runtimeConfigAsyncTask.execute((Void)null, (Void)null);
			status = PublishingSDKErrors.PSDK_NO_ERROR;
		}
		
		return status;
	}
	
    @Override
	public RuntimeConfigStatus getStatus() {        
        return mStatus;
	}
	
	@Override
	public PublishingSDKErrors getPSDKLastError() {	
	    return mLastError;
	}

	/**
	 * Returns -1 in every state except Downloading.
	 */
	@Override
	public int getDownloadPercentage() {
		int progress;
		if (RuntimeConfigStatus.Downloading == mStatus) {
		    progress = mConnector.getDownloadPercentage();		    
		} else {
		    progress = -1;
		}
		
		return progress;
	}
	
	/**
	 * E.g. "levels/1.json" resolves to mBundleDir + "levels/1.json", or to null when that file is
	 * not present.
	 */
	@Override
	public String relativeToAbsolute(String relativePath) {
		String filePathName = mBundleDir + relativePath;
		File file = new File(filePathName); 
		if (!file.exists()) {
			filePathName = null;
		}
		
		return filePathName;
	}

    @Override
    public String getGldVersion() {
       return this.mCurrentServerVersion;
    }
    
    /**
     * Only an app restart starts a run. runConfig's result is not returned here, but mLastError
     * keeps it for getPSDKLastError.
     */
    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        if (RuntimeConfigStatus.NotInitialized == mStatus) {
            // RC is disabled.
            mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR;             
        } else if (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {            
            runConfig();
        } else {
          // Other resume states are ignored.
        }
    }
}
