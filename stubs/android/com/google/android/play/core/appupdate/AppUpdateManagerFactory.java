// Stand-in for Play in-app updates' AppUpdateManagerFactory (an app store service, which can't run
// here). The stand-in store offers NO update unless a test calls setAvailableVersionCode with a
// version code above the installed one; that call also resets the install status.
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.install.model.InstallStatus;

public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new StandInAppUpdateManager(context);
    }

    public static void setAvailableVersionCode(int versionCode) {
        StandInAppUpdateManager.availableVersionCode = versionCode;
        StandInAppUpdateManager.installedUpdateVersionCode = 0;
        StandInAppUpdateManager.installStatus = InstallStatus.UNKNOWN;
    }
}
