// Stand-in for the AWS Mobile SDK's Kinesis recorder
// (com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder), which no registry
// serves and which would send to AWS. Records it is given are kept in a file under its folder;
// submitAllRecords hands them over (with the region and the access key id of the credentials) to
// an in-memory list a run can print, instead of sending them to Kinesis.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

public class KinesisRecorder {
	private static final List<String> sSubmitted = new CopyOnWriteArrayList<String>();
	private static final Object sLock = new Object();

	private final File mFile;
	private final Regions mRegion;
	private final AWSCredentialsProvider mCredentialsProvider;

	public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
		if (!directory.isDirectory()) {
			throw new IllegalArgumentException("not a directory: " + directory);
		}
		mFile = new File(directory, "kinesis_records");
		mRegion = region;
		mCredentialsProvider = credentialsProvider;
	}

	// One line per record: the stream name and the record's bytes in Base64.
	public void saveRecord(byte[] data, String streamName) {
		synchronized (sLock) {
			try (FileWriter out = new FileWriter(mFile, true)) {
				out.write(streamName + "\t" + Base64.getEncoder().encodeToString(data) + "\n");
			} catch (IOException e) {
				throw new IllegalStateException("failed to save record", e);
			}
		}
	}

	public void submitAllRecords() {
		AWSCredentials credentials = mCredentialsProvider.getCredentials();
		if (credentials == null) {
			throw new AmazonServiceException("no credentials to submit with");
		}
		synchronized (sLock) {
			if (!mFile.exists()) {
				return;
			}
			try {
				for (String line : Files.readAllLines(mFile.toPath(), StandardCharsets.UTF_8)) {
					String[] record = line.split("\t", 2);
					String data = new String(Base64.getDecoder().decode(record[1]), StandardCharsets.UTF_8);
					sSubmitted.add(mRegion + "/" + record[0] + " (" + credentials.getAWSAccessKeyId() + ") " + data);
				}
			} catch (IOException e) {
				throw new IllegalStateException("failed to read records", e);
			}
			mFile.delete();
		}
	}

	// What a run prints: each record handed over, as "REGION/stream (access key id) data".
	public static List<String> submitted() {
		return sSubmitted;
	}
}
