/*
 * Ends each roll-number watermark pass: when the slide animation finishes after its repeats, it
 * hides the overlay and schedules the activity's runnable to show it again ten minutes later,
 * unless the activity is finishing.
 */
package com.evsario.insight.exoplayer;

import android.view.View;
import android.view.animation.Animation;

public class RollNumberAnimationListener implements Animation.AnimationListener {
	
	public RollNumberAnimationListener(PlayerActivity playerActivity) {
		this.playerActivity = playerActivity;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if(playerActivity.isFinishing()) return;
		playerActivity.rollNumberLayout.clearAnimation();
		playerActivity.rollNumberLayout.setVisibility(View.GONE);
		playerActivity.rollNumberHandler.postDelayed(playerActivity.runnable, 10 * 60 * 1000);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
	public final PlayerActivity playerActivity;
}
