package app.ui.fragment;

import android.os.Bundle;
import android.os.RemoteException;

import c.c.a.e.w.a0;
import c.c.a.g.a.YouTubeInitializationResult;
import c.c.a.g.a.YouTubePlayer;
import c.c.a.g.a.YouTubePlayerSupportFragment;
import c.c.a.g.a.h.k;
import c.c.a.g.a.h.m;
import c.c.a.g.a.h.n;

import com.evsario.insight.AppController;
import com.evsario.insight.R;

/**
 * YouTube player fragment that keeps the player once it is ready. It remembers videoId so the
 * video can be applied after initialization.
 */
public final class VideoPlayerFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {

    public YouTubePlayer youTubePlayer;
    public String videoId;
    public boolean autoPlay;
    public boolean cuePending = false;
    public boolean playOnInit = false;

    /**
     * Does nothing before a player exists. A RemoteException is rethrown wrapped in k.
     */
    public void release() {
        if (youTubePlayer != null) {
            n youTubePlayerImpl = (n) youTubePlayer;

            try {
                youTubePlayerImpl.b.g();
            } catch (RemoteException error) {
                throw new k(error);
            }
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
        this.youTubePlayer = player;
        if (playOnInit) {
            YouTubePlayer.a_2 listener = new YouTubePlayer.a_2() {
            };
            n youTubePlayerImpl = (n) player;
            try {
                youTubePlayerImpl.b.a(new m(youTubePlayerImpl, listener));
            } catch (RemoteException error) {
                throw new k(error);
            }
            try {
                n styledPlayerImpl = (n) player;
                try {
                    styledPlayerImpl.b.a(2);
                } catch (RemoteException error) {
                    throw new k(error);
                }
            } catch (Exception e) {
            }
        } else {

            n youTubePlayerImpl = (n) player;

            try {
                youTubePlayerImpl.b.b(false);
            } catch (RemoteException error) {
                throw new k(error);
            }
        }

        // A restored player keeps its state, so no video is loaded. cuePending decides which call
        // loads the video and is cleared after one use.
        if (!restored && videoId != null) {
            if (cuePending) {
                try {
                    ((n) player).a(videoId);
                } catch (Exception e) {
                }
                cuePending = false;
            } else {
                try {
                    n youTubePlayerImpl = (n) player;
                    try {
                        youTubePlayerImpl.b.b(videoId, 0);
                    } catch (RemoteException error) {
                        throw new k(error);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String DEVELOPER_KEY = AppController.instance.getString(R.string.google_api_key);
        a0.a(DEVELOPER_KEY, (Object) "Developer key cannot be null or empty");
        Z = DEVELOPER_KEY;
        a0_2 = this;
        J();
    }

    @Override
    public void onDestroyView() {
        // Exceptions are ignored so that super.onDestroyView() always runs.
        if (youTubePlayer != null) {
            try {
                ((n) youTubePlayer).a(true);
            } catch (Exception e) {
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // With no player, later setVideo calls only store the id.
        youTubePlayer = null;
    }

    public void setVideo(String id) {
        // A new non-null id is stored and applied at once if the player exists. Otherwise
        // onInitializationSuccess applies it.
        if (id != null && !id.equals(videoId)) {
            videoId = id;
            if (youTubePlayer != null) {
                try {
                    ((n) youTubePlayer).a(id);
                } catch (Exception e) {
                }
            }
        } else {
            ((n) youTubePlayer).a("");
        }
    }
}
