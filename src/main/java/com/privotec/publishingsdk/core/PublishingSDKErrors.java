/*
 * Error codes the SDK reports, each paired with a fixed readable description; PSDK_NO_ERROR marks
 * the absence of an error.
 */
package com.privotec.publishingsdk.core;

public enum PublishingSDKErrors {
	PSDK_NO_ERROR("No error"),
	PSDK_APP_SHELF_FAILED_TO_DOWNLOAD_ERROR("Failed to download the app shelf"),
	PSDK_CHARTBOOST_LOAD_ERROR("Chartboost failed to load an interstitial"),
	PSDK_INTERSTITIAL_LOAD_ERROR("An interstitial failed to load"),
	PSDK_PROMOTION_PAGE_BASE_ERROR("Promotion page error"),
	PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR("Promotion page JSON is invalid"),
	PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_JSON_ERROR("Failed to download promotion page JSON"),
	PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR("Not enough ad units for promotion page"),
	PSDK_PROMOTION_PAGE_SERICE_DISABLED_ERROR("Promotion page service is disabled"),
	/**
	 * Constants from here to the end describe runtime configuration failures, one per stage:
	 * detecting, downloading, installing, reading, parsing and unzipping.
	 */
	PSDK_RUNTIME_CONFIG_DETECTING_ERROR("Runtime config failed while detecting a new version"),
	PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR("Runtime config failed while downloading"),
	PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_BUNDLE_ERROR("Runtime config failed to download the bundle"),
	PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_GLD_CONFIG_FILE_ERROR("Runtime config failed to download gld.json"),
	PSDK_RUNTIME_CONFIG_FAILED_TO_PARSE_GLD_CONFIG_FILE_ERROR("Runtime config failed to parse gld.json"),
	PSDK_RUNTIME_CONFIG_FAILED_TO_READ_LOCAL_VERSION_ERROR("Runtime config failed to read the local version"),
	PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR("Runtime config failed to unzip the bundle"),
	PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR("gld.json is missing a key"),
	PSDK_RUNTIME_CONFIG_INSTALLING_ERROR("Runtime config failed while installing"),
	PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR("Runtime config is not initialized"),
	PSDK_RUNTIME_CONFIG_UKNOWN_ERROR("Runtime config unknown error");

	/**
	 * Set once per constant and returned unchanged by getDescription.
	 */
	private final String mDescription;

	/**
	 * Enum constructors are implicitly private, so only the constants listed above exist, each
	 * with its own description.
	 */
	PublishingSDKErrors(String description) {
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}
}
