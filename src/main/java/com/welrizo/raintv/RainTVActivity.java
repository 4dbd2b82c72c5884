/*
 * Plays a live video stream in a VideoView and picks one of three quality URLs from a saved
 * preference, dropping to the lowest stream whenever the player reports an error. onCreate builds
 * the player only when a network is active, and starts a background task that loads settings,
 * schedules, counts and the current programme name. It also wires the control panel, restores full
 * screen and sets up handlers that chain a wait dialog into the comments dialog. Audio-only mode
 * pauses the video, runs BackgroundAudioService and is carried across recreation in the saved
 * instance state. Login results come in as intents whose data URI carries tokens, which are passed
 * to Auth; SharedPreferences holds quality, the full-screen flag and the social tokens.
 */
package com.welrizo.raintv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import ru.welrizo.ProBtn.ProBtn;

public class RainTVActivity extends Activity implements SurfaceHolder.Callback {

	public static final boolean AUTO_START_VIDEO = true;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they must stay distinct
	 * because the switch keys on them.
	 */
	public static final int NETWORK_ERROR_DIALOG_ID = 2;
	public static final int COMMENTS_DIALOG_ID = 4;
	public static final int OAUTH_SELECT_DIALOG_ID = 5;
	public static final int SCHEDULE_DIALOG_ID = 3;
	public static final int POST_COMMENT_DIALOG_ID = 6;
	public static final int VIDEO_ERROR_DIALOG_ID = 7;
	public static final int CONFIRM_EXIT_IN_AUDIO_MODE_ID = 8;
	public static final int PROFILE_DIALOG_ID = 9;
	public static final int WEB_VIEW_DIALOG_ID = 10;
	public static final int WAIT_DIALOG_ID = 11;
	public static final int OFFLINE_PROFILE_DIALOG_ID = 12;

	private static final int MSG_LOAD_BANNER = 1;
	private static final int MSG_HIDE_BANNER = 2;
	private static final int MSG_START_VIDEO = 3;

	/**
	 * Static reference to the live instance, set in onCreate and cleared in onDestroy.
	 */
	public static Activity activity;

	/**
	 * Debug switches: DEBUG turns on verbose logging, SHOW_DEBUG_TOAST makes onResume toast the
	 * version info, and SHOW_NET_CONFIG adds the active network to that text.
	 */
	public static boolean DEBUG_NO_NETWORK = false;
	public static boolean USE_MOCK_VIDEO = false;
	public static boolean SHOW_DEBUG_TOAST = false;
	public static boolean SHOW_NET_CONFIG = false;
	public static boolean DEBUG = false;
	/**
	 * Read by the init task only after loadSettings; when true, the banner loader refreshes the
	 * banner view. The click listener also needs the LISTENER flag before it opens the banner URL.
	 */
	public static boolean PREVIEW_BANNER_VISIBLE = false;
	public static boolean PREVIEW_BANNER_LISTENER_ENABLE = true;
	public static int PREVIEW_BANNER_MIN_TIME_SHOW = 6000;

	/**
	 * Points each active stream field at its HTTP playlist variant. onCreate calls it every time,
	 * so the _RTSP fields are never selected unless something reassigns these fields later.
	 */
	public static void setStreams() {
		STREAM_AUDIO = STREAM_AUDIO_M3U8;
		STREAM_LOW = STREAM_LOW_M3U8;
		STREAM_MIDDLE = STREAM_MIDDLE_M3U8;
		STREAM_HIGH = STREAM_HIGH_M3U8;
	}

	static String STREAM_LOW_RTSP = "rtsp://video.example/secure/_definst_/mp4:Channel_340k.stream";
	static String STREAM_MIDDLE_RTSP = "rtsp://video.example/secure/_definst_/mp4:Channel_640k.stream";
	static String STREAM_HIGH_RTSP = "rtsp://video.example/secure/_definst_/mp4:Channel_1m.stream";
	static String STREAM_AUDIO_RTSP = "rtsp://video.example/secure/_definst_/mp4:Channel_audio.stream";

	static String STREAM_LOW_M3U8 = "http://video.example/mobile/Channel_340k.stream/playlist.m3u8";
	static String STREAM_MIDDLE_M3U8 = "http://video.example/mobile/Channel_640k.stream/playlist.m3u8";
	static String STREAM_HIGH_M3U8 = "http://video.example/mobile/Channel_1m.stream/playlist.m3u8";
	static String STREAM_AUDIO_M3U8 = "http://video.example/mobile/Channel_audio.stream/playlist.m3u8";

