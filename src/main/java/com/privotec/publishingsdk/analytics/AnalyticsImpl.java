/*
 * Sends analytics calls from the SDK to whichever agents the current configuration enables. The
 * constructor reads the store, platform version, language and first-install flag, and configure()
 * then passes each agent's sub-map to manageAgent. manageAgent creates the agent by reflection,
 * hands the new settings to an agent that already exists, or removes it. A later configuration
 * fetch runs configure() again and then starts a new session on every agent. The logging methods
 * pick agents with a bit mask and write a verbose log line naming the agents that accepted the
 * event, while lifecycle callbacks go to every agent.
 */
package com.privotec.publishingsdk.analytics;

import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsAgents;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the set of analytics agents and creates, reconfigures or drops each one from the
 * "analytics" configuration. The set is copy-on-write, so it can be iterated while
 * destroyTTAnalytics removes an agent on its background thread.
 */
public class AnalyticsImpl extends AppLifeCycleDelegate implements Analytics, AnalyticsExt, Language, ConfigurationFetcherDelegate {
    public static final String TAG = AnalyticsImpl.class.getSimpleName();
    /**
     * Section name handed to ConfigurationFetcherHelper together with the raw configuration map.
     */
    public static final String CONFIG_ANALYTICS = "analytics";
    
    /**
     * Keys of the per-agent sub-maps inside the analytics configuration, read in configure().
     */
    protected final String PSDK_SERVICE_PARAM_FLURRY = "flurry";
    protected final String PSDK_SERVICE_PARAM_TTANALYTICS = "ttAnalytics";
    protected final String PSDK_SERVICE_PARAM_DELTADNA = "deltaDna";
    protected final String PSDK_SERVICE_PARAM_GEO_CODE = "geoCode";

    /**
     * A present but empty string under this key makes manageAgent remove the agent and create
     * none.
     */
    protected final String PSDK_SERVICE_PARAM_AGENT_KEY = "key";
    /**
     * Only for the DeltaDNA agent: an empty string under either URL key also removes the agent and
     * blocks its creation.
     */
    protected final String PSDK_SERVICE_PARAM_DDNA_ENGAGEURL = "engageUrl";
    protected final String PSDK_SERVICE_PARAM_DDNA_COLLECTURL = "collectUrl";
    
    /**
     * Fully qualified class names, loaded with Class.forName in manageAgent and compared with
     * agent.getClass().getName() to find an agent in the set.
     */
    protected final String PSDK_CLS_NAME_FLURRY = "com.privotec.publishingsdk.analyticsagents.flurryanalytics.FlurryTTAgent";
    protected final String PSDK_CLS_NAME_TT_ANALYTICS = "com.privotec.publishingsdk.analyticsagents.ttanalytics.TTAnalyticsAgent";
    protected final String PSDK_CLS_NAME_DELTA_DNA = "com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent";
    
    protected PublishingSDKAppInfo mAppInfo;
    protected ConfigurationFetcherHelper mConfigurationFetcher;
    /**
     * manageAgent adds an agent only when none of its class is present, so each class appears at
     * most once.
     */
    protected Set<AnalyticsAgents> mAnalyticsAgents;
    /**
     * Passed only to the DeltaDNA agent's constructor.
     */
    protected AnalyticsDelegate mDelegate;
    
