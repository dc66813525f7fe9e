package com.privotec.mobile.acs.services;

/**
 * An entry of the metadata's "properties" list; nothing reads its contents.
 */
public class ArtifactProperty
{
}
