/*
 * Plays one or more progressive media URIs from the launching intent in an ExoPlayer, and records
 * how much of a lesson the viewer watched. The player is built in initializePlayer and released in
 * releasePlayer, from onStart/onStop or onResume/onPause depending on SDK level. Window index,
 * position, autoplay and track selection parameters are kept in fields and in the saved-instance
 * bundle between players. Watch time is tracked as segments: playing opens one at
 * segmentStartMillis, and a pause, a seek, pausing the activity or a two-minute timer closes it
 * through reportProgress, which stores a ViewingSession row and the lesson's resume point, then
 * starts SyncIntentService. A watermark showing the user's roll number slides across the video at
 * intervals.
 */
package com.evsario.insight.exoplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import app.db.DatabaseManager;
import app.model.TimeSpan;
import app.model.ViewingSession;
import app.storage.UserPreferences;
import app.ui.activity.BaseActivity;
import app.ui.dialog.ConfirmCallback;
import app.ui.dialog.TrackSelectionConfirmListener;
import app.ui.dialog.TrackSelectionDialog;
import app.util.AppUtils;

import com.google.android.exoplayer2.ui.PlayerView;
import com.evsario.insight.AppController;
import com.evsario.insight.R;
import com.evsario.insight.services.SyncIntentService;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * An activity that plays media with ExoPlayer.
 */
