/*
 * Covers what happens at start: settings and the programme name loaded from the channel server,
 * the saved quality choosing the stream, loading indicators until the player is prepared, the
 * offline error dialog, the ad banner and its link, and the fallback after a player error. The
 * LOW, MEDIUM and HIGH URLs are shared with ControlsTest. Quality 1 and 2 choose MEDIUM and HIGH,
 * and a player error switches to LOW.
 */
package com.welrizo.raintv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 2, 3 and 6: start and play, offline start, preview banner, player error. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static final String LOW = "http://video.example/mobile/Channel_340k.stream/playlist.m3u8";
	static final String MEDIUM = "http://video.example/mobile/Channel_640k.stream/playlist.m3u8";
	static final String HIGH = "http://video.example/mobile/Channel_1m.stream/playlist.m3u8";

	@Test
	public void startLoadsSettingsShowsProgrammeAndPlaysSavedQuality() throws Exception {
		// commit writes synchronously, so the activity reads quality 1 when it starts.
		App.prefs().edit().putInt("quality", 1).commit();
		RainTVActivity activity = App.start().get();

		assertEquals(WebUtil.load("http://tv-channel.example/export/current_program_name.txt", "UTF-8"),
				App.text(activity, R.id.tv_info_line));
		// Preview banner settings come from the server's settings and are held in static fields.
		assertTrue(RainTVActivity.PREVIEW_BANNER_VISIBLE);
		assertEquals(5000, RainTVActivity.PREVIEW_BANNER_MIN_TIME_SHOW);
		VideoView video = (VideoView) activity.findViewById(R.id.videoView);
		assertEquals(MEDIUM, shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());

		// Before the player is prepared, both the loading indicator and the banner are shown.
		assertTrue(App.shown(activity, R.id.video_loading_progressbar));
		assertTrue(App.shown(activity, R.id.video_banner));
		// Calling the prepared listener directly stands in for the player finishing preparation.
		// The idle runs whatever the activity posted in response.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(App.shown(activity, R.id.video_loading_progressbar));
		assertEquals(View.GONE, activity.findViewById(R.id.video_banner).getVisibility());
	}

	@Test
	public void offlineStartShowsErrorAndExitFinishes() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see itself as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Built directly rather than through App.start, because App.start waits for a programme
		// line that never arrives offline.
		RainTVActivity activity = Robolectric.buildActivity(RainTVActivity.class).setup().get();

		AlertDialog dialog = (AlertDialog) App.latestDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals("Информация", shadow.getTitle().toString());
		assertEquals(activity.getString(R.string.connection_error_message), shadow.getMessage().toString());
		assertEquals("Выход", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The Exit button must finish the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bannerFromTheAdServerShowsAndOpensItsLink() throws Exception {
		RainTVActivity activity = App.start().get();
		ImageView banner = (ImageView) activity.findViewById(R.id.video_banner);
		App.waitFor(() -> banner.getDrawable() instanceof BitmapDrawable);
		assertEquals(160, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());

		// Clicking the banner opens its click URL in a browser.
		banner.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://ad.example/click/preview", browser.getDataString());
	}

	@Test
	public void playerErrorRestartsOnLowQuality() throws Exception {
		// Quality 2 starts on the HIGH stream, so the error below must move it to LOW.
		App.prefs().edit().putInt("quality", 2).commit();
		RainTVActivity activity = App.start().get();
		VideoView video = (VideoView) activity.findViewById(R.id.videoView);
		assertEquals(HIGH, shadowOf(video).getVideoPath());

		// The error must swap in the LOW stream and keep playing.
		shadowOf(video).getOnErrorListener().onError(null, 1, 0);
		assertEquals(LOW, shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
	}
}
