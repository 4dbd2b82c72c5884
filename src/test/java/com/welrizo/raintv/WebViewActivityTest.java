/*
 * Builds WebViewActivity with a url extra and checks that it loads that URL, that Back steps back
 * through the page history while there is any, and that Back then finishes the activity.
 */
package com.welrizo.raintv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 17: Back in the sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void backGoesBackInThePageHistoryThenCloses() {
		Intent intent = new Intent().putExtra("url", "https://oauth.vk.com/authorize?client_id=1");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
		assertEquals("https://oauth.vk.com/authorize?client_id=1", web.getLastLoadedUrl());

		// canGoBack decides what Back does: with history it calls goBack once and the activity
		// stays open.
		web.setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		web.setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
