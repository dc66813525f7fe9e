/*
 * Wraps the map given at construction in a ConfigurationFetcherHelper labeled
 * "externalConfiguration" and answers the two popup-enable questions by reading boolean keys from
 * it. Each read passes true as the second getBool argument.
 */
package com.privotec.publishingsdk.configurationfetcher;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

import java.util.Map;

public class ExternalConfiguration implements ExternalConfigurationService {

    private ConfigurationFetcherHelper mConfigurationFetcherHelper;

    public ExternalConfiguration(Map<String, Object> externalConfiguration) {
        mConfigurationFetcherHelper = new ConfigurationFetcherHelper(externalConfiguration, "externalConfiguration", null);
    }

    @Override
    public boolean isBuyMePopupEnabled() {
        return mConfigurationFetcherHelper.getBool("buyMePopupEnabled", true);
    }

    @Override
    public boolean isRateMePopupEnabled() {
        return mConfigurationFetcherHelper.getBool("rateMePopupEnabled", true);
    }
}
