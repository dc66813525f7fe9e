// Stand-in for the game's native (C++) side behind S3ServiceWrapperJni: it keeps every call S3Service
// makes ("event resource"), so the start and tests can show what the game would have been told.
package com.privotec.mobile.acs.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class S3ServiceWrapperJni {
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	public S3ServiceWrapperJni() {
	}

	public void notifyWrapper(String event, String resource) {
		calls.add(event + " " + resource);
	}
}
