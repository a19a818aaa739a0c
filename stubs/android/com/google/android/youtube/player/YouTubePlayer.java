// Stand-in for the YouTube Android Player API's YouTubePlayer, which was never on a registry: the
// public names the app calls. The player behind it (StandInPlayer) plays nothing.
package com.google.android.youtube.player;

/**
 * Holds only the calls the app makes; the real interface also has play, seekToMillis,
 * getCurrentTimeMillis and playlist loading, among others.
 */
public interface YouTubePlayer {

    void cueVideo(String videoId);

    void loadVideo(String videoId);

    void loadVideo(String videoId, int timeMillis);

    void release();

    void pause();

    void setPlayerStyle(PlayerStyle style);

    void setShowFullscreenButton(boolean show);

    void setFullscreen(boolean fullscreen);

    void setFullscreenControlFlags(int flags);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    enum PlayerStyle {
        DEFAULT, MINIMAL, CHROMELESS
    }

    enum ErrorReason {
        NOT_PLAYABLE, INTERNAL_ERROR, UNKNOWN
    }
}
