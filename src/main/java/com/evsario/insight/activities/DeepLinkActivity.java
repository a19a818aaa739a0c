/*
 * Passes VIEW intents on to GhostActivity. When the link path contains "inappmsg", each query
 * parameter is copied as a string extra into an intent for GhostActivity, which is then started.
 * In every case this activity finishes straight away without setting a layout.
 */
package com.evsario.insight.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Set;

public class DeepLinkActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getAction())
                && Intent.ACTION_VIEW.equals(getIntent().getAction())) {

            Uri data = intent.getData();

            if (data != null && !TextUtils.isEmpty(data.getPath()) && data.getPath().contains("inappmsg")) {
                //calling ghost activity here

                Intent ghostIntent = new Intent(this, GhostActivity.class);
                Set<String> paramKeys = data.getQueryParameterNames();
                // Each key carries its first value: ?a=1&b=2 gives extras a="1" and b="2".
                for (String key : paramKeys) {
                    ghostIntent.putExtra(key, data.getQueryParameter(key));
                }
                startActivity(ghostIntent);

            }
        }
        finish();
    }
}
