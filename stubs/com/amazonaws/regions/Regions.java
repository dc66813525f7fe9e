// Stand-in for the AWS SDK's region list (com.amazonaws.regions.Regions): a few regions, looked up
// by their AWS name ("us-west-1") or by constant name (valueOf).
package com.amazonaws.regions;

public enum Regions {
	US_EAST_1("us-east-1"),
	US_WEST_1("us-west-1"),
	US_WEST_2("us-west-2"),
	EU_WEST_1("eu-west-1");

	private final String mName;

	Regions(String name) {
		mName = name;
	}

	/**
	 * Only these four regions exist here, so other real AWS region names throw instead of
	 * resolving.
	 */
	public static Regions fromName(String name) {
		for (Regions region : values()) {
			if (region.mName.equals(name)) {
				return region;
			}
		}
		throw new IllegalArgumentException("Cannot create enum from " + name + " value!");
	}
}
