/*
 * Drives the main activity through App.start and checks the control panel, the media controller
 * over the video, radio mode and full screen. Every test starts its own activity, but all of them
 * share one preferences file. Layout checks go through assertWholeInWindow, which needs a layout
 * pass under native graphics. Whether the controller is shown is read from the end state of its
 * panel's animation by controllerAlpha. In the radio test, the service intent the activity started
 * is run through a Robolectric service controller, so playback is checked on
 * BackgroundAudioService's own MediaPlayer.
 */
package com.welrizo.raintv;

import static com.welrizo.raintv.StartTest.HIGH;
import static com.welrizo.raintv.StartTest.MEDIUM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 4, 5, 7 and 8: control panel, media controller, radio mode, full screen. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	/**
	 * The audio stream URL. The radio test registers media info for it so the shadow MediaPlayer
	 * can prepare it, then compares the service's data source with it.
	 */
	static final String AUDIO = "http://video.example/mobile/Channel_audio.stream/playlist.m3u8";

	/**
	 * Native graphics because assertWholeInWindow checks each label's line count, which needs real
	 * text measurement.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pultButtonAndMenuKeyToggleTheControlPanel() throws Exception {
		RainTVActivity activity = App.start().get();
		// The panel starts hidden, and each click on btn_pult flips it.
		assertFalse(App.shown(activity, R.id.layout_pult_controls));
		activity.findViewById(R.id.btn_pult).performClick();
		assertTrue(App.shown(activity, R.id.layout_pult_controls));
		// All five panel buttons must fit whole in the window once the panel is open.
		assertWholeInWindow(activity, R.id.btn_program, R.id.btn_comments, R.id.btn_profile, R.id.btn_radio,
				R.id.btn_fullscreen);
		activity.findViewById(R.id.btn_pult).performClick();
		assertFalse(App.shown(activity, R.id.layout_pult_controls));

		// Only a key-up event is dispatched, with no key-down before it, so the activity must
		// toggle the panel on ACTION_UP of the menu key alone.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(App.shown(activity, R.id.layout_pult_controls));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(App.shown(activity, R.id.layout_pult_controls));
	}

	/**
	 * After a layout pass at the default screen size, each control lies whole inside the window: an
	 * image button as wide and tall as its picture, a label on one line. Text is measured for real only
	 * under native graphics, hence the tests that call this run in that mode.
	 */
	private static void assertWholeInWindow(Activity activity, int... ids) {
		// Idling lets the layout pass caused by the visibility change run before positions and
		// sizes are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View window = activity.getWindow().getDecorView();
		for (int id : ids) {
			View control = activity.findViewById(id);
			String name = activity.getResources().getResourceEntryName(id);
			int[] at = new int[2];
			control.getLocationInWindow(at);
			assertTrue(name + " shown", control.isShown());
			// Left and top must be non-negative, and the right and bottom edges must lie within
			// the decor view. For example, a 48 px wide control at x 300 in a 320 px window ends
			// at 348 and fails.
			assertTrue(name + " inside the window", at[0] >= 0 && at[1] >= 0
					&& at[0] + control.getWidth() <= window.getWidth() && at[1] + control.getHeight() <= window.getHeight());
			if (control instanceof ImageView) {
				Drawable picture = ((ImageView) control).getDrawable();
				// An image button must be at least its picture's intrinsic size plus its padding.
				// For example, a 32 px picture with 8 px padding on each side needs a width of 48.
				assertTrue(name + " whole", control.getWidth() >= picture.getIntrinsicWidth() + control.getPaddingLeft()
						+ control.getPaddingRight() && control.getHeight() >= picture.getIntrinsicHeight()
						+ control.getPaddingTop() + control.getPaddingBottom());
			} else {
				// Anything that is not an ImageView is cast to TextView, so callers may pass only
				// image buttons and text labels.
				assertEquals(name + " on one line", 1, ((TextView) control).getLineCount());
			}
		}
	}

	/** The alpha the media controller's panel ends at: 1 shown, 0 hidden. */
	private static float controllerAlpha(RainTVActivity activity) {
		// The panel is the first child of the mediacontroller group, and the animation last set on
		// it decides whether it ends shown or hidden.
		View panel = ((ViewGroup) activity.findViewById(R.id.mediacontroller)).getChildAt(0);
		Transformation t = new Transformation();
		// Starting the animation at time 0 and sampling it a minute later takes it past its end,
		// so the alpha returned is its final value.
		panel.getAnimation().setStartTime(0);
		panel.getAnimation().getTransformation(60000, t);
		return t.getAlpha();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mediaControllerShowsPausesRefreshesAndSwitchesQuality() throws Exception {
		RainTVActivity activity = App.start().get();
		VideoView video = (VideoView) activity.findViewById(R.id.videoView);
		long now = SystemClock.uptimeMillis();
		// Each touch on the video toggles the controller: the first one shows it (alpha 1) and the
		// second hides it (alpha 0).
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(1f, controllerAlpha(activity), 0f);
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(0f, controllerAlpha(activity), 0f);

		View play = activity.findViewById(R.id.btn_control);
		// Playback is running after start, so the first click pauses it. The button's selected
		// state follows playback.
		play.performClick();
		assertFalse(video.isPlaying());
		assertFalse(play.isSelected());
		play.performClick();
		assertTrue(video.isPlaying());
		assertTrue(play.isSelected());

		play.performClick();
		// Refresh is pressed while paused and must leave the video playing again.
		activity.findViewById(R.id.btn_refresh).performClick();
		assertTrue(video.isPlaying());

		View qualityButton = activity.findViewById(R.id.btn_video_quality);
		// The quality button opens the quality list and marks itself selected while the list is
		// open.
		qualityButton.performClick();
		assertTrue(qualityButton.isSelected());
		assertTrue(App.shown(activity, R.id.layout_video_quality));
		assertWholeInWindow(activity, R.id.btn_control, R.id.btn_video_quality, R.id.btn_refresh,
				R.id.tv_low_quality, R.id.tv_medium_quality, R.id.tv_high_quality);
		TextView high = (TextView) activity.findViewById(R.id.tv_high_quality);
		// Choosing high colours that label pink and the others white, stores index 2 under
		// "quality", and reopens the video on the HIGH URL.
		high.performClick();
		assertEquals(Color.parseColor("#fa658e"), high.getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.tv_low_quality)).getCurrentTextColor());
		assertEquals(2, App.prefs().getInt("quality", 0));
		assertEquals(HIGH, shadowOf(video).getVideoPath());

		((TextView) activity.findViewById(R.id.tv_medium_quality)).performClick();
		// Medium is then chosen, and a second App.start checks that the saved index carries over:
		// the new activity opens the MEDIUM URL.
		assertEquals(MEDIUM, shadowOf(video).getVideoPath());
		RainTVActivity next = App.start().get();
		assertEquals(MEDIUM, shadowOf((VideoView) next.findViewById(R.id.videoView)).getVideoPath());
	}

	@Test
	public void radioModePlaysTheAudioStreamInTheServiceAndSurvivesRecreation() throws Exception {
		ActivityController<RainTVActivity> controller = App.start();
		RainTVActivity activity = controller.get();
		VideoView video = (VideoView) activity.findViewById(R.id.videoView);
		// Radio mode stops the video, shows the radio layout and removes the media controller.
		App.pult(activity, R.id.btn_radio);

		assertFalse(video.isPlaying());
		assertTrue(App.shown(activity, R.id.radioModeLayout));
		assertEquals(View.GONE, activity.findViewById(R.id.mediacontroller).getVisibility());
		// A pause and resume while in radio mode must not start the video again.
		controller.pause().resume();
		assertFalse(video.isPlaying());
		// The activity only starts the service. The test takes that intent and runs the service
		// itself.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BackgroundAudioService.class.getName(), started.getComponent().getClassName());
		// Media info with a duration of 1000 and no preparation delay lets the shadow player
		// prepare AUDIO at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// startCommand asks RainTVActivity.activity for its current data source, so the activity
		// must still be in radio mode at this point.
		ServiceController<BackgroundAudioService> service =
				Robolectric.buildService(BackgroundAudioService.class, started).create().startCommand(0, 1);
		// Idling runs the asynchronous prepare, whose listener starts the player, giving the
		// STARTED state.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowMediaPlayer player = shadowOf(service.get().mPlayer);
		assertEquals(DataSource.toDataSource(AUDIO), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// Destroying the service releases the player, which moves it to END.
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());

		// Leaving radio mode resumes the video, hides the radio layout and stops the service.
		App.pult(activity, R.id.btn_radio);
		assertTrue(video.isPlaying());
		assertFalse(App.shown(activity, R.id.radioModeLayout));
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

		// Radio mode is turned on again before recreating, so the check below shows that the mode
		// survives recreation.
		App.pult(activity, R.id.btn_radio);
		controller.recreate();
		activity = controller.get();
		assertTrue(App.shown(activity, R.id.radioModeLayout));
		assertFalse(((VideoView) activity.findViewById(R.id.videoView)).isPlaying());

		// Back in radio mode asks for confirmation. Its negative button must stop the service and
		// finish the activity.
		activity.onBackPressed();
		AlertDialog confirm = (AlertDialog) App.latestDialog();
		assertEquals(activity.getString(R.string.confirmExitInAudioMode), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fullScreenHidesPanelsIsSavedAndBackRestores() throws Exception {
		RainTVActivity activity = App.start().get();
		// Full screen hides the top panel and the control panel, paints the layout black and saves
		// the "fullscreen" flag.
		App.pult(activity, R.id.btn_fullscreen);
		assertEquals(View.GONE, activity.findViewById(R.id.topPanel).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_pult).getVisibility());
		assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.rainTvLayout).getBackground()).getColor());
		assertTrue(App.prefs().getBoolean("fullscreen", false));

		// A new activity reads the saved flag and starts already in full screen.
		RainTVActivity again = App.start().get();
		assertEquals(View.GONE, again.findViewById(R.id.topPanel).getVisibility());

		// Back leaves full screen instead of closing the activity, and it clears the saved flag.
		activity.onBackPressed();
		assertTrue(App.shown(activity, R.id.topPanel));
		assertTrue(App.shown(activity, R.id.layout_pult));
		assertFalse(App.prefs().getBoolean("fullscreen", true));
		assertFalse(activity.isFinishing());
	}
}
