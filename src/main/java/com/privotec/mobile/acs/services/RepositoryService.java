package com.privotec.mobile.acs.services;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The app's repository of named files: a folder "repository.<millis>" in the external files folder
 * holding artifacts as group/id/version/id-version (an exploded folder of files) beside
 * id-version.metadata.json, which lists the artifact's resources. The newest such folder is used;
 * at the first start the one shipped in the assets' "repository" folder is written there.
 */
@Singleton
public class RepositoryService
{
	private static final String TAG = "RepositoryService";
	static final String ASSETS_FOLDER = "repository";
	static final String HOME_PREFIX = "repository.";

	@Inject
	private ApplicationService applicationService;

	private File repositoryHome;

	@Inject
	public void internalInit()
	{
		// An existing repository is reused; assets are copied only when none is found.
		repositoryHome = findHome();
		if (repositoryHome == null)
		{
			repositoryHome = install();
		}
	}

	private File findHome()
	{
		File newest = null;
		File[] dirs = applicationService.getExternalFilesDir().listFiles();
		for (File dir : dirs == null ? new File[0] : dirs)
		{
			// Names are compared as text, which orders them by time while the millis have the same
			// number of digits.
			if (dir.isDirectory() && dir.getName().startsWith(HOME_PREFIX)
					&& (newest == null || dir.getName().compareTo(newest.getName()) > 0))
			{
				newest = dir;
			}
		}
		return newest;
	}

	private File install()
	{
		ArtifactsUpdateContext context = ArtifactsUpdateContext.createContext(null);
		try
		{
			copyAssets(applicationService.getContext().getAssets(), ASSETS_FOLDER, context.repositoryHome);
			return context.repositoryHome;
		}
		catch (IOException e)
		{
			Log.e(TAG, "cannot install the repository: " + e);
			// A partly written folder would carry the prefix and be picked by findHome at the next
			// start.
			FileUtils.deleteQuietly(context.repositoryHome);
			// With no repository, resolveFilename gives null for every name.
			return null;
		}
	}

	private void copyAssets(AssetManager assets, String path, File target) throws IOException
	{
		String[] children = assets.list(path);
		// Asset listing gives no children for a file, so such a path is copied as one file.
		if (children == null || children.length == 0)
		{
			FileUtils.copyInputStreamToFile(assets.open(path), target);
			return;
		}
		for (String child : children)
		{
			copyAssets(assets, path + "/" + child, new File(target, child));
		}
	}

	private static File[] dirs(File parent)
	{
		File[] dirs = parent.listFiles(File::isDirectory);
		return dirs == null ? new File[0] : dirs;
	}

	/**
	 * The absolute path of the file of that name listed by an artifact of the repository, or null
	 * when no artifact has it.
	 */
	public String resolveFilename(String filename)
	{
		if (repositoryHome == null || filename == null)
		{
			return null;
		}
		// When several artifacts list the name, the first one found in listFiles order wins.
		for (File group : dirs(repositoryHome))
		{
			for (File id : dirs(group))
			{
				for (File version : dirs(id))
				{
					Artifact artifact = new Artifact(group.getName(), id.getName(), version.getName());
					File metadataFile = new File(repositoryHome, artifact.getMetadataRelativePath());
					File file = new File(new File(repositoryHome, artifact.getRelativePath()), filename);
					try
					{
						// The file must exist and be listed by the metadata; the metadata is read
						// anew on each call.
						if (metadataFile.isFile() && file.isFile()
								&& ArtifactMetadata.createFromJson(FileUtils.readFileToByteArray(metadataFile)).getResource(filename) != null)
						{
							return file.getAbsolutePath();
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "cannot read " + metadataFile + ": " + e);
					}
				}
			}
		}
		return null;
	}
}
