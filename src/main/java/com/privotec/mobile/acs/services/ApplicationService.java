/*
 * Resolves app storage directories from an Android Context. External storage is preferred, with a
 * fallback to internal storage when the external directory is unavailable.
 */
package com.privotec.mobile.acs.services;

import android.content.Context;

import com.google.inject.Singleton;

import java.io.File;

@Singleton
public class ApplicationService
{
	private final Context context;
	
	public ApplicationService(Context context)
	{
		this.context = context;
	}
	
	public File getCacheDir()
	{
		// getExternalCacheDir returns null when shared storage is not mounted, which is why the
		// internal cache directory is used as a fallback.
		File externalDir = getContext().getExternalCacheDir();
		if (externalDir == null)
		{
			externalDir = getContext().getCacheDir();
		}
		return externalDir;
	}
	
	public String getCacheDirPath()
	{
		File cacheDir = getCacheDir();
		return cacheDir.getAbsolutePath();
	}
	
	public Context getContext()
	{
		return context;
	}
	
	public File getExternalFilesDir()
	{
		// Passing null asks for the root of the app's external files directory rather than a typed
		// subfolder.
		File externalDir = getContext().getExternalFilesDir(null);
		if (externalDir == null)
		{
			externalDir = getFilesDir();
		}
		return externalDir;
	}
	
	public File getFilesDir()
	{
		return getContext().getFilesDir();
	}
	
	public File getPrivateDir(String name)
	{
		return getContext().getDir(name, Context.MODE_PRIVATE);
	}
}
