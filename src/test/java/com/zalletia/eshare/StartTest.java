/*
 * Checks the start: the application is ContextApp, and MainActivity, started through
 * TestApp.start, shows its file list and at once asks FindDeviceActivity for a device with request
 * code 10, the request TestApp.connect answers.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.eshare.donviewclient.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void appStartsOnMainScreenAndAsksForDevice() {
		assertTrue(TestApp.app() instanceof ContextApp);
		MainActivity main = TestApp.start().get();
		assertNotNull(main.findViewById(R.id.file_list));
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FindDeviceActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(10, picker.requestCode);
	}
}
