// Stand-in for the YouTube Android Player API's player, which was never on a registry: it plays
// nothing; it records the video id and settings and reports the player states to the listeners.
package com.google.android.youtube.player;

final class StandInPlayer implements YouTubePlayer {

    String videoId;
    int positionMillis;
    boolean playing;
    boolean released;
    PlayerStyle style = PlayerStyle.DEFAULT;
    boolean showFullscreenButton = true;
    boolean fullscreen;
    int fullscreenControlFlags;
    PlaybackEventListener playbackEventListener;
    PlayerStateChangeListener playerStateChangeListener;

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("This YouTubePlayer has been released");
        }
    }

    @Override
    public void cueVideo(String videoId) {
        open(videoId, 0, false);
    }

    @Override
    public void loadVideo(String videoId) {
        open(videoId, 0, true);
    }

    @Override
    public void loadVideo(String videoId, int timeMillis) {
        open(videoId, timeMillis, true);
    }

    /**
     * Listeners hear every state at once, inside this call, and the position stays at timeMillis;
     * the real player reports these states later, as its service loads and plays the video.
     */
    private void open(String id, int timeMillis, boolean play) {
        checkNotReleased();
        if (playing) {
            playing = false;
            if (playbackEventListener != null) playbackEventListener.onStopped();
        }
        videoId = id;
        positionMillis = timeMillis;
        if (playerStateChangeListener != null) playerStateChangeListener.onLoading();
        if (id == null || id.isEmpty()) {
            if (playerStateChangeListener != null) playerStateChangeListener.onError(ErrorReason.NOT_PLAYABLE);
            return;
        }
        if (playerStateChangeListener != null) playerStateChangeListener.onLoaded(id);
        if (play) {
            playing = true;
            if (playerStateChangeListener != null) playerStateChangeListener.onVideoStarted();
            if (playbackEventListener != null) playbackEventListener.onPlaying();
        }
    }

    @Override
    public void pause() {
        checkNotReleased();
        if (playing) {
            playing = false;
            if (playbackEventListener != null) playbackEventListener.onPaused();
        }
    }

    @Override
    public void release() {
        if (released) return;
        if (playing) {
            playing = false;
            if (playbackEventListener != null) playbackEventListener.onStopped();
        }
        released = true;
        playbackEventListener = null;
        playerStateChangeListener = null;
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
        checkNotReleased();
        this.style = style;
    }

    @Override
    public void setShowFullscreenButton(boolean show) {
        checkNotReleased();
        showFullscreenButton = show;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        checkNotReleased();
        this.fullscreen = fullscreen;
    }

    @Override
    public void setFullscreenControlFlags(int flags) {
        checkNotReleased();
        fullscreenControlFlags = flags;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        checkNotReleased();
        playbackEventListener = listener;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        checkNotReleased();
        playerStateChangeListener = listener;
    }
}
