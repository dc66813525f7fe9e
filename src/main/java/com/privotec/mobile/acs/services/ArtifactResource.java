package com.privotec.mobile.acs.services;

/**
 * One named file of an artifact, as listed in its metadata; packaging is copied from the metadata.
 */
public class ArtifactResource
{
	/**
	 * Package-private: only classes of this package read or set these fields.
	 */
	String name;
	String etag;
	String packaging;
}