	/**
	 * Active stream URLs read by getCurrentVideoPath, getCurrentQualityVideo, getCurrentDataSource
	 * and restartPlayer.
	 */
	static String STREAM_LOW = STREAM_LOW_M3U8;
	static String STREAM_MIDDLE = STREAM_MIDDLE_M3U8;
	static String STREAM_HIGH = STREAM_HIGH_M3U8;
	static String STREAM_AUDIO = STREAM_AUDIO_M3U8;

	public static String TAG = "RainTV";

	private static final int WEB_VIEW_REQUEST_CODE = 1;

	/**
	 * Compared with the "sn_type" intent extra in onNewIntent; BOTH_AUTH has no case there.
	 */
	private static final int VK_AUTH = 1;
	private static final int FACEBOOK_AUTH = 0;
	private static final int BOTH_AUTH = 3;

	private MC mMediaController;

	@Override
	public void onCreate(Bundle icicle) {
		if (DEBUG) Log.i(TAG, "onCreate:" + this + "/" + onlyAudioMode);
		super.onCreate(icicle);
		// prefs must be set before Auth is created and before the init task runs, because both
		// read tokens from it.
		prefs = getPreferences(MODE_PRIVATE);
		mAuth = new Auth();
		mAuth.setActivity(this);
		setContentView(R.layout.raintv);
		activity = this;
		setStreams();

		mVideoBannerView = (ImageView) findViewById(R.id.video_banner);
		mVideoLoadingProgressBar = (ProgressBar) findViewById(R.id.video_loading_progressbar);


		mDialogFactory = new DialogFactory(this);

		// The banner and spinner are shown before the network check, so they stay visible behind
		// the offline error dialog.
		showLoadingIndicator();
		showPreviewBanner();

		boolean online = isOnline();
		if (DEBUG) Log.i(TAG, "online:" + online);
		// Offline start leaves the wake lock, handlers and switcher null and
		// mSuccessfulInitialized false; onResume's restartPlayer call then builds the player
		// through its null-view branch.
		if (!online) {
			showDialog(NETWORK_ERROR_DIALOG_ID);
		} else {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A full wake lock keeps the screen on during playback; onResume acquires it and
			// onPause releases it.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "TVActivity");

			WebUtil.initHttpClient();
			mVideoBannerView = (ImageView) findViewById(R.id.video_banner);
			mVideoBannerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PREVIEW_BANNER_LISTENER_ENABLE) {
						String url = WebUtil.PREVIEW_BANNER_URL;
						if (url != null && url.length() != 0) {
							openBrowser(url);
						}
					}
				}
			});
			// Errors inside doInBackground are caught there, so this catch covers only a failure
			// to launch the task; it then skips all player setup.
			try {
				(new AsyncInitializationTask()).execute();
			} catch (Exception e) {
				Log.e(TAG, "NETWORK ERROR", e);
				showDialog(NETWORK_ERROR_DIALOG_ID);
				return;
			}
			videoView = (VideoView) findViewById(R.id.videoView);

			// Any playback error reloads the lowest-quality stream. Returning true tells VideoView
			// the error is handled, so it shows no default error dialog.
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
					restartPlayer(true);
					return true;
				}
			});
			// The banner and spinner cover the surface until the stream is prepared.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					hideLoadingIndicator();
					hidePreviewBanner();
				}
			});

			mHolder = videoView.getHolder();
			mHolder.addCallback(this);
			// Push-buffer surfaces are required for video on old Android releases and are ignored
			// on newer ones.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			mMediaController = (MC) findViewById(R.id.mediacontroller);
			mMediaController.registerOnTouchListener(videoView);


			// Gates the wake-lock handling and the banner and spinner reset in onResume.
			mSuccessfulInitialized = true;

			videoView.setKeepScreenOn(true);

			// The first stream follows the saved quality: 0 low, 1 middle, 2 high.
			videoView.setVideoPath(getCurrentVideoPath());
			videoView.start();
			videoView.requestFocus();

			final Button btnPult = (Button) findViewById(R.id.btn_pult);
			// btnPultOnClick toggles from this value, so it must match the panel's starting
			// visibility.
			mPultControlsShown = false;
			btnPult.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					btnPultOnClick();
				}
			});
			mBtnRadio = findViewById(R.id.btn_radio);
			mBtnRadio.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The icon shows the mode about to be entered, so it is set from the flag
					// before switchRadioMode flips it.
					if (!onlyAudioMode) {
						((ImageButton) mBtnRadio).setImageBitmap(
								BitmapFactory.decodeResource(
										getResources(),
										R.drawable.radio_pressed
										));
					} else {
						((ImageButton) mBtnRadio).setImageResource(R.drawable.btn_radio);
					}
					switchRadioMode();
				}
			});

			fullScreenSwitcher = new FullScreenSwitcher(this);

			// Restores full screen from the "fullscreen" preference (default false). The
			// fullScreen field is kept in step so that back leaves full screen first.
			if (prefs.getBoolean("fullscreen", false)) {
				fullScreenSwitcher.setFullScreen();
				fullScreen = true;
			}

			// Shows a commentsDialog that commentsHandler must already have assigned, then reloads
			// its scroller.
			commentsViewHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Calling run() directly runs the body on this handler's own thread, the main
					// thread that created it, so the dialog calls happen on the UI thread.
					Thread thread = new Thread() {
						@Override
						public void run() {
							commentsDialog.show();
							mDialogFactory.reloadCommentsDialogScroller();
						}
					};
					thread.run();
				}
			};
			// Creates the comments dialog, then prepares its content, in that order, because
			// preparation works on the dialog just assigned.
			commentsHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							commentsDialog = mDialogFactory.createCommentsDialog();
						}
					};
					thread.run();

					Thread downloadCommentsThread = new Thread() {
						@Override
						public void run() {
							mDialogFactory.prepareCommentsDialog();
						}
					};
					downloadCommentsThread.run();
				}
			};
			// Entry of the comments chain: commentsOnClick sends here, a wait dialog is shown, and
			// 500 ms later commentsHandler builds and prepares the comments dialog.
			waitHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							waitDialog = mDialogFactory.createWaitDialog();
							waitDialog.show();
						}
					};
					thread.run();
					commentsHandler.sendEmptyMessageDelayed(0, 500);
				}
			};
			ProBtn.disableOldAndroids(true);
			ProBtn.open(this);
			// The ProBtn lifecycle calls in onCreate, onResume, onPause and onDestroy are all made
			// only below Honeycomb.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ProBtn.onActivityCreated();
			}
		}
	}

	/**
	 * Maps the saved quality to a stream; any value other than 0, 1 or 2 falls back to low (a
	 * stored 5 gives STREAM_LOW). getCurrentQualityVideo uses the same mapping.
	 */
	private String getCurrentVideoPath() {
		String streamPath;
		switch (getQuality()) {
			case 0:
				streamPath = STREAM_LOW;
				break;
			case 1:
				streamPath = STREAM_MIDDLE;
				break;
			case 2:
				streamPath = STREAM_HIGH;
				break;
			default:
				streamPath = STREAM_LOW;
				break;
		}
		return streamPath;
	}


	/**
	 * commit() writes synchronously; the next getQuality call sees the new value.
	 */
	public void saveQuality(int quality) {
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		preferencesEditor.putInt("quality", quality);
		preferencesEditor.commit();
	}

	public void saveFullscreen(boolean fullscreen) {
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		preferencesEditor.putBoolean("fullscreen", fullscreen);
		preferencesEditor.commit();
	}


	public int getQuality() {
		return prefs.getInt("quality", 0);
	}


	/**
	 * True when an active network is connected or connecting. A null active network, as with no
	 * connection at all, gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}


	/**
	 * The surface callbacks only log; VideoView handles its own surface.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "SURFACES CREATED:" + holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		if (DEBUG) Log.i(TAG, "SURFACES CHANGED:" + holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		if (DEBUG) Log.i(TAG, "SURFACES DESTROYED");
	}

	/**
	 * Activity-private preferences, keyed by "quality", "fullscreen", "vk_id", "vk_token",
	 * "fb_token", "fb_id", "fb_first" and "fb_last".
	 */
	static SharedPreferences prefs;


	private SurfaceHolder mHolder;

	private Handler commentsHandler;
	private Handler waitHandler;
	private FullScreenSwitcher fullScreenSwitcher;

	private View mBtnRadio;

	private VideoView videoView;
	/**
	 * Used as the target page when the web view dialog is created.
	 */
	private String urlToGo = "http://google.com";

	private boolean mSuccessfulInitialized = false;
	private PowerManager.WakeLock wakeLock;

	private boolean fullScreen = false;
	/**
	 * Set only by addCommentButtonPressed. No path resets it to false, so one successful server
	 * login lets later posts skip straight to the post dialog.
	 */
	private boolean authenticated = false;

	private Auth mAuth = null;
	private BannerLoader mBannerLoader = new BannerLoader(this);
	private ImageView mVideoBannerView;
	private ProgressBar mVideoLoadingProgressBar;

	private DialogFactory mDialogFactory;

	private boolean mPultControlsShown;

	private boolean onlyAudioMode = false;
	/**
	 * Tracks only calls to pause() and start(), not the VideoView's own playing state.
	 */
	private boolean isPlayingNow = true;
	static Dialog commentsDialog;
	static Handler commentsViewHandler;
	static Dialog waitDialog;

	/**
	 * Fields default to empty strings, so a load that fails early still yields usable values.
	 */
	private static class InitializeInfo {
		String currentProgrammName = "";
		String likeCountValue = "";
		String twitterCountValue = "";
	}

	class AsyncInitializationTask extends AsyncTask<Void, Void, InitializeInfo> {

		@Override
		protected InitializeInfo doInBackground(Void... params) {
			InitializeInfo ii = new InitializeInfo();
			try {
				Log.d(TAG, "Async INIT");
				final WebUtil loader = WebUtil.getInstance();
				// Empty strings stand for a missing saved token.
				mAuth.isVkAvailable(prefs.getString("vk_id", ""), prefs.getString("vk_token", ""));
				mAuth.isFacebookAvailable(prefs.getString("fb_token", ""));

				loader.loadSettings();
				Log.d("RainTV", "PREVIEW_BANNER_VISIBLE:" + PREVIEW_BANNER_VISIBLE);
				if (PREVIEW_BANNER_VISIBLE) {
					mBannerLoader.update(mVideoBannerView);
				}
				ii.currentProgrammName = loader.loadCurrentProgrammName();
				loader.loadTVSchedules();
				final String[] arr = loader.loadTwitterAndFacebookCounts();
				ii.likeCountValue = arr[0];
				ii.twitterCountValue = arr[1];

			} catch (Exception e) {
				Log.e(TAG, "OAuth error", e);
			}
			return ii;
		}

		@Override
		protected void onPostExecute(InitializeInfo ii) {
			super.onPostExecute(ii);

			if (ii != null && ii.currentProgrammName != null) {
				TextView tvInfoLine = (TextView) findViewById(R.id.tv_info_line);
				tvInfoLine.setText(ii.currentProgrammName);
			}

			Log.d(TAG, "AsyncInitializationTask. onPostExecute()");
		}
	}

	/**
	 * Posting through runOnUiThread lets player callbacks and other threads call this safely. GONE
	 * also removes the banner from layout.
	 */
	private void hidePreviewBanner() {
		if (DEBUG) Log.d(TAG, "hidePreviewBanner()");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mVideoBannerView != null) {
					mVideoBannerView.setVisibility(View.GONE);
				} else {
					Log.e(TAG, "mVideoBannerView is null");
				}

			}
		});
	}


	private void showPreviewBanner() {
		if (DEBUG) Log.d(TAG, "showPreviewBanner()");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mVideoBannerView != null) {
					mVideoBannerView.setVisibility(View.VISIBLE);
				} else {
					Log.e(TAG, "mVideoBannerView is null");
				}
			}
		});
	}


	/**
	 * A toggle: the panel actions call it first, which closes the open panel before they act.
	 */
	private void btnPultOnClick() {
		LinearLayout layoutControls = (LinearLayout) findViewById(R.id.layout_pult_controls);
		if (mPultControlsShown) {
			mPultControlsShown = false;
			layoutControls.setVisibility(View.GONE);
		} else {
			mPultControlsShown = true;
			layoutControls.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The Menu key opens or closes the panel only outside full screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!fullScreen) {
				btnPultOnClick();
			}
		}
		return super.onKeyUp(keyCode, event);
	}


	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ProBtn.onActivityResumed(this);
		}
		Log.i(TAG, "onResume");
		// Acquired here on every resume and released in onPause. A reference-counted lock needs
		// that pairing, or extra holds leave the screen on.
		if (mSuccessfulInitialized) {
			if (wakeLock != null) {
				Log.i("RainTV", "WAKE LOCK ACQUIRE");
				wakeLock.acquire();
			}
			showPreviewBanner();
			showLoadingIndicator();
		}

		if (SHOW_DEBUG_TOAST) {
			String message = getVersionDebugInfo();

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		Log.d(TAG, "onResume: onlyAudioMode = " + onlyAudioMode);
		final View btnRadio = findViewById(R.id.btn_radio);
		if (btnRadio != null) {
			btnRadio.setSelected(onlyAudioMode);
			btnRadio.setPressed(onlyAudioMode);
		}
		// Audio mode keeps the video paused under the radio layout; otherwise the stream is
		// reloaded through restartPlayer without lowering quality.
		if (onlyAudioMode) {
			showViewForAudioOnlyMode();
			if (videoView != null) {
				pause();
			}
		} else {
			restartPlayer(false);
		}
	}

	/**
	 * Builds text such as "v<versionName>,\n Android:<release>", plus ",\n net:<type>/<state>"
	 * when SHOW_NET_CONFIG is set and a network is active.
	 */
	public String getVersionDebugInfo() {
		final String packageName = getPackageName();
		PackageManager pm = getPackageManager();
		String message = "";
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			message = "v" + pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		message += ",\n Android:" + Build.VERSION.RELEASE;
		try {
			if (SHOW_NET_CONFIG) {

				ConnectivityManager cm =
						(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					android.net.NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
					if (activeNetworkInfo != null) {
						message += ",\n net:" + activeNetworkInfo.getTypeName() + "/" + activeNetworkInfo.getState();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return message;
	}

	@Override
	public void onPause() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ProBtn.onActivityPaused();
		}
		super.onPause();
		Log.i("RainTV", "onPause");
		// the wake lock is only created when the device was online at start
		if (mSuccessfulInitialized && wakeLock != null && wakeLock.isHeld()) {
			// Releasing a reference-counted wake lock that is not held throws, which is why isHeld
			// is checked first.
			wakeLock.release();
		}
	}

	/**
	 * Opens analytics sessions that onStop closes; the two calls must stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		EasyTracker.getInstance().activityStart(this);
		Log.i("RainTV", "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance().activityStop(this);
		Log.i("RainTV", "onStop");
	}

	public void programOnClick(View target) {
		btnPultOnClick();
		showDialog(SCHEDULE_DIALOG_ID);
	}


	/**
	 * Starts the waitHandler chain; commentsHandler is null when the activity started offline.
	 */
	public void commentsOnClick(View v) {
		btnPultOnClick();
		waitHandler.sendEmptyMessage(1);
	}

	public void profileOnClick(View v) {
		btnPultOnClick();
		// removeDialog drops the cached instance, so showDialog rebuilds it through onCreateDialog
		// with the current user's data.
		if (isVkAuthorized() || isFacebookConnected()) {
			removeDialog(PROFILE_DIALOG_ID);
			mDialogFactory.createProfileDialog();
			showDialog(PROFILE_DIALOG_ID);
		} else {
			showDialog(OFFLINE_PROFILE_DIALOG_ID);
		}
	}

	/**
	 * The switcher is null when the start was offline, so it is created here on demand. The flag
	 * is not written to preferences here.
	 */
	public void btnFullScreenOnClick(View v) {
		btnPultOnClick();
		if (fullScreenSwitcher != null) {
			fullScreenSwitcher.setFullScreen();
		} else {
			fullScreenSwitcher = new FullScreenSwitcher(this);
			fullScreenSwitcher.setFullScreen();
		}
		fullScreen = true;
	}

	@Override
	public void onBackPressed() {
		Log.i("RainTV", "onBackPressed");
		// Back first leaves full screen, then asks to confirm in audio mode, and only otherwise
		// finishes.
		if (fullScreen) {
			fullScreen = false;
			fullScreenSwitcher.setNormalScreen();
		} else if (onlyAudioMode) {
			showDialog(CONFIRM_EXIT_IN_AUDIO_MODE_ID);

		} else {
			super.onBackPressed();
		}
	}


	public void openBrowser(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);

		i.setData(Uri.parse(url));

		this.startActivity(i);
	}


	/**
	 * showDialog calls this once per id and caches the result until removeDialog; an unknown id
	 * returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case NETWORK_ERROR_DIALOG_ID:
				dialog = mDialogFactory.createNetworkErrorDialog();
				break;

			case COMMENTS_DIALOG_ID:
				dialog = mDialogFactory.createCommentsDialog();
				break;

			case OAUTH_SELECT_DIALOG_ID:
				dialog = mAuth.createSelectAuthDialog();
				break;

			case SCHEDULE_DIALOG_ID:
				dialog = mDialogFactory.createSchuduleDialog();
				break;

			case POST_COMMENT_DIALOG_ID:
				dialog = mDialogFactory.createPostCommentDialog();
				break;

			case VIDEO_ERROR_DIALOG_ID:
				dialog = mDialogFactory.createVideoErrorDialog();
				break;

			case CONFIRM_EXIT_IN_AUDIO_MODE_ID:
				dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.confirmExitInAudioMode))
						.setPositiveButton("Да", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Yes moves the task to the back so the audio service keeps
								// playing; No leaves audio mode, stops the service and finishes.
								moveTaskToBack(true);
							}
						})
						.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								onlyAudioMode = false;
								stopService(new Intent(RainTVActivity.this, BackgroundAudioService.class));
								finish();
							}
						})
						.create();
				break;

			case PROFILE_DIALOG_ID:
				dialog = mDialogFactory.createProfileDialog();
				break;
			case WEB_VIEW_DIALOG_ID:
				dialog = mDialogFactory.createWebDialog(urlToGo);
				break;
			case WAIT_DIALOG_ID:
				dialog = mDialogFactory.createWaitDialog();
				break;
			case OFFLINE_PROFILE_DIALOG_ID:
				dialog = mDialogFactory.createOfflineProfileDialog();
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}


	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent: " + intent);
		final Uri uri = intent.getData();
		if (uri != null) {
			int codeType = intent.getIntExtra("sn_type", -1);
			switch (codeType) {
				case FACEBOOK_AUTH: {
					final String code = uri.getQueryParameter("code");
					Log.d(TAG, "fb code received");
					mAuth.facebookAuthViaToken(code);
					break;
				}
				case VK_AUTH: {
					final String access_token = uri.getQueryParameter("access_token");
					mAuth.setVkID(uri.getQueryParameter("user_id"));
					mAuth.vkAuthViaToken(access_token);
					break;
				}

				default: {
					Log.d(TAG, "Auth error");
					break;
				}
			}
		}
	}

	public void showPostCommentDialog() {
		showDialog(POST_COMMENT_DIALOG_ID);
	}

	/**
	 * Dismisses the input dialog, then sends the text as a URL-encoded GET parameter ("a b"
	 * becomes "a+b"). A JSON "status" of 200 shows success and reopens comments; any other status
	 * formats an error with the text, the code and the "comment" field, and any exception shows
	 * the short error.
	 */
	public void postComment(String text) {
		dismissDialog(POST_COMMENT_DIALOG_ID);
		String urlRequest = "http://channel.example/api/addcomment/";

		String postCommentParams[][] = new String[1][];
		postCommentParams[0] = new String[]{"post_text", text};

		try {
			String json = WebUtil.get(urlRequest + "?post_text=" + URLEncoder.encode(text, "UTF-8"), "UTF-8");
			Log.d(TAG, "POST result:" + json);
			JSONObject jsonObject = new JSONObject(json);
			int code = jsonObject.getInt("status");
			if (code == 200) {
				Toast.makeText(this, R.string.successPostComment, Toast.LENGTH_LONG).show();
				showDialog(COMMENTS_DIALOG_ID);
			} else {
				String comment = jsonObject.getString("comment");
				String s = getString(R.string.errorPostComment);
				s = String.format(s, text, code, comment);
				Toast.makeText(this, s, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.e(TAG, "POST COMMENT EXCEPTION", e);
			Toast.makeText(this, R.string.errorShortPostComment, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Facebook is tried before VK. The server user id must be non-empty and all digits, so "12345"
	 * passes and "" or "error" fails; the isEmpty check is needed because isDigitsOnly returns
	 * true for "".
	 */
	public void addCommentButtonPressed() {
		try {
			if (mAuth.isFacebookAuthorized()) { // get from facebook
				final Auth.User user = mAuth.authTVRain(
						mAuth.getFacebookUserID() + ".facebook.com",
						prefs.getString("fb_first", "Name"),
						prefs.getString("fb_last", "Surname"));
				authenticated = !TextUtils.isEmpty(user.userId) && TextUtils.isDigitsOnly(user.userId);
			} else if (mAuth.isVkAuthorized()) { // get from vk
				final Auth.User user = mAuth.authTVRain(mAuth.getVkID() + ".vk.com");
				authenticated = !TextUtils.isEmpty(user.userId) && TextUtils.isDigitsOnly(user.userId);
			}
		} catch (Exception e) {
			Log.d(TAG, "COMMENT POSTING ERROR");
		}
		if (authenticated) {
			showDialog(POST_COMMENT_DIALOG_ID);
		} else {
			Toast.makeText(this, "Ошибка авторизации на сервере телеканала.", Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Sets visibility directly, so it must run on the UI thread. hideLoadingIndicator posts
	 * instead, and INVISIBLE keeps the spinner's layout space.
	 */
	private void showLoadingIndicator() {
		Log.d(TAG, "showLoadingIndicator()");
		if (mVideoLoadingProgressBar != null) {
			mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
		}
	}


	private void hideLoadingIndicator() {
		Log.d(TAG, "hideLoadingIndicator()");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mVideoLoadingProgressBar != null) {
					mVideoLoadingProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	public boolean isOnlyAudioMode() {
		return this.onlyAudioMode;
	}

	/**
	 * Leaving audio mode resumes the video before clearing the flag and stopping the service.
	 * Entering sets the flag, shows the radio layout, starts the service and then pauses the
	 * video.
	 */
	private void switchRadioMode() {
		Log.i(TAG, "switchRadioMode:" + onlyAudioMode);
		btnPultOnClick();
		if (onlyAudioMode) {
			start();
			onlyAudioMode = false;
			hideViewForAudioOnlyMode();
			stopService(new Intent(this, BackgroundAudioService.class));
		} else {
			onlyAudioMode = true;
			showViewForAudioOnlyMode();
			startService(new Intent(this, BackgroundAudioService.class));
			pause();
		}
	}

	private void showViewForAudioOnlyMode() {
		Log.d(TAG, "showViewForAudioOnlyMode()");
		final View radioModeLayout = findViewById(R.id.radioModeLayout);
		radioModeLayout.setVisibility(View.VISIBLE);
		hidePreviewBanner();
		if (mMediaController != null) {
			mMediaController.setVisibleVideoQualityButton(false);
		}
	}

	private void hideViewForAudioOnlyMode() {
		findViewById(R.id.radioModeLayout).setVisibility(View.GONE);
		mMediaController.setVisibleVideoQualityButton(true);

	}

	/**
	 * Audio mode always uses STREAM_AUDIO. Otherwise the controller's refresh URL overrides the
	 * quality-based choice whenever the controller exists.
	 */
	public String getCurrentDataSource() {
		String uriString;
		if (onlyAudioMode) {
			uriString = STREAM_AUDIO;
		} else {
			uriString = getCurrentQualityVideo();
			if (mMediaController != null) {
				uriString = mMediaController.getRefreshUrl();
			}
		}
		return uriString;
	}

	public String getCurrentQualityVideo() {
		final int quality = getQuality();
		String stream;
		switch (quality) {
			case 0:
				stream = STREAM_LOW;
				break;
			case 1:
				stream = STREAM_MIDDLE;
				break;
			case 2:
				stream = STREAM_HIGH;
				break;
			default:
				stream = STREAM_LOW;
				break;
		}
		return stream;
	}

	/**
	 * With a view, only the path is reloaded: the controller's refresh URL, or STREAM_LOW when
	 * reducing. Without one, it repeats onCreate's player setup and toasts when it reduces
	 * quality. Any exception becomes a restart-advice toast.
	 */
	public void restartPlayer(boolean reduceQuality) {
		try {
			if (videoView != null) {
				String path = mMediaController.getRefreshUrl();
				if (reduceQuality) {
					path = STREAM_LOW;
				}
				videoView.setVideoPath(path);
				// Start is called only when the view is not already playing.
				if (!videoView.isPlaying()) {
					videoView.start();
					videoView.requestFocus();
				}
			} else {
				videoView = (VideoView) findViewById(R.id.videoView);

				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
						restartPlayer(true);
						return false;
					}
				});
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						hideLoadingIndicator();
						hidePreviewBanner();
					}
				});

				mHolder = videoView.getHolder();
				mHolder.addCallback(this);
				mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				mMediaController = (MC) findViewById(R.id.mediacontroller);
				mMediaController.registerOnTouchListener(videoView);

				mSuccessfulInitialized = true;

				videoView.setKeepScreenOn(true);
				String ds = getCurrentVideoPath();
				if (reduceQuality) {
					ds = STREAM_LOW;
					Toast.makeText(this, "Недостаточная скорость интернет-подключения. " +
							"Качество видео автоматически изменено.", Toast.LENGTH_LONG).show();
				}
				videoView.setVideoPath(ds);
				videoView.start();
				videoView.requestFocus();
			}
		} catch (Exception e) {
			Toast.makeText(this, "Что-то пошло не так, попробуйте перезапустить приложение", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

	}

	public boolean isPlaying() {
		return isPlayingNow;
	}


	public void	pause() {
		videoView.pause();
		isPlayingNow = false;
	}

	public void start() {
		videoView.start();
		isPlayingNow = true;
	}

	/**
	 * Runs after onStart and before onResume, so onResume already sees the restored flag and keeps
	 * the video paused.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		onlyAudioMode = savedInstanceState.getBoolean("onlyAudioMode");
		Log.i(TAG, "onRestoreInstanceState:" + onlyAudioMode);

		final View btnRadio = findViewById(R.id.btn_radio);
		if (btnRadio != null) {
			btnRadio.setSelected(onlyAudioMode);
		}
		if (onlyAudioMode) {
			showViewForAudioOnlyMode();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the audio-mode flag is saved; playback and full screen are rebuilt from fields and
		// preferences.
		outState.putBoolean("onlyAudioMode", onlyAudioMode);
		Log.i(TAG, "onSaveInstanceState:" + onlyAudioMode);
	}

	/**
	 * VK is checked before Facebook here, the reverse of addCommentButtonPressed. Returns null
	 * when neither is authorized or Auth is missing.
	 */
	public String getUserName() {
		if (mAuth != null) {
			if (mAuth.isVkAuthorized()) {
				return mAuth.getVkUserName();
			} else if (mAuth.isFacebookAuthorized()) {
				return mAuth.getFacebookUserName();
			}
		}
		return null;
	}

	public String getUserCity() {
		if (mAuth != null) {
			if (mAuth.isVkAuthorized()) {
				return mAuth.getVkUserTown();
			} else if (mAuth.isFacebookAuthorized()) {
				return mAuth.getFacebookUserTown();
			}
		}
		return null;
	}

	public boolean isFacebookConnected() {
		return mAuth != null ? mAuth.isFacebookAuthorized() : false;
	}

	public boolean isVkAuthorized() {
		return mAuth != null ? mAuth.isVkAuthorized() : false;
	}

	public void facebookLogin(View v) {
		mAuth.facebookLogin();
	}

	public void vkLogin(View v) {
		mAuth.vkLogin();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the web view request is handled, by routing its data to
		// onNewIntent. Other request codes with OK return without calling super, while non-OK
		// results go to super.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case WEB_VIEW_REQUEST_CODE:
					onNewIntent(data);
					showLoadingIndicator();
					break;
				default:
					return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs only once the offline profile dialog exists. It shows the profile and dismisses the
	 * offline dialog 800 ms later on the timer thread, then cancels the timer to end that thread.
	 */
	public void authPostExecute() {
		if (mDialogFactory.offlineProfileDialog != null) {
			showDialog(PROFILE_DIALOG_ID);
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						mDialogFactory.offlineProfileDialog.dismiss();
					} catch (Exception e) {
						Log.d(TAG, e.getMessage());
					}
					timer.cancel();
				}
			}, 800);
		}
	}

	public void disconnectFacebook() {
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		// Blank tokens match the empty defaults that the init task reads, so the next start sees
		// no saved login.
		preferencesEditor.putString("fb_token", "");
		preferencesEditor.putString("fb_id", "");
		preferencesEditor.commit();
		mAuth.facebookLogout();
	}

	public void disconnectVk() {
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		preferencesEditor.putString("vk_token", "");
		preferencesEditor.putString("vk_id", "");
		preferencesEditor.commit();
		mAuth.vkLogout();
	}

	/**
	 * Signs out of each connected network, shows the offline profile, and removes the cached
	 * profile dialog after 800 ms so profileOnClick rebuilds it.
	 */
	public void logout() {
		if (mAuth.isFacebookAuthorized()) {
			disconnectFacebook();
		}
		if (mAuth.isVkAuthorized()) {
			disconnectVk();
		}

		showDialog(OFFLINE_PROFILE_DIALOG_ID);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					removeDialog(PROFILE_DIALOG_ID);
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
				timer.cancel();
			}
		}, 800);
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so the static field stops referring to a destroyed
		// activity.
		activity = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ProBtn.onActivityDestroyed(this);
		}
		super.onDestroy();
	}

	public void loginThrough(String socialNetworkName) {
		trackSocial(socialNetworkName);
	}

	/**
	 * Ignores null or empty names; otherwise logs a "Login from" event with the network under
	 * "sn".
	 */
	public static void trackSocial(String socialNetworkName) {
		if (socialNetworkName != null && socialNetworkName.length() != 0) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("sn", socialNetworkName);
			FlurryAgent.logEvent("Login from", map);
		}
	}
}
