package com.evsario.insight.exoplayer;

import android.content.DialogInterface;
import android.content.Intent;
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

import b.v.t;

import c.c.a.b.b0;
import c.c.a.b.d1.h0;
import c.c.a.b.d1.q;
import c.c.a.b.d1.w;
import c.c.a.b.f1.g_2;
import c.c.a.b.f1.k;
import c.c.a.b.g1.f_2;
import c.c.a.b.h1.l;
import c.c.a.b.h1.r;
import c.c.a.b.h1.u;
import c.c.a.b.i1.e0;
import c.c.a.b.i1.m;
import c.c.a.b.k0;
import c.c.a.b.l0;
import c.c.a.b.m0;
import c.c.a.b.n0;
import c.c.a.b.o;
import c.c.a.b.t0;
import c.c.a.b.u0;
import c.c.a.b.v;
import c.c.a.b.z;
import c.c.a.e.w.a0;
import app.db.DatabaseManager;
import app.model.TimeSpan;
import app.model.ViewingSession;
import app.ui.activity.BaseActivity;
import app.ui.dialog.ConfirmCallback;
import app.ui.dialog.TrackSelectionConfirmListener;
import app.ui.dialog.TrackSelectionDialog;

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
public class PlayerActivity extends BaseActivity implements View.OnClickListener, l0,
		f_2.d_2 {
	/**
	 * One cookie store for the whole process. onCreate makes it the default CookieHandler, so
	 * every instance of this activity shares it.
	 */
	public static final CookieManager cookieManager;

	static {
		cookieManager = new CookieManager();
		// Cookies are accepted only from the server that set them.
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	public l.a_2 dataSourceFactory;
    public t0 player;
    public w mediaSource;
    public c.c.a.b.f1.e_2 trackSelector;
    public c.c.a.b.f1.e_2.c_2 trackSelectorParameters;
    public h0 lastTrackGroups;

	public ImageView fullscreenIcon;
	public WindowManager windowManager;
	public RadioGroup speedRadioGroup;
	public RelativeLayout rollNumberLayout;
	public RelativeLayout controlsRoot;
	public PlayerView playerView;
	public ImageView lockButton;
	public View controlViewParent;
	public ImageView selectTracksButton;
    public boolean controlsUnlocked = true;
	public boolean showControls = true;
	public String video_view_id = "";
	public String timespan_id = "";
	/**
	 * Running total of the watched time that reportProgress has added, segment by segment.
	 */
	public long segmentTotalMillis = 0;
	public long currentMillis = 0;

	/**
	 * -1 means no segment is open. reportProgress writes a row only for an open segment and sets
	 * this back to -1 afterwards.
	 */
	public long segmentStartMillis = -1;
    public boolean autoPlay;
    public boolean trackDialogOpen;
	public Handler rollNumberHandler;
	public TextView rollNumberText;
	public ConfirmCallback confirmCallback;

    public int windowIndex;
    public long playbackPosition;
	/**
	 * RollNumberAnimationListener reposts this 10 minutes after each animation ends, so the roll
	 * number keeps coming back while the activity lives.
	 */
	public Runnable runnable = new Runnable() {
		@Override
		public void run() {
			showRollNumberAnimation();
		}
	};

	public Handler progressHandler;
	/**
	 * Every 2 minutes (120000 ms), unless finishing: report the open segment, begin timing again
	 * from the reported position, and start a sync.
	 */
	public Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(!isFinishing()) {
				reportProgress();
				segmentStartMillis = currentMillis;
				startSyncService();
				progressHandler.postDelayed(progressRunnable, 2 * 60 * 1000);
			}
		}
	};

    public static boolean checkPlayerError(c.c.a.b.w e) {
        int i = e.b;
        if (i == 0) {
            t.c(i == 0);
            Throwable th = e.c;
            t.a(th);
            for (Throwable cause = (IOException) th; cause != null; cause = cause.getCause()) {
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

	public static void refreshTrackButtonFor(PlayerActivity playerActivity) {
		playerActivity.updateTrackButtonState();
	}

	public static void reportProgressFor(PlayerActivity playerActivity) {
		playerActivity.reportProgress();
	}
	/**
	 * Enabled only with a live player and a selector that TrackSelectionDialog.hasSupportedTracks
	 * accepts.
	 */
	public final void updateTrackButtonState() {
		selectTracksButton.setEnabled(player != null && TrackSelectionDialog.hasSupportedTracks(trackSelector));
	}
	/**
	 * Does nothing without a player. Afterwards player, mediaSource and trackSelector are null, so
	 * initializePlayer builds new ones from the kept parameters and position.
	 */
	public final void releasePlayer() {
		if (player != null) {
			c.c.a.b.f1.e_2 trackSelector = this.trackSelector;
			if (trackSelector != null) {
				// Kept so the user's track choices carry over to the next player.
				trackSelectorParameters = trackSelector.e.get();
			}
			// Must come before the teardown below, while the player can still report its position.
			savePlaybackState();
			// Release the player and everything it holds
			player.B();
			player.n.a(true);
			z exoPlayerImpl = player.c_4;
			Log.i("ExoPlayerImpl", "Release " + Integer.toHexString(System.identityHashCode(exoPlayerImpl)) + " ["
					+ "ExoPlayerLib/2.10.5" + "] [" + e0.e + "] [" + b0.a() + "]");
			exoPlayerImpl.f.g();
			exoPlayerImpl.e.removeCallbacksAndMessages(null);
			exoPlayerImpl.t_2 = exoPlayerImpl.a(false, false, 1);
			player.A();
			Surface surface = player.q_2;
			if (surface != null) {
				if (player.r) {
					surface.release();
				}
				player.q_2 = null;
			}
			w playerMediaSource = player.A;
			if (playerMediaSource != null) {
				playerMediaSource.a(player.m);
				player.A = null;
			}
			if (player.G) {
				throw null;
			}
			player.l.a(player.m);
			player.B = Collections.emptyList();
			player = null;
			mediaSource = null;
			this.trackSelector = null;
		}
	}

	public final void startSyncService() {

		startService(new Intent(this, SyncIntentService.class));
	}

	/**
	 * A negative position is stored as 0.
	 */
	public final void savePlaybackState() {
		t0 player = this.player;
		if (player != null) {
			autoPlay = player.i();
			windowIndex = this.player.v();
			playbackPosition = Math.max(0, this.player.g());
		}
	}

	/**
	 * A windowIndex of -1 tells initializePlayer there is no start position, and playbackPosition
	 * is then not used.
	 */
	public final void resetPlaybackState() {
    	autoPlay = true;
    	windowIndex = -1;
    	playbackPosition = -9223372036854775807L;

	}
	/**
	 * Closes the open segment and records it. Example: segment opened at 30000 and position now
	 * 95000, so watchedMillis is 65000 and segmentTotalMillis grows by 65000.
	 */
	public final synchronized void reportProgress() {
		if (player == null) return;
		if (segmentStartMillis != -1) {
			segmentTotalMillis += player.x() - segmentStartMillis;
			currentMillis = player.x();
			ViewingSession stat = new ViewingSession();
			stat.contentViewId = video_view_id;
			stat.watchedMillis = player.x() - segmentStartMillis;
			player.B();
			long sessionPlaybackMillis = player.c_4.q();
			// Any negative reading is stored as -1.
			if (sessionPlaybackMillis < 0) sessionPlaybackMillis = -1;
			stat.sessionPlaybackMillis = sessionPlaybackMillis; // -1 means unknown
			Calendar calendar = Calendar.getInstance();
			stat.timestamp = calendar.getTimeInMillis();
			stat.positionMillis = currentMillis;
			DatabaseManager databaseManager = DatabaseManager.getInstance(AppController.instance);
			// Segments of zero or negative length, for example after a backward seek, produce no
			// row.
			if (stat.watchedMillis > 0) {
				databaseManager.runQuery(db -> DatabaseManager.insertVideoStat(stat, db), true, true);
			}
			stat.toJson().toString();
			segmentStartMillis = -1;
			// 4: playback ended
			if (player.j() == 4) {
				DatabaseManager.getInstance(AppController.instance).saveSeekValue(timespan_id, player.v(), 0);
			} else {
				DatabaseManager.getInstance(AppController.instance).saveSeekValue(timespan_id, player.v(), currentMillis);
			}
		}
		// A sync also starts at the end of playback, even if no segment was open.
		if (player.j() == 4) {
			startSyncService();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		hideSystemUi();
		AppController app = AppController.instance;
		r upstreamFactory = new r(app, new c.c.a.b.h1.t(app.userAgent));
		c.c.a.b.h1.f0.b_2 cache = app.getCache();
		dataSourceFactory = new c.c.a.b.h1.f0.d_2(cache, upstreamFactory, new c.c.a.b.h1.w(), null, 2, null);
		// Set only when it is not already the default, so each new activity reuses the same store.
		CookieHandler currentHandler = CookieHandler.getDefault();
		if (currentHandler != cookieManager) {
			CookieHandler.setDefault(cookieManager);
		}
		if (getIntent() != null && getIntent().hasExtra("contentViewId")) {
			video_view_id = getIntent().getStringExtra("contentViewId");
		}
		// getStringExtra can return null even when the key exists. An empty string keeps the
		// database calls below from getting null.
		if (video_view_id == null) {
			video_view_id = "";
		}
		if (getIntent() != null && getIntent().hasExtra("lessonId")) {
			timespan_id = getIntent().getStringExtra("lessonId");
		}
		if (timespan_id == null) {
			timespan_id = "";
		}
		TimeSpan videoTimeSpan;
		// The one-element array carries the lambda's result out. Its slot stays null unless
		// loadTimeSpan fills it.
		if (!TextUtils.isEmpty(timespan_id)) {
			DatabaseManager databaseManager = DatabaseManager.getInstance(AppController.instance);
			String lessonId = timespan_id;
			TimeSpan[] timeSpans = new TimeSpan[1];
			databaseManager.runQuery(db -> DatabaseManager.loadTimeSpan(lessonId, timeSpans, db), false, true);
			videoTimeSpan = timeSpans[0];
		} else {
			videoTimeSpan = null;
		}
		setContentView(R.layout.activity_player);
		windowManager = (WindowManager) getSystemService("window");
		controlsRoot = (RelativeLayout) findViewById(R.id.controls_root);
		lockButton = (ImageView) findViewById(R.id.ivLockControls);
		rollNumberLayout = (RelativeLayout) findViewById(R.id.rlRollNumber);
		rollNumberText = (TextView) findViewById(R.id.tvRollNumber);
		rollNumberText.setText("" + r.a.getInt("KEY_USER_ROLL_NUMBER", 0));
		controlViewParent = findViewById(R.id.controlViewParent);
		selectTracksButton = (ImageView) findViewById(R.id.select_tracks_button);
		selectTracksButton.setOnClickListener(this);
		playerView = (PlayerView) findViewById(R.id.player_view);
		playerView.setControllerVisibilityListener(this);
		playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
		playerView.requestFocus();
		// A secure SurfaceView keeps the video out of screenshots and off non-secure displays.
		if (playerView.getVideoSurfaceView() instanceof SurfaceView) {
			((SurfaceView) playerView.getVideoSurfaceView()).setSecure(true);
		}
		fullscreenIcon = (ImageView) findViewById(R.id.exo_fullscreen_icon);
		// The icon follows rotation: ROTATION_0 shows the enter-fullscreen drawable, any other
		// rotation the exit one. On any failure the current icon stays.
		try {
			Display display = windowManager.getDefaultDisplay();
			fullscreenIcon.setImageDrawable(b.i.f.a_2.c(this, display.getRotation() == Surface.ROTATION_0 ? R.drawable.ic_fullscreen_white_24px : R.drawable.ic_fullscreen_exit_white_24px));
		} catch (Exception ignored) {}
		findViewById(R.id.exo_fullscreen_button).setOnClickListener(view -> {
			try {
				// Landscape when upright, portrait otherwise
				setRequestedOrientation(windowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0 ? 0 : 1);
			} catch (Exception ignored) {}
		});
		speedRadioGroup = (RadioGroup) findViewById(R.id.rgPlayerSpeed);
		speedRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
			// Acts only when checkedId is the button now checked. This ignores calls such as the
			// -1 sent by clearCheck.
			if (group.getCheckedRadioButtonId() == checkedId) {
				setPlaybackSpeed(checkedId);
			}
		});
		// The player is still null here, so this does nothing. initializePlayer applies the
		// checked speed later.
		setPlaybackSpeed(R.id.rb_1);
		lockButton.setOnClickListener(view -> {
			// Locking hides the controller and the custom controls (GONE). Unlocking shows both
			// again.
			controlsUnlocked ^= true;
			lockButton.setImageResource(controlsUnlocked ? R.drawable.ic_lock_open_24px : R.drawable.ic_lock_24px);
			controlViewParent.setVisibility(controlsUnlocked ? View.VISIBLE : View.GONE);
			controlsRoot.setVisibility(!controlsUnlocked ? View.GONE : View.VISIBLE);
		});
		findViewById(R.id.back_button).setOnClickListener(view -> f.a());
		rollNumberHandler = new Handler();
		// First roll number pass 10 s after creation. This handler is not cleared in onDestroy, so
		// the isFinishing check guards the late run.
		new Handler().postDelayed(() -> {
			if (!isFinishing()) {
				showRollNumberAnimation();
			}
		}, 10_000);
		progressHandler = new Handler();
		// First periodic report 2 minutes after creation.
		progressHandler.postDelayed(progressRunnable, 2 * 60 * 1000);
		// Restored state wins over the stored lesson record.
		if (bundle != null) {
			trackSelectorParameters = (c.c.a.b.f1.e_2.c_2) bundle.getParcelable("track_selector_parameters");
			autoPlay = bundle.getBoolean("auto_play");
			windowIndex = bundle.getInt("window");
			playbackPosition = bundle.getLong("position");
		} else {
			resetPlaybackState();
			// With no saved state, the start position comes from the stored lesson record, if
			// there is one.
			if (videoTimeSpan != null) {
				windowIndex = (int) videoTimeSpan.endTime;
				playbackPosition = videoTimeSpan.startTime;
			}
			trackSelectorParameters = new c.c.a.b.f1.e_2.d_2(c.c.a.b.f1.e_2.c_2.D).a();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
		try {
			Display display = windowManager.getDefaultDisplay();
			fullscreenIcon.setImageDrawable(b.i.f.a_2.c(this, display.getRotation() == Surface.ROTATION_0 ? R.drawable.ic_fullscreen_white_24px : R.drawable.ic_fullscreen_exit_white_24px));
		} catch (Exception ignored) {}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drop pending posts so they don't run after destroy.
		if (rollNumberHandler != null) rollNumberHandler.removeCallbacks(runnable);
		if (progressHandler != null) progressHandler.removeCallbacks(progressRunnable);

	}

	/**
	 * Slides the label from one view width right of its place to one width left of it. It runs 10
	 * s per pass, and a repeat count of 2 gives 3 passes (30 s). Then the listener hides it and
	 * schedules the next showing.
	 */
	public final void showRollNumberAnimation() {
		if(isFinishing()) return;
		rollNumberLayout.setVisibility(View.VISIBLE);
		// Slide the roll number across the view from right to left.
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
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
        // its default position.
        releasePlayer();
        resetPlaybackState();
        setIntent(intent);
    }
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 0) {
			// Empty results are triggered if a permission is requested while another request was already
			// pending and can be safely ignored in this case.
			return;
		}
		// Only the first result is checked.
		if (grantResults[0] ==PackageManager.PERMISSION_GRANTED) {
			initializePlayer();
		} else {
			a0.d(this, getString(R.string.storage_permission_denied));
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart/onStop own the player when e0.a > 23, and onResume/onPause when e0.a <= 23. The
		// conditions don't overlap, so one pair creates the player and the other releases it.
		if (e0.a > 23) {
			initializePlayer();
			if (playerView != null) {
                View view = playerView.d;
                if (view instanceof c.c.a.b.g1.q.h_2) {
                    ((c.c.a.b.g1.q.h_2) view).onResume();
                }
            }
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also rebuilds the player if it was released while the activity stayed started.
		if ((e0.a <= 23 || player == null)) {
			initializePlayer();
			if (playerView != null) {
                View view = playerView.d;
                if (view instanceof c.c.a.b.g1.q.h_2) {
                    ((c.c.a.b.g1.q.h_2) view).onResume();
                }
            }
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Progress is reported and a sync started on every pause, whichever branch runs below.
		reportProgress();
		startSyncService();
		if (e0.a <= 23) {
			if (playerView != null) {
                View view = playerView.d;
                if (view instanceof c.c.a.b.g1.q.h_2) {
                    ((c.c.a.b.g1.q.h_2) view).onPause();
                }
            }
			releasePlayer();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (e0.a > 23) {
			if (playerView != null) {
                View view = playerView.d;
                if (view instanceof c.c.a.b.g1.q.h_2) {
                    ((c.c.a.b.g1.q.h_2) view).onPause();
                }
            }
			releasePlayer();
		}
	}

	public final void hideSystemUi() {
		if(getWindow() == null) return;
		View decorView = getWindow().getDecorView();
		if (decorView == null) return;
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	}
	/**
	 * When a player already exists, only the start position and media source are applied again.
	 * The creation path returns without a player on a missing intent, an unknown action, a blocked
	 * http host or an unknown ABR value. Only the cleartext case leaves the activity open.
	 */
	public final void initializePlayer() {
		if (player == null) {
			Intent intent = getIntent();
			if (intent == null) {
				return;
			}
			boolean showAudioVideoControls = intent.getBooleanExtra("showAudioVideoControls", true);
			showControls = showAudioVideoControls;
			String action = intent.getAction();
			Uri[] uris;
			String[] extensions;
			if ("com.evsario.insight.action.VIEW".equals(action)) {
				uris = new Uri[] {intent.getData()};
				extensions = new String[] {intent.getStringExtra("extension")};
			} else if ("com.evsario.insight.action.VIEW_LIST".equals(action)) {
				// uri_list is needed for VIEW_LIST. If extension_list is missing, it becomes an
				// array of nulls of the same length, so extensions[i] below stays in range.
				String[] uriStrings = intent.getStringArrayExtra("uri_list");
				uris = new Uri[uriStrings.length];
				for (int i = 0; i < uriStrings.length; i++) {
					uris[i] = Uri.parse(uriStrings[i]);
				}
				extensions = intent.getStringArrayExtra("extension_list");
				if (extensions == null) {
					extensions = new String[uriStrings.length];
				}
			} else {
				a0.d(this, getString(R.string.unexpected_intent_action, action));
				finish();
				return;
			}
			// Plain http hosts must be allowed by the network security policy
			boolean cleartextPermitted = true;
			if (e0.a >= 24) {
				// The first http host the policy refuses stops the check.
				for (Uri uri : uris) {
					if ("http".equals(uri.getScheme())) {
						NetworkSecurityPolicy policy = NetworkSecurityPolicy.getInstance();
						String host = uri.getHost();
						t.a((Object) host);
						if (!policy.isCleartextTrafficPermitted(host)) {
							cleartextPermitted = false;
							break;
						}
					}
				}
			}
			if (!cleartextPermitted) {
				a0.d(this, getString(R.string.error_cleartext_not_permitted));
				return;
			}
			// ---- Initialize the player ----
			// Create a factory for creating tracks for each renderer.
			k.b_2 trackSelectionFactory;
			String abrAlgorithm = intent.getStringExtra("abr_algorithm");
			if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
				trackSelectionFactory = new c.c.a.b.f1.c_2.d_2();
			} else if ("random".equals(abrAlgorithm)) {
				trackSelectionFactory = new c.c.a.b.f1.h_2.a_2();
			} else {
				a0.d(this, getString(R.string.error_unrecognized_abr_algorithm));
				finish();
				return;
			}
			// Create the player and load the predefined tracks and options
			v renderersFactory = new v(this);
			renderersFactory.b = 0;
			trackSelector = new c.c.a.b.f1.e_2(trackSelectionFactory);
			// Applies the parameters kept by releasePlayer or onSaveInstanceState, or the defaults
			// from onCreate.
			trackSelector.a(trackSelectorParameters);
			lastTrackGroups = null;
			// Create the player
			player =
					new t0(this, renderersFactory, trackSelector, new c.c.a.b.t(),
							null, t.a(this), new c.c.a.b.v0.a_2.a_3(), e0.a());
			PlayerActivityEventListener eventListener = new PlayerActivityEventListener();
			player.B();
			player.c_4.h.addIfAbsent(new o.a_2(eventListener));
			player.a(autoPlay);
			PlayerSeekLogger seekLogger = new PlayerSeekLogger(trackSelector);
			player.B();
			player.m.b_4.add(seekLogger);
			playerView.setPlayer(player);
			playerView.setPlaybackPreparer(this);
			// Now that a player exists, apply the speed from the checked radio button.
			setPlaybackSpeed(speedRadioGroup.getCheckedRadioButtonId());

			// Create the player and load the media
			w[] mediaSources = new w[uris.length];
			for (int i = 0; i < uris.length; i++) {
				mediaSources[i] = buildMediaSource(uris[i], extensions[i]);
			}
			// A single source is used as is; more than one is wrapped in q.
			mediaSource = mediaSources.length == 1 ? mediaSources[0] : new q(mediaSources);
		}
		// The seek happens before the source is handed to the player, so playback starts at the
		// saved position.
		boolean haveStartPosition = windowIndex != -1;
		if (haveStartPosition) {
			player.a(windowIndex, playbackPosition);
		}
		player.a(mediaSource, !haveStartPosition, false);
		updateTrackButtonState();
	}

	private w buildMediaSource(
			Uri uri, String overrideExtension) {
		int type = e0.a(uri, overrideExtension);
		// Only progressive media (type 3) is supported
		if (type != 3) {
			throw new IllegalStateException("Unsupported type: " + type);
		}
		return new c.c.a.b.d1.z(uri, dataSourceFactory, new c.c.a.b.a1.e_2(), new u(), null, 1048576, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The same capture as releasePlayer. These keys must match the ones onCreate reads.
		if (trackSelector != null) {
			trackSelectorParameters = trackSelector.e.get();
		}
		savePlaybackState();
		outState.putParcelable("track_selector_parameters", trackSelectorParameters);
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

	// PlaybackPreparer implementation

	@Override
	public void d() {
		player.B();
		// Only when the player already has a source. It hands that same source back.
		if (player.A != null) {
			player.B();
			if (player.c_4.s != null || player.j() == 1) {
				player.a(player.A, false, false);
			}
		}
	}

	// PlaybackControlView.VisibilityListener implementation
	@Override
	public void b(int visibility) {
		// Controls follow the controller only while allowed and unlocked. The lock button always
		// follows the controller, so the user can still unlock.
		if (showControls && controlsUnlocked) {
			controlsRoot.setVisibility(visibility);
		} else {
			controlsRoot.setVisibility(View.INVISIBLE);
		}
		lockButton.setVisibility(visibility);
		// The system UI is hidden again whenever the controller hides.
		if (visibility != View.VISIBLE) {
			hideSystemUi();
		}
	}

	// User controls
	@Override
	public void onClick(View view) {
	    // trackDialogOpen blocks a second dialog until the first is dismissed.
	    if (view == selectTracksButton && !trackDialogOpen && TrackSelectionDialog.hasSupportedTracks(trackSelector)) {
            trackDialogOpen = true;
        	c.c.a.b.f1.e_2 trackSelector = this.trackSelector;
        	DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
	            @Override public void onDismiss(DialogInterface dialog) { trackDialogOpen = false; }
            };
	        g_2.a_2 mappedTrackInfo = trackSelector.c_4;
	        t.a(mappedTrackInfo);
	        TrackSelectionDialog trackSelectionDialog = new TrackSelectionDialog();
        	c.c.a.b.f1.e_2.c_2 selectionParameters = trackSelector.e.get();
	        TrackSelectionConfirmListener onClickListener =
			        new TrackSelectionConfirmListener(selectionParameters, mappedTrackInfo, trackSelectionDialog, trackSelector);
	        trackSelectionDialog.titleId = R.string.track_selection_title;
	        trackSelectionDialog.onClickListener = onClickListener;
	        trackSelectionDialog.onDismissListener = onDismissListener;
	        // One tab per renderer that has tracks to choose from
	        for (int i = 0; i < mappedTrackInfo.a; i++) {
	            if (TrackSelectionDialog.showTabForRenderer(mappedTrackInfo, i)) {
	                int trackType = mappedTrackInfo.b[i];
	                h0 trackGroupArray = mappedTrackInfo.c_4[i];
	                TrackSelectionDialog.TrackSelectionViewFragment tabFragment = new TrackSelectionDialog.TrackSelectionViewFragment();
	                boolean isDisabled = selectionParameters.a(i);
	                c.c.a.b.f1.e_2.e_3 override = selectionParameters.a(i, trackGroupArray);
	                tabFragment.mappedTrackInfo = mappedTrackInfo;
	                tabFragment.rendererIndex = i;
	                tabFragment.isDisabled = isDisabled;
	                tabFragment.overrides = override == null ? new ArrayList<>() : Collections.singletonList(override);
	                tabFragment.allowAdaptiveSelections = true;
	                // At most one override per renderer tab.
	                tabFragment.allowMultipleOverrides = false;
	                trackSelectionDialog.tabFragments.put(i, tabFragment);
	                trackSelectionDialog.tabTrackTypes.add(Integer.valueOf(trackType));
	            }
	        }
	        trackSelectionDialog.a(g(), null);
		}
	}
	/**
	 * Does nothing without a player. An unknown id, including -1 when no button is checked, plays
	 * at 1.0.
	 */
	public final void setPlaybackSpeed(int checkedId) {
		if (player != null) {
			float speed = 1.0f;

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
			k0 k0Var = new k0(speed, 1.0f, false);
			player.B();
			player.c_4.f.h.a(4, k0Var).sendToTarget();
		}
	}

	public class PlayerActivityEventListener implements n0.a_2 {
        public PlayerActivityEventListener() {
        }
        @Override
        public void a(boolean playWhenReady, int playbackState) {
            // 4: playback ended
            if (playbackState == 4) {
                updateControlsVisibility(PlayerActivity.this);
                ConfirmCallback confirmCallback = PlayerActivity.this.confirmCallback;
                if (confirmCallback != null) {
                    confirmCallback.onConfirm();
                }
            }
            refreshTrackButtonFor(PlayerActivity.this);
        }

        @Override
        public void a(boolean isLoading) {
            m0.b(this, isLoading);
        }

        @Override
        public void a(u0 timeline, Object manifest, int reason) {
            m0.a(this, timeline, manifest, reason);
        }

        @Override
        public void a(h0 trackGroups, c.c.a.b.f1.l trackSelections) {
            refreshTrackButtonFor(PlayerActivity.this);
            // Warns only once for each new track group array. initializePlayer resets
            // lastTrackGroups, so a new player warns again.
            if (trackGroups != lastTrackGroups) {
                g_2.a_2 mappedTrackInfo = trackSelector.c_4;
                if (mappedTrackInfo != null) {
                    // Renderer 2 is video, 1 is audio; support 1 means unsupported tracks
                    if (mappedTrackInfo.a(2) == 1) {
                        a0.d(PlayerActivity.this, getString(R.string.error_unsupported_video));
                    }
                    if (mappedTrackInfo.a(1) == 1) {
                        a0.d(PlayerActivity.this, getString(R.string.error_unsupported_audio));
                    }
                }
                lastTrackGroups = trackGroups;
            }
        }

        @Override
        public void b(boolean shuffleModeEnabled) {
            m0.c(this, shuffleModeEnabled);
        }

        @Override
        public void b(int repeatMode) {
            m0.a(this, repeatMode);
        }

        @Override
        public void a(c.c.a.b.w e) {
            checkPlayerError(e);
            updateTrackButtonState();
            updateControlsVisibility(PlayerActivity.this);
        }

        @Override
        public void b() {
            // Opens a new segment at the current position and saves it as the lesson's resume
            // point.
            currentMillis = player.x();
			segmentStartMillis = currentMillis;
			DatabaseManager.getInstance(AppController.instance).saveSeekValue(timespan_id, player.v(), currentMillis);
			a0.c(segmentTotalMillis);
			a0.c(currentMillis);
        }

        @Override
        public void c(int reason) {
            m0.b(this, reason);
        }

        @Override
        public void a(k0 playbackParameters) {
			m0.a(this, playbackParameters);
		}

        @Override
        public void c(boolean playing) {
            // Playing opens a segment. Stopping closes it through reportProgress, but only if one
            // is open.
            if (playing) {
				segmentStartMillis = player.x();
            } else {
				// Playback has been paused
				if (segmentStartMillis != -1) {
					reportProgress();
				}
            }
            player.x();
			a0.c(segmentTotalMillis);
			a0.c(currentMillis);
        }
    }

    public class PlayerErrorMessageProvider implements c.c.a.b.i1.k<c.c.a.b.w> {

        public PlayerErrorMessageProvider() {
        }
    }

    public class PlayerSeekLogger extends m {
        public PlayerSeekLogger(g_2 trackSelector) {
            super(trackSelector);
        }

        @Override
        public void d(c.c.a.b.v0.b_2.a_2 eventTime) {
            String eventTimeString = a(eventTime, "seekStarted");
            Log.d(b, eventTimeString);
            reportProgressFor(PlayerActivity.this);
        }
    }

}
