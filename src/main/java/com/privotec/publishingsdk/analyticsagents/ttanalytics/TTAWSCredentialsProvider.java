package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;

/**
 * Hands the Kinesis recorder the session credentials decoded from the ttAnalytics key. They are
 * fixed for the recorder's life: a new key makes a new recorder with a new provider.
 */
public class TTAWSCredentialsProvider implements AWSCredentialsProvider {
    private final BasicSessionCredentials mCredentials;

    public TTAWSCredentialsProvider(BasicSessionCredentials credentials) {
        mCredentials = credentials;
    }

    @Override
    public AWSCredentials getCredentials() {
        // Always the same object; nothing here refreshes it.
        return mCredentials;
    }
}