    /**
     * Copied into the ttAnalytics sub-map by configure(). mGamePlatformVersion also goes into the
     * DeltaDNA sub-map, and setLanguage replaces mPsdkLanguage for the next configure().
     */
    protected String mStore;
    protected String mGamePlatformVersion;
    protected String mPsdkLanguage;
    /**
     * Copied into the DeltaDNA sub-map by configure().
     */
    protected boolean mFirstSessionAfterInstall;

    
    protected AnalyticsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> dic, AnalyticsDelegate delegate)
    {
        mAppInfo = appInfo;
        mConfigurationFetcher = new ConfigurationFetcherHelper(dic, CONFIG_ANALYTICS, this);
        mStore = mConfigurationFetcher.getString("store");
        mGamePlatformVersion = mConfigurationFetcher.getString("gamePlatformVersion");
        mPsdkLanguage = mConfigurationFetcher.getString("psdkLang");
        // false is passed as the fallback for this flag.
        mFirstSessionAfterInstall = mConfigurationFetcher.getBool("isFirstSessionAfterInstall", false);

        // The set and the delegate must be assigned before configure(), because manageAgent adds
        // to the set and gives mDelegate to DeltaDNA.
        mAnalyticsAgents = new CopyOnWriteArraySet<AnalyticsAgents>();
        mDelegate = delegate;
        configure();
    }
    
    /**
     * Linear search on the exact class name (compareTo == 0 is string equality). Returns the first
     * match, or null when no agent of that class is loaded, so every caller checks for null.
     */
    private AnalyticsAgents getAgent(String className) {
		AnalyticsAgents result = null;
		for (AnalyticsAgents agent : mAnalyticsAgents) {
			if (agent.getClass().getName().compareTo(className) == 0) {
				result = agent;
				break;
			}
		}
		return result;
	}
    
    private String getServiceName(String className) {
		String result = null;
		
		if (className.compareTo(PSDK_CLS_NAME_TT_ANALYTICS) == 0) {
			result = PSDK_SERVICE_PARAM_TTANALYTICS;
		}
		else if (className.compareTo(PSDK_CLS_NAME_DELTA_DNA) == 0) {
			result = PSDK_SERVICE_PARAM_DELTADNA;
		}
		else if (className.compareTo(PSDK_CLS_NAME_FLURRY) == 0) {
			result = PSDK_SERVICE_PARAM_FLURRY;
		}
		
		return result;
	}


    /**
     * Same search as getAgent, reporting only whether a match exists.
     */
    protected boolean agentExists(String agentClassName) {
		boolean result = false;
		for (AnalyticsAgents agent : mAnalyticsAgents) {
			if (agent.getClass().getName().compareTo(agentClassName) == 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Handles Flurry, then ttAnalytics, then DeltaDNA. Each sub-map reaches manageAgent even when
	 * null or empty, because manageAgent reads null as "leave unchanged" and empty as "remove".
	 */
	protected void configure() {
        Map<String, Object> flurryConfiguration = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_FLURRY);
        manageAgent(flurryConfiguration, PSDK_CLS_NAME_FLURRY);

        Map<String, Object> ttAnalyticsConfiguration = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_TTANALYTICS);
        //sets the store in the ttAnalytics configuration
        if ((ttAnalyticsConfiguration != null) && (!ttAnalyticsConfiguration.isEmpty())) {
	        ttAnalyticsConfiguration.put("store", mStore);
	    	ttAnalyticsConfiguration.put("gamePlatformVersion", mGamePlatformVersion);
	    	ttAnalyticsConfiguration.put("psdkLang", mPsdkLanguage);
	    	// A missing geoCode is sent as "UNKNOWN", so an enabled ttAnalytics configuration
	    	// always carries the key.
	    	String geoCode = mConfigurationFetcher.getString(PSDK_SERVICE_PARAM_GEO_CODE);
	    	if(geoCode == null)
	    		geoCode = "UNKNOWN";
	    	ttAnalyticsConfiguration.put(PSDK_SERVICE_PARAM_GEO_CODE, geoCode);
		}
        manageAgent(ttAnalyticsConfiguration, PSDK_CLS_NAME_TT_ANALYTICS);
        
        Map<String, Object> deltaDNAConfiguration = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_DELTADNA);
        // Same guard as for ttAnalytics: an empty map must stay empty so that the agent is
        // removed.
        if ((deltaDNAConfiguration != null) && (!deltaDNAConfiguration.isEmpty())) {
        	deltaDNAConfiguration.put("isFirstSessionAfterInstall", mFirstSessionAfterInstall);
        	deltaDNAConfiguration.put("gamePlatformVersion", mGamePlatformVersion);
        }
        
        manageAgent(deltaDNAConfiguration, PSDK_CLS_NAME_DELTA_DNA);
    }

    /**
     * Runs on a new thread: syncSendRecords is called before removal, and until it returns the
     * agent stays in the set. During that time it still gets events and lifecycle calls and still
     * counts for agentExists.
     */
    protected void destroyTTAnalytics(final AnalyticsAgents agent){
    	Thread t = new Thread(new Runnable() {
			public void run() {
				agent.syncSendRecords();
				mAnalyticsAgents.remove(agent);
			}
		});
    	t.start();
    }

    @Override
    public void endLogEvent(String log, Object params) {
    	// A null params, or any type other than JSONObject or Map, is only logged as an error, and
    	// no agent is called, since neither branch below matches.
    	if (!(params instanceof JSONObject) && !(params instanceof Map)) {
    		Log.e(TAG, "params recieved in endLogEvent are niether a json object or a map - will not include params for this event.");
    	}
    	
    	if(params instanceof JSONObject){
	        ArrayList<String> sentTo = new ArrayList<String>();
	        // Every loaded agent is offered the end of the timed event, and only those returning
	        // true are named in the log.
	        for(AnalyticsAgents agent : mAnalyticsAgents) {
	            if (agent.endTimedEvent(log, (JSONObject)params)) {
	                sentTo.add(agent.getClass().getSimpleName());
	            }
	        }
	        
	        if (!sentTo.isEmpty()) {
	            Log.v(TAG, "endTimedEvent: " + log);
	            logParams((JSONObject)params);
	            Log.v(TAG, "Log: " + log + " sent to: " + TextUtils.join(", ", sentTo.toArray()) );
	        }
    	}
    	else if (params instanceof Map){
    		// The Map is converted to a JSONObject and re-enters this method once, taking the
    		// branch above.
    		endLogEvent(log, new JSONObject((Map<String, Object>)params));
    	}
    }

    /**interface implementation**/

    @Override
    public boolean isFlurrySessionActive()
    {
    	// Stays false when no Flurry agent is loaded. The literal equals PSDK_CLS_NAME_FLURRY.
    	boolean result = false;
    	AnalyticsAgents agent = getAgent("com.privotec.publishingsdk.analyticsagents.flurryanalytics.FlurryTTAgent");
        if (agent != null)
        	result = agent.isFlurrySessionActive();
        return result;
    }

    @Override
    public String getFlurryAPIKey()
    {
    	// null when no Flurry agent is loaded.
    	String result = null;
    	AnalyticsAgents agent = getAgent("com.privotec.publishingsdk.analyticsagents.flurryanalytics.FlurryTTAgent");
        if (agent != null)
        	result = agent.getFlurryAPIKey();
        return result;
    }

    @Override
    public String getCustomerUserId()
    {
    	// null when no DeltaDNA agent is loaded.
    	String result = null;
    	AnalyticsAgents deltaDnaAgent = getAgent("com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent");
        if (deltaDnaAgent != null)
        	result = deltaDnaAgent.getCustomerUserId();
        return result;
    }

    @Override
    public void logComplexEvent(String eventName, JSONObject params) {
        // Mask 4 sends the event to DeltaDNA alone, untimed.
        logEvent(4, eventName, params, false);
    }

    /**
     * bitmapTarget is a bit mask: 1 is Flurry, 2 ttAnalytics, 4 DeltaDNA. For example, 3 reaches
     * Flurry and ttAnalytics, and 7 reaches all three. Agents are tried in the order Flurry,
     * DeltaDNA, ttAnalytics, and a selected agent that is not loaded is skipped without notice.
     */
    @Override
    public void logEvent(long bitmapTarget, String log, JSONObject params, boolean timed)
    {
        ArrayList<String> sentTo = new ArrayList<String>();
        
        // Flurry gets params exactly as passed, possibly null, because the null replacement
        // happens only in the later branches.
        if((1 & bitmapTarget) == 1){
            AnalyticsAgents agent = getAgent(PSDK_CLS_NAME_FLURRY);
	        if (agent != null) {
	        	if (agent.logEvent(log, params, timed)) {
	        		sentTo.add(agent.getClass().getSimpleName());
	        	}
	        }
        }
        
        if((4 & bitmapTarget) == 4){
	        AnalyticsAgents deltaDNAAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
	        if (deltaDNAAgent != null) {
	        	// A null params becomes an empty object before DeltaDNA or ttAnalytics sees it.
	        	// The reassignment also applies to the ttAnalytics branch and to the log below.
	        	if (params == null) {
	        		params = new JSONObject();
	        	}
	        	
	        	if (deltaDNAAgent.logEvent(log, params, timed)) {
	        		sentTo.add(deltaDNAAgent.getClass().getSimpleName());
	        	}
	        }
        }

        if((2 & bitmapTarget) == 2){
	        AnalyticsAgents ttAnalyticsAgent = getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
            if (ttAnalyticsAgent != null) {
            	if (params == null) {
            		params = new JSONObject();
            	}
            	
            	if (ttAnalyticsAgent.logEvent(log, params, timed)) {
            		sentTo.add(ttAnalyticsAgent.getClass().getSimpleName());
            	}
            }
        }
        
        // Nothing is logged when no selected agent accepted the event.
        if (!sentTo.isEmpty()) {
            Log.v(TAG, "logEvent: " + log);
            logParams(params);
            Log.v(TAG, "Log: " + log + " sent to: " + TextUtils.join(", ", sentTo.toArray()) );
        }
    }

    @Override
    public void logEvent(String log, Map<String, String> parameters, boolean timed) {
        // Mask 3 reaches Flurry and ttAnalytics but not DeltaDNA. The string map is copied into a
        // new JSONObject.
        logEvent(3, log, new JSONObject(parameters), timed);
    }

    /**
     * Builds a single verbose line such as "a: 1, b: 2" for {a:1, b:2} and prints nothing for
     * null. The separator is added while index is below dic.length() - 1, so the last key has no
     * trailing comma. A key whose value getString rejects is left out after its stack trace, but
     * index still advances.
     */
    protected void logParams(JSONObject dic) {
        String paramsString = "";
        //iterate over parameters
        if(dic != null)
        {
            int index = 0;
            Iterator<String> keyIterator = dic.keys();
            String key;
            String value;
            while(keyIterator.hasNext()) {
                try {
                    key = keyIterator.next();
                    value = dic.getString(key);
                    paramsString += key + ": " + value;
                    if (index < (dic.length() - 1)) {
                        paramsString += ", ";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                index++;
            }

            Log.v(TAG, paramsString);
        }
    }


    /** protected methods*/
    protected void manageAgent(Map<String, Object> dic, String className) {
		// Settles one agent from its sub-map. A null map leaves everything unchanged. An empty
		// map, an empty "key" string or, for DeltaDNA, an empty engageUrl or collectUrl removes an
		// existing agent and creates none. Otherwise an existing agent gets
		// onConfigurationFetched(dic), and a missing one is built by reflection. For example,
		// {"key": ""} with Flurry loaded removes Flurry, while {"key": "abc"} with none loaded
		// creates it.
		if (dic == null)
			return;
		boolean agentExists = false;

		agentExists = agentExists(className);

		if (dic.isEmpty()) {
			if (agentExists) {
				removeAgent(className);
			}
		}
		else{
			Object agentKeyObj = dic.get(PSDK_SERVICE_PARAM_AGENT_KEY);
			// An absent or non-String key does not count as empty and goes on to update or
			// creation.
			if ((agentKeyObj != null) && (agentKeyObj instanceof String) && (((String) agentKeyObj).isEmpty())) {
				if (agentExists)
					removeAgent(className);
			}
			else{
				Object ddnaEngageUrl, ddnaCollectUrl;
				boolean ddnaEngageUrlKeyEmpty = false, ddnaCollectUrlKeyEmpty = false;
				if(className.equals(PSDK_CLS_NAME_DELTA_DNA)){
					ddnaEngageUrl = dic.get(PSDK_SERVICE_PARAM_DDNA_ENGAGEURL);
					ddnaCollectUrl = dic.get(PSDK_SERVICE_PARAM_DDNA_COLLECTURL);
					if((ddnaEngageUrl != null) && (ddnaEngageUrl instanceof String) && (((String) ddnaEngageUrl).isEmpty())){
						ddnaEngageUrlKeyEmpty = true;
					}
					if((ddnaCollectUrl != null) && (ddnaCollectUrl instanceof String) && (((String) ddnaCollectUrl).isEmpty())){
						ddnaCollectUrlKeyEmpty = true;
					}
					// Either empty URL is enough to remove the agent and stop here.
					if(ddnaEngageUrlKeyEmpty || ddnaCollectUrlKeyEmpty){
						if (agentExists) 
							removeAgent(className);

						return; //if one of the deltaDNA keys is empty do not create an agent
					}
				}
				
				if (agentExists) {
					// apply new configuration on existing agent
					AnalyticsAgents agent = getAgent(className);
					// The existing instance is kept and only receives the new map.
					agent.onConfigurationFetched(dic);
				} else {
					AnalyticsAgents agent = null;
					try {
						// If loading or constructing the class fails, each exception is logged and
						// agent stays null, so nothing is added.
						Class<?> clazz = Class.forName(className);
						
						// DeltaDNA is built with (app info, map, delegate). Every other agent
						// needs a public (PublishingSDKAppInfo, Map) constructor, since
						// getConstructor finds only public ones.
						if (className.compareTo(PSDK_CLS_NAME_DELTA_DNA) == 0){
							Constructor<?> constructor = clazz.getConstructor(new Class[] {PublishingSDKAppInfo.class, Map.class, AnalyticsDelegate.class});
							agent = (AnalyticsAgents) constructor.newInstance(new Object[] {mAppInfo, dic, mDelegate});
						}
						else{
							Constructor<?> constructor = clazz.getConstructor(new Class[] {PublishingSDKAppInfo.class, Map.class});
							agent = (AnalyticsAgents) constructor.newInstance(new Object[] {mAppInfo, dic });
						}
					} catch (ClassNotFoundException e) {
						Log.e(TAG, "failed to create class " + className + ". Exception - " + e.toString() );
					} catch (NoSuchMethodException e) {
						Log.e(TAG, "failed to create class " + className + ". Exception - " + e.toString() );
					} catch (InstantiationException e) {
						Log.e(TAG, "failed to create class " + className + ". Exception - " + e.toString() );
					} catch (IllegalAccessException e) {
						Log.e(TAG, "failed to create class " + className + ". Exception - " + e.toString() );
					} catch (IllegalArgumentException e) {
						Log.e(TAG, "failed to create class " + className + ". Exception - " + e.toString() );
					} catch (InvocationTargetException e) {
						Log.e(TAG, "failed to create class " + className + ". Exception - " + e.toString() );
					}
					
					if (agent != null) {
						mAnalyticsAgents.add(agent);
					}
				}
			}
		}
	}

    @Override
    public void onConfigurationFetched(boolean succeed)
    {
        // configure() runs whatever succeed holds. It comes before startNewSession so that agents
        // created by this configuration start a session and removed ones do not.
        configure();
        startNewSession();
    }

    @Override
    public void onPaused()
    {
        // Each lifecycle callback goes to every agent currently in the set.
        for(AnalyticsAgents agent : mAnalyticsAgents) {
            agent.onPaused();
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState)
    {
        for(AnalyticsAgents agent : mAnalyticsAgents)
        {
            agent.onResume(resumeState);
        }
    }

    @Override
    public void onStart()
    {
        for(AnalyticsAgents agent : mAnalyticsAgents)
        {
            agent.onStart();
        }
    }

    @Override
    public void onStop()
    {
        for(AnalyticsAgents agent : mAnalyticsAgents)
        {
            agent.onStop();
        }
    }

    
    /** protected methods **/
    protected void removeAgent(String className) {
		// Matches are collected first and removed after the loop.
		ArrayList<AnalyticsAgents> removeAgents = new ArrayList<AnalyticsAgents>();
		// ttAnalytics matches go to destroyTTAnalytics and are removed by its thread, not by the
		// second loop. Other matches are removed after the loop, because iterators of a
		// CopyOnWriteArraySet do not support remove().
		Iterator<AnalyticsAgents> removeIterator = mAnalyticsAgents.iterator();
		while (removeIterator.hasNext()) {
			AnalyticsAgents agent = removeIterator.next();
			String agentClassName = agent.getClass().getName();
			if (agentClassName.compareTo(className) == 0) {
				// destroy ttAnalitics agent and remove it from Agents list
				if (agentClassName.compareTo(PSDK_CLS_NAME_TT_ANALYTICS) == 0) {
					destroyTTAnalytics(agent);
				} else {
					removeAgents.add(agent);
				}
			}
		}

		removeIterator = removeAgents.iterator();
		while (removeIterator.hasNext()) {
			AnalyticsAgents agent = removeIterator.next();
			mAnalyticsAgents.remove(agent);
		}
	}
    
    
    /**
     * Called by onConfigurationFetched after configure(), on every agent then in the set.
     */
    protected void startNewSession(){
    	for(AnalyticsAgents agent : mAnalyticsAgents)
    	{
    		agent.startNewSession();
    	}
    }
    
	/**
	 * Logs the three labelled fields to Flurry and ttAnalytics (mask 3), then passes price and
	 * currency to the service from getAppsFlyer() when ServiceManager has one. If a put throws
	 * JSONException, neither step happens.
	 */
	@Override public void reportPurchase(String price, String currency, String productID) {
	    try {
		    JSONObject params = new JSONObject();
		    params.put("Purchase sum", price);
		    params.put("Currency code", currency);
		    params.put("Product ID", productID);
		    logEvent(3, "reportPurchase", params, false);
		    if (ServiceManager.instance().getAppsFlyer() != null) {
		    	ServiceManager.instance().getAppsFlyer().reportPurchase(price, currency);
		    }
	    } catch (JSONException e) {
	    	Log.e(TAG, "report purchase failed. Exception - " + e.getMessage());
	    }
	}


	/**
	 * Only the DeltaDNA agent handles engagements. The result is false when it is not loaded.
	 */
	@Override public boolean requestEngagement(String engagementType, JSONObject withParams) {
		boolean result = false;
		AnalyticsAgents agent = getAgent("com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent");
        if (agent != null)
        	result = agent.requestEngagement(engagementType, withParams);
        return result;
	}


	@Override
	public void setLanguage(String psdkLanguage) {
		// The next configure() copies this language into the ttAnalytics sub-map.
		this.mPsdkLanguage = psdkLanguage;
		// The change is logged with mask 1 (Flurry only) through the analytics service that
		// ServiceManager returns, and only when it returns one.
		if(ServiceManager.instance().getAnalytics() != null)
		{
			try{
				 JSONObject params = new JSONObject();
	             params.put("Language Code", mPsdkLanguage);
	             ServiceManager.instance().getAnalytics().logEvent(1, "User Language Changed",
	                     params, false);
		    } catch (JSONException e) {
		    	e.printStackTrace();
		    }
		}
		
	}
}
