/*
 * Carries the repository directory and the updated and failed flags for one artifact update run.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.di.DI;

import java.io.File;

public class ArtifactsUpdateContext
{
	@Inject
	private ApplicationService applicationService;

	public boolean updated = false;
	public boolean failed = false;
	
	public File repositoryHome;

	private ArtifactsUpdateContext(File repositoryHome)
	{
		this.repositoryHome = repositoryHome;
	}

	/**
	 * This is the only way to build one, because members must be injected before init, which reads
	 * applicationService. A null home becomes "repository.<current millis>" under the external
	 * files directory, and this code does not create that directory on disk.
	 */
	public static ArtifactsUpdateContext createContext(File repositoryHome)
	{
		ArtifactsUpdateContext ret = new ArtifactsUpdateContext(repositoryHome);
		DI.getRootInjector().injectMembers(ret);
		ret.init();
		return ret;
	}

	private void init()
	{
		if (repositoryHome == null)
		{
			repositoryHome = new File(applicationService.getExternalFilesDir(), "repository." + System.currentTimeMillis());
		}
	}
}
