// Stand-in for Play in-app updates' InstallStateUpdatedListener (an app store service, which
// can't run here).
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
