/*
 * Chains the splash sequence. When the first animation ends, the content layout is made visible
 * with the translucent_in animation, and openNextScreen runs 1200 ms later. Start and repeat
 * events are ignored.
 */
package app.ui.activity;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evsario.insight.R;
import com.evsario.insight.activities.SplashActivity;

public class SplashAnimationListener implements Animation.AnimationListener {
    public final SplashActivity activity;

    public SplashAnimationListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (activity.isFinishing()) return;
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.translucent_in);
        activity.contentLayout.setVisibility(View.VISIBLE);
        activity.contentLayout.startAnimation(anim);
        // The 1200 ms delay counts from the end of the first animation, so it overlaps the fade-in
        // that has just started.
        new Handler().postDelayed(activity::openNextScreen, 1200);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
