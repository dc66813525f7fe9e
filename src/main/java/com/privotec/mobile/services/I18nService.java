/*
 * Picks the UI language once, at injection time. It takes the device locale's language, maps iw to
 * he, keeps it if it appears in supportedLanguages, and otherwise falls back to en.
 */
package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;

@Singleton
public class I18nService {

	static String[] supportedLanguages = { "en", "he" };
	private String currentLanguage = null;

	public String currentLanguage()
	{
		return currentLanguage;
	}
	
	@Inject
	public void internalInit() {
		
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		
		// Java can report Hebrew as iw. Without this mapping, Hebrew devices would fall back to
		// en.
		if(language.equals("iw")) {
			language = "he";
		}
		
		boolean found = false;
		
		for(int i = 0; i < supportedLanguages.length; i++) {
			if(supportedLanguages[i].equals(language)) {
				found = true;
			}
		}
		
		if(!found) {
			language = "en";
		}
		
		this.currentLanguage = language;
	}

}
