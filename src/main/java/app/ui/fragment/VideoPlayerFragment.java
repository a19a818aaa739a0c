/*
 * Embeds a YouTube player that shows one video by id. onCreate starts the player's asynchronous
 * initialization with the API key from resources. Until onInitializationSuccess stores the player,
 * setVideo only records the id. On success, unless the player was restored, that id is loaded and
 * played from the start, or only cued when cuePending is set. Once a player exists, setVideo cues
 * new ids directly, release pauses playback, and onDestroyView releases the player.
 */
package app.ui.fragment;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import com.evsario.insight.AppController;
import com.evsario.insight.R;

public final class VideoPlayerFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {

    public YouTubePlayer youTubePlayer;
    public String videoId;
    public boolean autoPlay;
    /**
     * When set, the first video after initialization is cued without playing. It is cleared after
     * use, so later initializations load and play.
     */
    public boolean cuePending = false;
    /**
     * Chooses the controls at initialization. When set, an empty playback listener and fullscreen
     * control flags are applied; otherwise the fullscreen button is hidden.
     */
    public boolean playOnInit = false;

    /**
     * Does nothing before a player exists.
     */
    public void release() {
        if (youTubePlayer != null) {
            youTubePlayer.pause();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
        // Kept so setVideo, release and onDestroyView can reach the player later.
        this.youTubePlayer = player;
        if (playOnInit) {
            YouTubePlayer.PlaybackEventListener listener = new YouTubePlayer.PlaybackEventListener() {
                @Override public void onPlaying() {}
                @Override public void onPaused() {}
                @Override public void onStopped() {}
                @Override public void onBuffering(boolean isBuffering) {}
                @Override public void onSeekTo(int newPositionMillis) {}
            };
            player.setPlaybackEventListener(listener);
            try {
                player.setFullscreenControlFlags(2);
            } catch (Exception e) {
            }
        } else {

            player.setShowFullscreenButton(false);
        }

        // A restored player already has its video, so the stored id is applied only to a fresh
        // player, and only if setVideo gave an id before initialization finished.
        if (!restored && videoId != null) {
            if (cuePending) {
                try {
                    player.cueVideo(videoId);
                } catch (Exception e) {
                }
                cuePending = false;
            } else {
                try {
                    // loadVideo starts playback at 0 ms, whereas cueVideo above only prepares the
                    // video.
                    player.loadVideo(videoId, 0);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String developerKey = AppController.instance.getString(R.string.google_api_key);
        initialize(developerKey, this);
    }

    @Override
    public void onDestroyView() {
        if (youTubePlayer != null) {
            try {
                // The player is released before the superclass tears down the view.
                youTubePlayer.release();
            } catch (Exception e) {
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Without a player, setVideo only stores ids and release does nothing.
        youTubePlayer = null;
    }

    public void setVideo(String id) {
        // A repeat of the current id is ignored, so the video is not cued again.
        if (id != null && !id.equals(videoId)) {
            videoId = id;
            if (youTubePlayer != null) {
                try {
                    youTubePlayer.cueVideo(id);
                } catch (Exception e) {
                }
            }
        } else if (id == null) {
            // A null id clears the player and forgets the stored id, so the same id given later
            // is applied again.
            videoId = id;
            if (youTubePlayer != null)
                youTubePlayer.cueVideo("");
        }
    }
}
