/*
 * Runs the app under Robolectric with the API server started, following each activity that the
 * current one launches until one settles, then prints that activity's visible text. Each launched
 * intent is turned back into an activity class and built with setup(). That runs the activity
 * through its created, started and resumed stages before the looper idles again.
 */
package com.evsario.insight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import stubs.android.AndroidKeyStore;
import stubs.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric, lets
 * the main looper run through the splash, and prints the activity that is showing and the texts on
 * its screen. Not a test: surefire's name patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The server must be up before the first activity is built, because the launcher's startup
        // may already send requests.
        ApiServer.start();
        AndroidKeyStore.install();
        // The launcher activity comes from the manifest through the package manager, so the launch
        // intent is found without naming any class. asSubclass throws if the named component is
        // not an Activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next;
        // Idling 2 s of looper time lets delayed starts, such as a splash's, fire. The loop stops
        // at the first activity that launches nothing within its 2 s.
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // getNextStartedActivity consumes the intent, so each launched screen is followed
            // once.
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Showing: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints each visible TextView (including subclasses such
     * as Button and EditText) that has text, indented under the "Showing" line.
     */
    static void print(View view) {
        // A view that is INVISIBLE or GONE is skipped with its whole subtree, so text inside
        // hidden layouts is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
