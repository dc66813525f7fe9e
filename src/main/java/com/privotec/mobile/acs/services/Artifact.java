/*
 * Identifies an artifact by group, artifact id and version, and derives from them the relative
 * paths of its files, metadata and routing table.
 */
package com.privotec.mobile.acs.services;

public class Artifact
{
	String artifactId;
	String groupId;
	boolean routable = true;;
	String version;
	
	public Artifact(String groupId, String artifactId, String version)
	{
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
	}

	/**
	 * The string needs exactly three colon-separated parts. "g:a:1.0" works, while "g:a" or
	 * "g:a:1:x" throw a RuntimeException.
	 */
	public static Artifact createFromFQN(String fqn)
	{
		String[] chunks = fqn.split(":");
		if (chunks.length == 3)
		{
			return new Artifact(chunks[0], chunks[1], chunks[2]);
		}
		throw new RuntimeException(String.format("Invalid artifact FQN : %s", fqn));
	}
	
	public String getFqn()
	{
		return String.format("%s:%s:%s", groupId, artifactId, version);
	}

	public String getMetadataRelativePath()
	{
		return getRelativePath()+".metadata.json";
	}

	/**
	 * For group g, id a and version 1.0 this gives "g/a/1.0/a-1.0". The metadata and routing paths
	 * append their suffixes to it.
	 */
	public String getRelativePath()
	{
		return String.format("%s/%s/%s/%s-%s", groupId, artifactId, version, artifactId, version);
	}

	public String getRoutingTableRelativePath()
	{
		return getRelativePath()+".routing.json";
	}

	public boolean isRoutable()
	{
		return routable;
	}
	
	public void setRoutable(boolean routable) {
		this.routable = routable;
	}

	
}
