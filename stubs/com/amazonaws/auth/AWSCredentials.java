// Stand-in for the AWS SDK's credentials (com.amazonaws.auth.AWSCredentials): the access key id the
// Kinesis recorder stand-in notes on each record it hands over.
package com.amazonaws.auth;

/**
 * Lacks getAWSSecretKey, which the SDK's interface has.
 */
public interface AWSCredentials {
	String getAWSAccessKeyId();
}
