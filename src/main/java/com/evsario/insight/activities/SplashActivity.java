/*
 * Shows a splash screen that fades in two images with one shared 500 ms animation and attaches a
 * SplashAnimationListener built with this activity. openNextScreen picks the next screen from the
 * inherited userPrefs login state, then finishes the splash so it leaves the back stack.
 */
package com.evsario.insight.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.activity.BaseActivity;
import app.ui.activity.SplashAnimationListener;

import com.evsario.insight.R;

/**
 * Shows the splash screen for the app.
 *
 */
public class SplashActivity extends BaseActivity {

	public LinearLayout contentLayout;
	public ImageView ovalImage;
	public ImageView triangleImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        contentLayout = findViewById(R.id.llContent);
        ovalImage = findViewById(R.id.ivOval);
        triangleImage = findViewById(R.id.ivTriangle);
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.translucent_in);
        // Overrides any duration set in the animation resource.
        animation.setDuration(500);
        ovalImage.setVisibility(View.VISIBLE);
        triangleImage.setVisibility(View.VISIBLE);
        // Both images run the same Animation instance, so they stay in step.
        ovalImage.startAnimation(animation);
        triangleImage.startAnimation(animation);
        animation.setAnimationListener(new SplashAnimationListener(
                SplashActivity.this));
    }
	
	/**
	 * Empty body drops the default back handling, so Back does nothing on the splash.
	 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * Opens the main screen when a session exists, otherwise the login screen.
	 */
    public void openNextScreen() {
        Intent intent;
        if(userPrefs.isUserLoggedIn()) {
            intent = new Intent(SplashActivity.this, MainActivity.class);
        }else {
            intent = new Intent(SplashActivity.this, LoginActivity.class);
        }
        startActivity(intent);
        // Finishing the splash means Back from the next screen does not come back here.
        SplashActivity.this.finish();
    }

}
