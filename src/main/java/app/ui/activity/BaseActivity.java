/*
 * A base activity that gives every subclass the shared request client and the preference store as
 * public fields.
 */
package app.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evsario.insight.AppController;

import app.net.RequestClient;
import app.storage.UserPreferences;

/**
 * Base for the app's activities. The request client and the preference store are set before the
 * superclass call, so a subclass can use both as soon as its own onCreate runs.
 */
public class BaseActivity extends AppCompatActivity {
    public RequestClient apiClient;
    public UserPreferences userPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        apiClient = AppController.getRequestClient();
        userPrefs = UserPreferences.getInstance(this);
        // Assigning both before super.onCreate also covers fragments that are restored during that
        // call and reach into the activity.
        super.onCreate(savedInstanceState);
    }
}
