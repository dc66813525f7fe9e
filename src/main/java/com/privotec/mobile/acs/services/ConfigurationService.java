package com.privotec.mobile.acs.services;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * The game's configuration: the string values of the asset config.json, read once at injection.
 * S3Service reports here which remote files it loaded or found missing.
 */
@Singleton
public class ConfigurationService
{
	private static final String TAG = "ConfigurationService";
	static final String FILENAME = "config.json";

	@Inject
	private ApplicationService applicationService;
	@Inject
	private JsonService jsonService;

	/**
	 * Guarded by this object's lock in get and set; internalInit fills it before Guice hands the
	 * instance out.
	 */
	private final Map<String, String> values = new HashMap<String, String>();

	/**
	 * A missing or unreadable config.json leaves the configuration empty, so every get gives null.
	 */
	@Inject
	public void internalInit()
	{
		// Guice calls this after field injection, so both services are set here.
		try
		{
			InputStream in = applicationService.getContext().getAssets().open(FILENAME);
			String json = IOUtils.toString(in, StandardCharsets.UTF_8);
			in.close();
			// An empty file or a JSON null reads as null, which leaves the configuration empty.
			Map<String, String> read = jsonService.fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
			if (read != null)
			{
				values.putAll(read);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "cannot read " + FILENAME + ": " + e);
		}
	}

	public synchronized String get(String key)
	{
		return values.get(key);
	}

	public synchronized void set(String key, String value)
	{
		// Changes last only for this process; config.json is not written.
		values.put(key, value);
	}

	/**
	 * Purchases are marked as bought without the store only when config.json sets
	 * "inAppPurchaseDebug" to "yes".
	 */
	public boolean isInAppPurchaseDebug()
	{
		String debug = get("inAppPurchaseDebug");
		return debug != null && debug.equalsIgnoreCase("yes");
	}

	public void fileLoaded(String resource)
	{
		Log.i(TAG, "fileLoaded " + resource);
	}

	public void fileDoesNotExists(String resource)
	{
		Log.i(TAG, "fileDoesNotExists " + resource);
	}
}
