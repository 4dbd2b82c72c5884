package com.welrizo.raintv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.ChannelServer;
import standin.Launcher;

/** Runs the app as a user does, with the stand-in server up: the device's part in the tests. */
final class App {

	private App() {
	}

	/** The launcher's start: the MAIN/LAUNCHER activity, started and settled. */
	static ActivityController<RainTVActivity> start() throws Exception {
		ChannelServer.start();
		Intent main = Launcher.launcherIntent(RuntimeEnvironment.getApplication());
		assertEquals(RainTVActivity.class.getName(), main.getComponent().getClassName());
		ActivityController<RainTVActivity> controller = Robolectric.buildActivity(RainTVActivity.class, main).setup();
		waitFor(() -> text(controller.get(), R.id.tv_info_line).length() > 0);
		return controller;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("RainTVActivity", Context.MODE_PRIVATE);
	}

	/** Lets the main looper and the app's background work run until done holds (10 s at most). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Opens the control panel and presses one of its buttons. */
	static void pult(Activity activity, int button) {
		activity.findViewById(R.id.btn_pult).performClick();
		activity.findViewById(button).performClick();
	}

	static Dialog latestDialog() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Follows a sign-in link of the offline profile: the sign-in page opens in WebViewActivity, the
	 * network redirects it to redirectUrl, and its result goes back to the main activity.
	 */
	static Intent signIn(RainTVActivity activity, int link, String redirectUrl) throws Exception {
		pult(activity, R.id.btn_profile);
		latestDialog().findViewById(link).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup();
		WebView webView = (WebView) web.get().findViewById(R.id.webView);
		shadowOf(webView).getWebViewClient().onPageStarted(webView, redirectUrl, null);
		assertTrue(web.get().isFinishing());
		ShadowActivity shadowWeb = shadowOf(web.get());
		shadowOf(activity).receiveResult(started.intent, shadowWeb.getResultCode(), shadowWeb.getResultIntent());
		return started.intent;
	}

	static final String VK_REDIRECT = "https://oauth.vk.com/blank.html#access_token=vk-token&expires_in=86400&user_id=1001";

	/** Signs in with VK and waits for the profile to show. */
	static void signInVk(RainTVActivity activity, String redirectUrl) throws Exception {
		signIn(activity, R.id.vk_connect, redirectUrl);
		waitFor(() -> activity.isVkAuthorized() && ShadowDialog.getLatestDialog().findViewById(R.id.logout) != null
				&& ShadowDialog.getLatestDialog().isShowing());
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