public class PlayerActivity extends BaseActivity implements View.OnClickListener,
		PlayerControlView.VisibilityListener {
	/**
	 * Process-wide cookie store that onCreate installs as the default CookieHandler, so HTTP media
	 * requests share cookies across activity instances.
	 */
	public static final CookieManager cookieManager;

	static {
		cookieManager = new CookieManager();
		// Cookies are accepted only when they come from the host that served the response.
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	/**
	 * Built in onCreate: reads the media cache first and falls back to the network, and is shared
	 * by every media source built in buildMediaSource.
	 */
	public DataSource.Factory dataSourceFactory;
    public ExoPlayer player;
    public MediaSource mediaSource;
    public DefaultTrackSelector trackSelector;
    /**
     * Track choices that outlive a player: copied out of trackSelector before release or save, and
     * applied to the next selector in initializePlayer.
     */
    public DefaultTrackSelector.Parameters trackSelectorParameters;
    /**
     * Last Tracks object seen by onTracksChanged, compared by reference so the unsupported-track
     * warnings show once per new set; initializePlayer resets it to null.
     */
    public Tracks lastTrackGroups;

	public ImageView fullscreenIcon;
	public WindowManager windowManager;
	public RadioGroup speedRadioGroup;
	public RelativeLayout rollNumberLayout;
	public RelativeLayout controlsRoot;
	public PlayerView playerView;
	public ImageView lockButton;
	public View controlViewParent;
	public ImageView selectTracksButton;
    /**
     * Flipped by the lock button; while false the controls stay hidden whatever the controller
     * reports.
     */
    public boolean controlsUnlocked = true;
	/**
	 * Read from the intent extra showAudioVideoControls each time a player is built; defaults to
	 * true.
	 */
	public boolean showControls = true;
	public String contentViewId = "";
	public String lessonId = "";
	/**
	 * Running total of watched milliseconds across the closed segments of this activity.
	 */
	public long segmentTotalMillis = 0;
	/**
	 * Position recorded at the last report or seek, and saved as the lesson's resume point.
	 */
	public long currentMillis = 0;

	/**
	 * Start position of the open watch segment, or -1 when no segment is open; reportProgress only
	 * records anything while it is not -1.
	 */
	public long segmentStartMillis = -1;
    public boolean autoPlay;
    public boolean trackDialogOpen;
	public Handler rollNumberHandler;
	public TextView rollNumberText;
	public ConfirmCallback confirmCallback;

    /**
     * Media item to start from; -1 means no start position, so the player begins at the default
     * position of the first item.
     */
    public int windowIndex;
    public long playbackPosition;
	/**
	 * Posted on rollNumberHandler by RollNumberAnimationListener after each animation ends;
	 * onDestroy removes it.
	 */
	public Runnable runnable = new Runnable() {
		@Override
		public void run() {
			showRollNumberAnimation();
		}
	};

	public Handler progressHandler;
	/**
	 * Runs every two minutes while the activity is started: onStart posts it, it re-posts itself,
	 * and onStop removes it.
	 */
	public Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(!isFinishing()) {
				// Closes the open segment first, which sets segmentStartMillis to -1 and updates
				// currentMillis.
				reportProgress();
				// Reopens a segment at the position just reported, so the next report counts only
				// time after this one.
				segmentStartMillis = currentMillis;
				startSyncService();
				progressHandler.postDelayed(progressRunnable, 2 * 60 * 1000);
			}
		}
	};

    public static boolean checkPlayerError(ExoPlaybackException e) {
        int type = e.type;
        if (type == ExoPlaybackException.TYPE_SOURCE) {
            Assertions.checkState(type == ExoPlaybackException.TYPE_SOURCE);
            Throwable sourceCause = e.getCause();
            Assertions.checkNotNull(sourceCause);
            for (Throwable cause = (IOException) sourceCause; cause != null; cause = cause.getCause()) {
            }
        }
        return false;
    }

    // Internal methods

	public static void updateControlsVisibility(PlayerActivity playerActivity) {
		if (playerActivity.showControls && playerActivity.controlsUnlocked) {
			playerActivity.controlsRoot.setVisibility(View.VISIBLE);
		} else {
			playerActivity.controlsRoot.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Delegates for the inner listener classes.
	 */
	public static void refreshTrackButtonFor(PlayerActivity playerActivity) {
		playerActivity.updateTrackButtonState();
	}

	public static void reportProgressFor(PlayerActivity playerActivity) {
		playerActivity.reportProgress();
	}
	public final void updateTrackButtonState() {
		// Enabled only while a player exists and the selector has tracks the dialog can offer.
		selectTracksButton.setEnabled(player != null && TrackSelectionDialog.hasSupportedTracks(trackSelector));
	}
	public final void releasePlayer() {
		if (player != null) {
			if (trackSelector != null) {
				// Parameters are copied out before release so the next player restores the same
				// track choices.
				trackSelectorParameters = trackSelector.getParameters();
			}
			// Must run before release, since position and item index are read from the live
			// player.
			savePlaybackState();
			// Release the player and everything it holds
			player.release();
			player = null;
			mediaSource = null;
			// Nulling player also makes a later initializePlayer build a fresh one.
			this.trackSelector = null;
		}
	}

	public final void startSyncService() {

		// Started after progress reports so stored viewing data can be sent; the service's work is
		// its own.
		startService(new Intent(this, SyncIntentService.class));
	}

	public final void savePlaybackState() {
		if (player != null) {
			autoPlay = player.getPlayWhenReady();
			windowIndex = this.player.getCurrentMediaItemIndex();
			// Content position clamped so a negative value is stored as 0.
			playbackPosition = Math.max(0, this.player.getContentPosition());
		}
	}

	public final void resetPlaybackState() {
    	// Restart from the default position with autoplay; initializePlayer sees windowIndex -1
    	// and resets the position.
    	autoPlay = true;
    	windowIndex = -1;
    	playbackPosition = C.TIME_UNSET;

	}
	/**
	 * Closes the open segment and records it. Example: segment opened at 30000 and position now
	 * 95000, so watchTimeMs is 65000 and segmentTotalMillis grows by 65000.
	 */
	public final synchronized void reportProgress() {
		// Without a player no position can be read, so nothing is recorded.
		if (player == null) return;
		if (segmentStartMillis != -1) {
			// The same position difference is both added to the total and stored as this segment's
			// watch time.
			segmentTotalMillis += player.getCurrentPosition() - segmentStartMillis;
			currentMillis = player.getCurrentPosition();
			ViewingSession stat = new ViewingSession();
			stat.contentId = contentViewId;
			stat.watchTimeMs = player.getCurrentPosition() - segmentStartMillis;
			long sessionPlaybackMillis = player.getDuration();
			// Negative durations, such as C.TIME_UNSET while the length is unknown, are normalised
			// to -1.
			if (sessionPlaybackMillis < 0) sessionPlaybackMillis = -1;
			stat.fullLengthMs = sessionPlaybackMillis; // -1 means unknown
			Calendar calendar = Calendar.getInstance();
			stat.timestampMs = calendar.getTimeInMillis();
			stat.seekTimeMs = currentMillis;
			DatabaseManager databaseManager = DatabaseManager.getInstance(AppController.instance);
			// Segments of zero or negative length, for example after the position moved backwards,
			// are not stored.
			if (stat.watchTimeMs > 0) {
				databaseManager.runOperation(db -> DatabaseManager.insertVideoStat(stat, db), true, true);
			}
			// Closes the segment so a second call before playback resumes records nothing.
			segmentStartMillis = -1;
			if (player.getPlaybackState() == Player.STATE_ENDED) {
				// A finished item saves 0 as its resume point, so the lesson starts from the
				// beginning next time.
				DatabaseManager.getInstance(AppController.instance).saveSeekValue(lessonId, player.getCurrentMediaItemIndex(), 0);
			} else {
				DatabaseManager.getInstance(AppController.instance).saveSeekValue(lessonId, player.getCurrentMediaItemIndex(), currentMillis);
			}
		}
		// Sync also starts at the end of playback even when no segment was open.
		if (player.getPlaybackState() == Player.STATE_ENDED) {
			startSyncService();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		hideSystemUi();
		AppController app = AppController.instance;
		// Network reads go through DefaultDataSource, which sends HTTP requests with the app's
		// user agent.
		DefaultDataSource.Factory upstreamFactory = new DefaultDataSource.Factory(app, new DefaultHttpDataSource.Factory().setUserAgent(app.userAgent));
		Cache cache = app.getCache();
		// Cache reads come from files; the write sink factory is set to null, and
		// FLAG_IGNORE_CACHE_ON_ERROR makes reads go to the network after a cache read error.
		dataSourceFactory = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstreamFactory).setCacheReadDataSourceFactory(new FileDataSource.Factory()).setCacheWriteDataSinkFactory(null).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
		// Installed only when another handler is the default, so repeated onCreate calls leave it
		// unchanged.
		if (CookieHandler.getDefault() != cookieManager) {
			CookieHandler.setDefault(cookieManager);
		}
		if (getIntent() != null && getIntent().hasExtra("contentViewId")) {
			contentViewId = getIntent().getStringExtra("contentViewId");
		}
		// getStringExtra can return null even when the key is present, so both ids fall back to an
		// empty string.
		if (contentViewId == null) {
			contentViewId = "";
		}
		if (getIntent() != null && getIntent().hasExtra("lessonId")) {
			lessonId = getIntent().getStringExtra("lessonId");
		}
		if (lessonId == null) {
			lessonId = "";
		}
		TimeSpan videoTimeSpan;
		if (!TextUtils.isEmpty(lessonId)) {
			DatabaseManager databaseManager = DatabaseManager.getInstance(AppController.instance);
			TimeSpan[] timeSpans = new TimeSpan[1];
			// The one-element array carries the loaded TimeSpan out of the lambda; it stays null
			// when none is loaded.
			databaseManager.runOperation(db -> DatabaseManager.loadTimeSpan(lessonId, timeSpans, db), false, true);
			videoTimeSpan = timeSpans[0];
		} else {
			videoTimeSpan = null;
		}
		setContentView(R.layout.activity_player);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		controlsRoot = findViewById(R.id.controls_root);
		lockButton = findViewById(R.id.ivLockControls);
		rollNumberLayout = findViewById(R.id.rlRollNumber);
		rollNumberText = findViewById(R.id.tvRollNumber);
		// Shows the stored roll number, or 0 when none is saved, as the text of the sliding
		// watermark.
		rollNumberText.setText("" + UserPreferences.getInstance(this).prefs.getInt("KEY_USER_ROLL_NUMBER", 0));
		controlViewParent = findViewById(R.id.controlViewParent);
		selectTracksButton = findViewById(R.id.select_tracks_button);
		selectTracksButton.setOnClickListener(this);
		playerView = findViewById(R.id.player_view);
		playerView.setControllerVisibilityListener(this);
		playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
		playerView.requestFocus();
		// A secure SurfaceView keeps video frames out of screenshots and screen recordings.
		if (playerView.getVideoSurfaceView() instanceof SurfaceView) {
			((SurfaceView) playerView.getVideoSurfaceView()).setSecure(true);
		}
		fullscreenIcon = findViewById(R.id.exo_fullscreen_icon);
		try {
			Display display = windowManager.getDefaultDisplay();
			// Upright rotation shows the enter-fullscreen icon; any other rotation shows the exit
			// icon.
			fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(this, display.getRotation() == Surface.ROTATION_0 ? R.drawable.ic_fullscreen_white_24px : R.drawable.ic_fullscreen_exit_white_24px));
		} catch (Exception ignored) {}
		findViewById(R.id.exo_fullscreen_button).setOnClickListener(view -> {
			try {
				// Landscape when upright, portrait otherwise
				setRequestedOrientation(windowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} catch (Exception ignored) {}
		});
		speedRadioGroup = findViewById(R.id.rgPlayerSpeed);
		speedRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
			// Only the id that is now checked sets a speed, so a callback for an id that is no
			// longer checked is ignored.
			if (group.getCheckedRadioButtonId() == checkedId) {
				setPlaybackSpeed(checkedId);
			}
		});
		setPlaybackSpeed(R.id.rb_1);
		lockButton.setOnClickListener(view -> {
			// XOR with true toggles the lock; locking hides both the controller parent and the
			// custom controls.
			controlsUnlocked ^= true;
			lockButton.setImageResource(controlsUnlocked ? R.drawable.ic_lock_open_24px : R.drawable.ic_lock_24px);
			controlViewParent.setVisibility(controlsUnlocked ? View.VISIBLE : View.GONE);
			controlsRoot.setVisibility(!controlsUnlocked ? View.GONE : View.VISIBLE);
		});
		findViewById(R.id.back_button).setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
		rollNumberHandler = new Handler();
		// First watermark pass ten seconds after creation, skipped if the activity is finishing by
		// then.
		new Handler().postDelayed(() -> {
			if (!isFinishing()) {
				showRollNumberAnimation();
			}
		}, 10_000);
		progressHandler = new Handler();
		if (bundle != null) {
			// Restores the values written by onSaveInstanceState under the same keys.
			trackSelectorParameters = DefaultTrackSelector.Parameters.CREATOR.fromBundle(bundle.getBundle("track_selector_parameters"));
			autoPlay = bundle.getBoolean("auto_play");
			windowIndex = bundle.getInt("window");
			playbackPosition = bundle.getLong("position");
		} else {
			resetPlaybackState();
			// Without a saved bundle, the lesson's stored position from the database, if any,
			// overrides the reset start.
			if (videoTimeSpan != null) {
				windowIndex = (int) videoTimeSpan.windowIndex;
				playbackPosition = videoTimeSpan.positionMs;
			}
			// Default track selection parameters, used until the user changes tracks.
			trackSelectorParameters = DefaultTrackSelector.Parameters.DEFAULT_WITHOUT_CONTEXT.buildUpon().build();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
		try {
			Display display = windowManager.getDefaultDisplay();
			// Refreshes the fullscreen icon for the new rotation, using the same rule as onCreate.
			fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(this, display.getRotation() == Surface.ROTATION_0 ? R.drawable.ic_fullscreen_white_24px : R.drawable.ic_fullscreen_exit_white_24px));
		} catch (Exception ignored) {}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removes the pending watermark and progress callbacks so they don't run after
		// destruction.
		if (rollNumberHandler != null) rollNumberHandler.removeCallbacks(runnable);
		if (progressHandler != null) progressHandler.removeCallbacks(progressRunnable);

	}

	public final void showRollNumberAnimation() {
		// Nothing is shown on an activity that is finishing.
		if(isFinishing()) return;
		rollNumberLayout.setVisibility(View.VISIBLE);
		// Slide the roll number across the view from right to left.
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		// Repeat count 2 gives three passes of 10 seconds each, so the listener's onAnimationEnd
		// fires about 30 seconds after start.
		translateAnimation.setRepeatCount(2);
		translateAnimation.setRepeatMode(Animation.RESTART);
		// Set the animation duration.
		translateAnimation.setDuration(10_000);
		translateAnimation.setAnimationListener(new RollNumberAnimationListener(this));
		rollNumberLayout.startAnimation(translateAnimation);
	}
	@Override
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The old player is released and its saved position cleared, so the new intent starts at
        // its lesson's stored position, if there is one, and its progress is kept under its ids.
        releasePlayer();
        resetPlaybackState();
        setIntent(intent);
        contentViewId = intent.getStringExtra("contentViewId") != null ? intent.getStringExtra("contentViewId") : "";
        lessonId = intent.getStringExtra("lessonId") != null ? intent.getStringExtra("lessonId") : "";
        TimeSpan[] timeSpans = new TimeSpan[1];
        // Unlike onCreate, the lookup also runs when lessonId is empty.
        DatabaseManager.getInstance(AppController.instance).runOperation(db -> DatabaseManager.loadTimeSpan(lessonId, timeSpans, db), false, true);
        if (timeSpans[0] != null) {
            windowIndex = (int) timeSpans[0].windowIndex;
            playbackPosition = timeSpans[0].positionMs;
        }
    }
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 0) {
			// Empty results are triggered if a permission is requested while another request was already
			// pending and can be safely ignored in this case.
			return;
		}
		// Only the first result is checked; a grant builds the player, a denial closes the
		// activity.
		if (grantResults[0] ==PackageManager.PERMISSION_GRANTED) {
			initializePlayer();
		} else {
			AppUtils.showToast(this, getString(R.string.storage_permission_denied));
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// First periodic report 2 minutes after the screen shows; onStop removes it.
		progressHandler.postDelayed(progressRunnable, 2 * 60 * 1000);
		// onStart/onStop own the player when SDK_INT > 23, and onResume/onPause when SDK_INT <= 23. The
		// conditions don't overlap, so one pair creates the player and the other releases it.
		if (Util.SDK_INT > 23) {
			// On SDK 24 and above the player is built here, while the activity is visible but
			// possibly not focused.
			initializePlayer();
			if (playerView != null) {
                playerView.onResume();
            }
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On SDK 23 and below the player is built here; on later versions this also rebuilds it if
		// onStart left none.
		if ((Util.SDK_INT <= 23 || player == null)) {
			initializePlayer();
			if (playerView != null) {
                playerView.onResume();
            }
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Progress is recorded and sync started on every pause, on every SDK level.
		reportProgress();
		startSyncService();
		if (Util.SDK_INT <= 23) {
			if (playerView != null) {
                playerView.onPause();
            }
			// On SDK 23 and below the player is released here, pairing with onResume.
			releasePlayer();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Matches the post in onStart, so the two-minute timer runs only while the activity is
		// started.
		progressHandler.removeCallbacks(progressRunnable);
		if (Util.SDK_INT > 23) {
			if (playerView != null) {
                playerView.onPause();
            }
			// On SDK 24 and above the player is released here, pairing with onStart.
			releasePlayer();
		}
	}

	public final void hideSystemUi() {
		// Returns quietly when there is no window or decor view yet.
		if(getWindow() == null) return;
		View decorView = getWindow().getDecorView();
		if (decorView == null) return;
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	}
	public final void initializePlayer() {
		// Building is skipped when a player already exists; the seek and prepare steps below still
		// run each call.
		if (player == null) {
			Intent intent = getIntent();
			if (intent == null) {
				return;
			}
			// Each new player takes this flag again from the current intent.
			showControls = intent.getBooleanExtra("showAudioVideoControls", true);
			String action = intent.getAction();
			Uri[] uris;
			String[] extensions;
			// A single URI comes from the intent data; a list comes from the uri_list extra, with
			// extension_list giving one extension per URI.
			if ("com.evsario.insight.action.VIEW".equals(action)) {
				uris = new Uri[] {intent.getData()};
				extensions = new String[] {intent.getStringExtra("extension")};
			} else if ("com.evsario.insight.action.VIEW_LIST".equals(action)) {
				String[] uriStrings = intent.getStringArrayExtra("uri_list");
				uris = new Uri[uriStrings.length];
				for (int i = 0; i < uriStrings.length; i++) {
					uris[i] = Uri.parse(uriStrings[i]);
				}
				extensions = intent.getStringArrayExtra("extension_list");
				if (extensions == null) {
					// Without extension_list each entry is null, so the type is inferred from the
					// URI alone.
					extensions = new String[uriStrings.length];
				}
			} else {
				// Any other action closes the activity after naming the action in a toast.
				AppUtils.showToast(this, getString(R.string.unexpected_intent_action, action));
				finish();
				return;
			}
			// Plain http hosts must be allowed by the network security policy
			boolean cleartextPermitted = true;
			// The per-host cleartext check uses
			// NetworkSecurityPolicy.isCleartextTrafficPermitted(String), available from API 24.
			if (Util.SDK_INT >= 24) {
				for (Uri uri : uris) {
					if ("http".equals(uri.getScheme())) {
						NetworkSecurityPolicy policy = NetworkSecurityPolicy.getInstance();
						String host = uri.getHost();
						Assertions.checkNotNull(host);
						if (!policy.isCleartextTrafficPermitted(host)) {
							cleartextPermitted = false;
							break;
						}
					}
				}
			}
			// Here the activity stays open, but no player is built.
			if (!cleartextPermitted) {
				AppUtils.showToast(this, getString(R.string.error_cleartext_not_permitted));
				return;
			}
			// ---- Initialize the player ----
			// Create a factory for creating tracks for each renderer.
			ExoTrackSelection.Factory trackSelectionFactory;
			String abrAlgorithm = intent.getStringExtra("abr_algorithm");
			// Missing or default selects adaptive selection, random selects random selection, and
			// any other value closes the activity.
			if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
				trackSelectionFactory = new AdaptiveTrackSelection.Factory();
			} else if ("random".equals(abrAlgorithm)) {
				trackSelectionFactory = new RandomTrackSelection.Factory();
			} else {
				AppUtils.showToast(this, getString(R.string.error_unrecognized_abr_algorithm));
				finish();
				return;
			}
			// Create the player and load the predefined tracks and options
			DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
			// Only the built-in renderers are used.
			renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
			trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
			// Applies choices kept from an earlier player or restored from the bundle.
			trackSelector.setParameters(trackSelectorParameters);
			lastTrackGroups = null;
			// Create the player
			player =
					new ExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl())
							.setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(this)).setLooper(Util.getCurrentOrMainLooper()).build();
			PlayerActivityEventListener eventListener = new PlayerActivityEventListener();
			player.addListener(eventListener);
			// Play or stay paused as saved by savePlaybackState, restored from the bundle, or
			// reset to true.
			player.setPlayWhenReady(autoPlay);
			PlayerSeekLogger seekLogger = new PlayerSeekLogger(trackSelector);
			// Logs player events and reports progress when a seek starts.
			player.addAnalyticsListener(seekLogger);
			playerView.setPlayer(player);
			// Applies whichever speed button is checked now, since speed changes made before a
			// player existed were not applied.
			setPlaybackSpeed(speedRadioGroup.getCheckedRadioButtonId());

			// Create the player and load the media
			MediaSource[] mediaSources = new MediaSource[uris.length];
			for (int i = 0; i < uris.length; i++) {
				// Extensions are indexed like the URIs, one per entry.
				mediaSources[i] = buildMediaSource(uris[i], extensions[i]);
			}
			// A single source is used as is; more than one is wrapped in a ConcatenatingMediaSource.
			mediaSource = mediaSources.length == 1 ? mediaSources[0] : new ConcatenatingMediaSource(mediaSources);
		}
		// Example: windowIndex 2 and position 45000 seek to 45 s into item 2, and setMediaSource
		// with resetPosition false keeps that seek; windowIndex -1 resets to the default position
		// instead.
		boolean haveStartPosition = windowIndex != -1;
		if (haveStartPosition) {
			player.seekTo(windowIndex, playbackPosition);
		}
		player.setMediaSource(mediaSource, !haveStartPosition);
		player.prepare();
		// Track availability is unknown until tracks load, and onTracksChanged refreshes the
		// button again then.
		updateTrackButtonState();
	}

	private MediaSource buildMediaSource(
			Uri uri, String overrideExtension) {
		// The extension, when given, takes the place of the one in the URI.
		int type = Util.inferContentType(uri, overrideExtension);
		// Only progressive media (C.CONTENT_TYPE_OTHER) is supported
		if (type != C.CONTENT_TYPE_OTHER) {
			// DASH, HLS, SmoothStreaming and RTSP sources are rejected; the exception leaves
			// initializePlayer uncaught.
			throw new IllegalStateException("Unsupported type: " + type);
		}
		return new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy()).setContinueLoadingCheckIntervalBytes(ProgressiveMediaSource.DEFAULT_LOADING_CHECK_INTERVAL_BYTES).createMediaSource(MediaItem.fromUri(uri));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackSelector != null) {
			// Takes current choices from the live selector before saving; otherwise the last
			// copied parameters are saved.
			trackSelectorParameters = trackSelector.getParameters();
		}
		savePlaybackState();
		// Keys must match the ones read in onCreate.
		outState.putBundle("track_selector_parameters", trackSelectorParameters.toBundle());
		outState.putBoolean("auto_play", autoPlay);
		outState.putInt("window", windowIndex);
		outState.putLong("position", playbackPosition);
	}

	// Activity input

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// See whether the player view wants to handle media or DPAD keys events.
		return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	// PlayerControlView.VisibilityListener implementation
	@Override
	public void onVisibilityChange(int visibility) {
		// The custom controls follow the controller only when shown and unlocked; the lock button
		// always follows it, so a locked player can be unlocked.
		if (showControls && controlsUnlocked) {
			controlsRoot.setVisibility(visibility);
		} else {
			controlsRoot.setVisibility(View.INVISIBLE);
		}
		lockButton.setVisibility(visibility);
		if (visibility != View.VISIBLE) {
			// Fullscreen is applied again whenever the controller goes away.
			hideSystemUi();
		}
	}

	// User controls
	@Override
	public void onClick(View view) {
	    // trackDialogOpen keeps a second dialog from opening until the first is dismissed.
	    if (view == selectTracksButton && !trackDialogOpen && TrackSelectionDialog.hasSupportedTracks(trackSelector)) {
            trackDialogOpen = true;
        	DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
	            @Override public void onDismiss(DialogInterface dialog) { trackDialogOpen = false; }
            };
	        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
	        // Mapped track info is present once hasSupportedTracks above has passed.
	        Assertions.checkNotNull(mappedTrackInfo);
	        TrackSelectionDialog trackSelectionDialog = new TrackSelectionDialog();
        	DefaultTrackSelector.Parameters selectionParameters = trackSelector.getParameters();
	        TrackSelectionConfirmListener onClickListener =
			        new TrackSelectionConfirmListener(selectionParameters, mappedTrackInfo, trackSelectionDialog, trackSelector);
	        trackSelectionDialog.titleId = R.string.track_selection_title;
	        trackSelectionDialog.onClickListener = onClickListener;
	        trackSelectionDialog.onDismissListener = onDismissListener;
	        // One tab per renderer that has tracks to choose from
	        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
	            // One tab per renderer that the dialog can show, keyed by renderer index, with its
	            // track type added in the same order.
	            if (TrackSelectionDialog.showTabForRenderer(mappedTrackInfo, i)) {
	                int trackType = mappedTrackInfo.getRendererType(i);
	                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
	                TrackSelectionDialog.TrackSelectionTab tab = new TrackSelectionDialog.TrackSelectionTab();
	                boolean isDisabled = selectionParameters.getRendererDisabled(i);
	                DefaultTrackSelector.SelectionOverride override = selectionParameters.getSelectionOverride(i, trackGroupArray);
	                tab.mappedTrackInfo = mappedTrackInfo;
	                tab.rendererIndex = i;
	                tab.isDisabled = isDisabled;
	                // A renderer has at most one override, and allowMultipleOverrides is false to
	                // match.
	                tab.overrides = override == null ? new ArrayList<>() : Collections.singletonList(override);
	                tab.allowAdaptiveSelections = true;
	                tab.allowMultipleOverrides = false;
	                trackSelectionDialog.tabs.put(i, tab);
	                trackSelectionDialog.tabTrackTypes.add(trackType);
	            }
	        }
	        trackSelectionDialog.show(getSupportFragmentManager(), null);
		}
	}
	public final void setPlaybackSpeed(int checkedId) {
		if (player != null) {
			float speed = 1.0f;

			// Ids not listed here keep the default 1.0 speed.
			if (checkedId == R.id.rb_0_75) {
				speed = 0.75f;
			} else if (checkedId == R.id.rb_1) {
				speed = 1.0f;
			} else if (checkedId == R.id.rb_1_25) {
				speed = 1.25f;
			} else if (checkedId == R.id.rb_1_50) {
				speed = 1.50f;
			} else if (checkedId == R.id.rb_2) {
				speed = 2.0f;
			}
			// Speed changes while pitch stays at 1.0.
			PlaybackParameters playbackParameters = new PlaybackParameters(speed, 1.0f);
			player.setPlaybackParameters(playbackParameters);
		}
	}

	public class PlayerActivityEventListener implements Player.Listener {
        public PlayerActivityEventListener() {
        }
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // At the end of playback the controls are refreshed and confirmCallback, when set, is
            // called.
            if (playbackState == Player.STATE_ENDED) {
                updateControlsVisibility(PlayerActivity.this);
                if (confirmCallback != null) {
                    confirmCallback.onConfirm();
                }
            }
            refreshTrackButtonFor(PlayerActivity.this);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.Listener.super.onIsLoadingChanged(isLoading);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);
        }

        @Override
        public void onTracksChanged(Tracks trackGroups) {
            refreshTrackButtonFor(PlayerActivity.this);
            // Reference comparison: the same Tracks object delivered again shows no toasts.
            if (trackGroups != lastTrackGroups) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    // A toast appears when video or audio tracks exist but none can be played.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        AppUtils.showToast(PlayerActivity.this, getString(R.string.error_unsupported_video));
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        AppUtils.showToast(PlayerActivity.this, getString(R.string.error_unsupported_audio));
                    }
                }
                lastTrackGroups = trackGroups;
            }
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.Listener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            checkPlayerError((ExoPlaybackException) e);
            // The track button and controls are refreshed after an error.
            updateTrackButtonState();
            updateControlsVisibility(PlayerActivity.this);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // After a seek: opens a new segment at the current position and saves it as the
            // lesson's resume point.
            if (reason != Player.DISCONTINUITY_REASON_SEEK) return;
            currentMillis = player.getCurrentPosition();
			// This position opens the new segment; the segment before the seek was closed when the
			// seek started, through PlayerSeekLogger.
			segmentStartMillis = currentMillis;
			DatabaseManager.getInstance(AppController.instance).saveSeekValue(lessonId, player.getCurrentMediaItemIndex(), currentMillis);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Player.Listener.super.onPositionDiscontinuity(reason);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
			Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
		}

        @Override
        public void onIsPlayingChanged(boolean playing) {
            if (playing) {
				// Starting playback opens a segment at the current position.
				segmentStartMillis = player.getCurrentPosition();
            } else {
				// Playback has been paused
				if (segmentStartMillis != -1) {
					reportProgress();
				}
            }
        }
    }

    public class PlayerErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {

        public PlayerErrorMessageProvider() {
        }

        @Override
        public Pair<Integer, String> getErrorMessage(PlaybackException e) {
            // Pairs code 0 with the exception's own message, which PlayerView shows.
            return Pair.create(0, e.getMessage());
        }
    }

    public class PlayerSeekLogger extends EventLogger {
        public PlayerSeekLogger(MappingTrackSelector trackSelector) {
            super(trackSelector);
        }

        @Override
        public void onSeekStarted(AnalyticsListener.EventTime eventTime) {
            logd("seekStarted");
            // Closes the open watch segment when a seek begins, so its time is counted before the
            // position jumps.
            reportProgressFor(PlayerActivity.this);
        }
    }

}
