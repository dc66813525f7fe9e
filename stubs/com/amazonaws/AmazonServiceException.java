// Stand-in for the AWS SDK's service exception (com.amazonaws.AmazonServiceException), which the
// Kinesis recorder stand-in throws when it has no credentials to submit with.
package com.amazonaws;

/**
 * This extends RuntimeException directly, not AmazonClientException as in the AWS SDK.
 */
public class AmazonServiceException extends RuntimeException {
	public AmazonServiceException(String message) {
		super(message);
	}
}
