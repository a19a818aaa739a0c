// Stand-in for Play in-app updates' InstallState (an app store service, which can't run here):
// the state the stand-in AppUpdateManager reports to its listeners.
package com.google.android.play.core.install;

public class InstallState {

    private final int installStatus;

    /**
     * Holds status only, no byte counts.
     */
    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }
}
