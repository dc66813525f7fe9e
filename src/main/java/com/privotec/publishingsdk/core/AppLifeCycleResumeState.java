/*
 * Kinds of app resume, from none up to a full app restart.
 */
package com.privotec.publishingsdk.core;

public enum AppLifeCycleResumeState {
	ALCRS_NONE, ALCRS_RESUME, ALCRS_NEW_SESSION, ALCRS_RESTART_APP
}
