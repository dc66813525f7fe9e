package com.privotec.mobile.acs.services;

/**
 * An entry of the metadata's "dependencies" list; nothing reads its contents.
 */
public class ArtifactDependency
{
}
