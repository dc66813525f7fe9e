/*
 * Starts the app and checks that its configuration builds the dynamic app expansion service. It
 * also checks that the service gives each section the path of its expansion archive.
 */
package com.privotec.publishingsdk.dynamicappexpansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;

@RunWith(RobolectricTestRunner.class)
public class DynamicAppExpansionImplTest {

	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	@Test
	public void startBuildsExpansionAndGivesTheSectionsExpansions() {
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		assertTrue(ServiceManager.instance().getDynamicAppExpansion() instanceof DynamicAppExpansionImpl);
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("levels", "expansions/levels.zip");
		expected.put("music", "expansions/music.zip");
		// The content map links each section name to its archive path under expansions/.
		assertEquals(expected, ServiceManager.instance().getDynamicAppExpansionContentMap());
	}
}
