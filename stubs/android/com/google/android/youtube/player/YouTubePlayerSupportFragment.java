// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment, which was never on a
// registry: an androidx Fragment whose view is an empty frame. Once initialize() has been called
// and the fragment is started, it hands the listener a StandInPlayer (plays nothing).
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener onInitializedListener;
    private StandInPlayer player;
    private boolean started;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        this.onInitializedListener = listener;
        deliverPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        deliverPlayer();
    }

    @Override
    public void onStop() {
        started = false;
        super.onStop();
    }

    // A player is handed out once the fragment is started, one per view.
    private void deliverPlayer() {
        // The listener runs synchronously from initialize() or onStart(), and
        // onInitializationFailure is never called; the real fragment first connects to the YouTube
        // app's service and reports failures such as SERVICE_MISSING.
        if (onInitializedListener == null || player != null || !started || getView() == null) {
            return;
        }
        player = new StandInPlayer();
        onInitializedListener.onInitializationSuccess(this, player, false);
    }

    @Override
    public void onDestroyView() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroyView();
    }
}
