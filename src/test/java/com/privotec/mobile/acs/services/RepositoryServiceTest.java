/*
 * Checks how RepositoryService maps a resource name to a file, with no activity running. At first
 * start, a file shipped with the app resolves to a path under a directory whose name starts with
 * repository. inside the external files dir. A repository written later into the update context's
 * home is used once a new injector is built, and only names listed in its metadata resolve.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.privotec.mobile.acs.services.di.DI;

/** Runs without MainActivity, as a receiver woken in a cold process would. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryServiceTest {

	@Test
	public void shippedFileIsResolvedAtFirstStart() throws Exception {
		String path = DI.getRootInjector().getInstance(RepositoryService.class).resolveFilename("README.txt");
		File extFiles = DI.getRootInjector().getInstance(ApplicationService.class).getExternalFilesDir();
		assertTrue(path.startsWith(new File(extFiles, "repository.").getPath()));
		assertTrue(FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8).contains("RepositoryService"));
		// A name the shipped repository does not hold resolves to null.
		assertNull(DI.getRootInjector().getInstance(RepositoryService.class).resolveFilename("nothing.txt"));
	}

	@Test
	public void newestRepositoryIsUsedAndOnlyListedFilesResolve() throws Exception {
		DI.getRootInjector().getInstance(RepositoryService.class);
		// The short pause keeps the first repository and the update context created next from
		// sharing the same millisecond.
		Thread.sleep(2);
		ArtifactsUpdateContext update = ArtifactsUpdateContext.createContext(null);
		Artifact artifact = Artifact.createFromFQN("com.privotec.mpandroid:sounds:2.0");
		// The metadata first lists bell.wav with etag 1, and setResource with etag 2 replaces that
		// entry, as the last assert reads 2 back.
		ArtifactMetadata metadata = ArtifactMetadata.createFromJson("{\"resources\":[{\"name\":\"bell.wav\",\"etag\":\"1\"}]}".getBytes());
		ArtifactResource etag2 = new ArtifactResource();
		etag2.name = "bell.wav";
		etag2.etag = "2";
		metadata.setResource(etag2);
		// Writes the metadata at the artifact's metadata path, then bell.wav and a file not in the
		// metadata into the artifact's directory.
		FileUtils.writeStringToFile(new File(update.repositoryHome, artifact.getMetadataRelativePath()), metadata.serialize(), StandardCharsets.UTF_8);
		File bell = new File(update.repositoryHome, artifact.getRelativePath() + "/bell.wav");
		FileUtils.writeStringToFile(bell, "ding", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(bell.getParentFile(), "unlisted.wav"), "x", StandardCharsets.UTF_8);

		// A new injector is built, as on a restart, so RepositoryService is created again and
		// finds the repository now on disk.
		DI.init(RuntimeEnvironment.getApplication());
		RepositoryService repository = DI.getRootInjector().getInstance(RepositoryService.class);
		assertEquals(bell.getAbsolutePath(), repository.resolveFilename("bell.wav"));
		// unlisted.wav exists on disk but is not in the metadata, so it does not resolve, and
		// README.txt, from the first repository, no longer resolves either.
		assertNull(repository.resolveFilename("unlisted.wav"));
		assertNull(repository.resolveFilename("README.txt"));
		assertEquals("2", ArtifactMetadata.createFromJson(FileUtils.readFileToByteArray(
				new File(update.repositoryHome, artifact.getMetadataRelativePath()))).getResource("bell.wav").etag);
	}
}
