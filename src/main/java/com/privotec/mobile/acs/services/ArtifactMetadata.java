/*
 * Holds an artifact's dependencies, properties and resources, read from and written to JSON
 * through the JsonService from the root injector. The lists are created empty on first access.
 * Resources are stamped with this metadata's packaging, which defaults to "exploded", whenever
 * they are listed or looked up.
 */
package com.privotec.mobile.acs.services;

import com.privotec.mobile.acs.services.di.DI;

import java.util.ArrayList;
import java.util.List;

public class ArtifactMetadata
{
	List<ArtifactDependency> dependencies;
	String packaging = "exploded";
	List<ArtifactProperty> properties;
	List<ArtifactResource> resources;

	public static ArtifactMetadata createFromJson(byte[] jsonData)
	{
		JsonService jsonService = DI.getRootInjector().getInstance(JsonService.class);
		// The bytes are decoded with the platform default charset, which is UTF-8 on Android.
		return jsonService.fromJson(new String(jsonData), ArtifactMetadata.class);
	}

	public List<ArtifactDependency> getDependencies()
	{
		if (dependencies == null)
		{
			dependencies = new ArrayList<ArtifactDependency>();
		}
		return dependencies;
	}

	public String getPackaging()
	{
		return packaging;
	}

	public List<ArtifactProperty> getProperties()
	{
		if (properties == null)
		{
			properties = new ArrayList<ArtifactProperty>();
		}
		return properties;
	}

	public ArtifactResource getResource(String name)
	{
		for (ArtifactResource resource : getResources())
		{
			if (resource.name.equals(name))
			{
				resource.packaging = packaging;
				return resource;
			}
		}
		return null;
	}

	public List<ArtifactResource> getResources()
	{
		if (resources == null)
		{
			resources = new ArrayList<ArtifactResource>();
		}
		// every resource carries the packaging of its metadata
		for (ArtifactResource resource : resources)
		{
			resource.packaging = packaging;
		}
		return resources;
	}

	public String serialize()
	{
		JsonService jsonService = DI.getRootInjector().getInstance(JsonService.class);
		return jsonService.toJson(this);
	}

	public void setPackaging(String packaging)
	{
		this.packaging = packaging;
	}

	/**
	 * Resources are matched by name. An existing entry keeps its object and only has its etag and
	 * packaging updated, while an unknown name is appended as given.
	 */
	public void setResource(ArtifactResource newResource)
	{
		boolean found = false;
		for (ArtifactResource resource : getResources())
		{
			if (resource.name.equals(newResource.name))
			{
				resource.etag = newResource.etag;
				resource.packaging = packaging;
				found = true;
				break;
			}
		}
		if (!found)
		{
			getResources().add(newResource);
		}

	}
}
