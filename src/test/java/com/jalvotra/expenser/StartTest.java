/*
 * Checks under Robolectric that launching the app from its splash screen ends on the home screen.
 * The home screen's topic list must hold at least one topic from the server besides its footer.
 */
package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLeadsToHomeListingTheServersHotTopics() throws Exception {
		Activity home = AppStart.launch();
		assertEquals(HomeActivity.class, home.getClass());
		ListView topics = (ListView) home.findViewById(R.id.list_topics);
		// the topics the server holds for the city, besides the list's footer
		assertTrue(topics.getAdapter().getCount() > 1);
	}
}
