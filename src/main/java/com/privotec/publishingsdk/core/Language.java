/*
 * Implemented by components that react when the game's language changes.
 */
package com.privotec.publishingsdk.core;

public interface Language {
	void setLanguage(String language);
}
