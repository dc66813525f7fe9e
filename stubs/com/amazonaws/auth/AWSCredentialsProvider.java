// Stand-in for the AWS SDK's credentials provider (com.amazonaws.auth.AWSCredentialsProvider): what
// the Kinesis recorder stand-in asks for the credentials to submit with.
package com.amazonaws.auth;

/**
 * Lacks refresh(), which the SDK's interface has.
 */
public interface AWSCredentialsProvider {
	AWSCredentials getCredentials();
}
