/*
 * Exercises AutToken's static store, which needs setContext before use; it runs before each test
 * so reads can reach the preference shared preferences.
 */
package com.garrivik.cidadeonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutTokenTest {

	@Before
	public void setContext() {
		AutToken.setContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void storesTokenAndUserData() {
		// true asks for the token to be remembered, so it is also written under the token key that
		// the last assertion checks.
		AutToken.setToken("abc", true);
		AutToken.setUserDados("{\"nome\":\"Ana\"}");
		AutToken.setUserLocation(-22.9f, -43.2f);
		AutToken.setFacebookID("fb1");
		AutToken.setAccessToken("at1");
		assertEquals("abc", AutToken.getToken());
		assertEquals("{\"nome\":\"Ana\"}", AutToken.getUserDados());
		assertEquals(-22.9, AutToken.getUserLastLocation().getLatitude(), 1e-5);
		assertEquals(-43.2, AutToken.getUserLastLocation().getLongitude(), 1e-5);
		assertEquals("fb1", AutToken.getFacebookID());
		assertEquals("at1", AutToken.getAccessToken());
		assertEquals("abc", RuntimeEnvironment.getApplication()
				.getSharedPreferences("preference", Context.MODE_PRIVATE).getString("token", null));
		// After clearToken the getter gives null.
		AutToken.clearToken();
		assertNull(AutToken.getToken());
	}

	@Test
	public void tokenIsReadBackFromDiskOnlyWhenRemembered() {
		// With remember false the getter keeps answering the value held in memory and ignores what
		// is written to disk; with true it reads the stored value back, so an outside write is
		// seen.
		AutToken.setToken("abc", false);
		RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE)
				.edit().putString("token", "gravado").commit();
		assertEquals("abc", AutToken.getToken());
		AutToken.setToken("abc", true);
		RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE)
				.edit().putString("token", "gravado").commit();
		assertEquals("gravado", AutToken.getToken());
	}
}
