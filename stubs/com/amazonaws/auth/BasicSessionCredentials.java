// Stand-in for the AWS SDK's temporary session credentials (com.amazonaws.auth.BasicSessionCredentials):
// access key, secret key and session token, as the caller hands them in.
package com.amazonaws.auth;

public class BasicSessionCredentials implements AWSCredentials {
	private final String mAccessKey;

	// The secret key and session token would sign requests; the stand-ins sign nothing.
	public BasicSessionCredentials(String accessKey, String secretKey, String sessionToken) {
		mAccessKey = accessKey;
	}

	@Override
	public String getAWSAccessKeyId() {
		return mAccessKey;
	}
}
