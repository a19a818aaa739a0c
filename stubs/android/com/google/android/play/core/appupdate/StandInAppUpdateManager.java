// Stand-in for Play in-app updates' store-backed AppUpdateManager (an app store service, which
// can't run here). An update is available while the store's version code (0 = none; set by a test
// through AppUpdateManagerFactory.setAvailableVersionCode) is above the installed one. Starting
// the flow stands for the user accepting it: the download is reported to the listeners on the main
// thread (PENDING, DOWNLOADING, DOWNLOADED for a flexible update); completeUpdate installs it.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

final class StandInAppUpdateManager implements AppUpdateManager {

    static int availableVersionCode;
    static int installedUpdateVersionCode;
    static int installStatus = InstallStatus.UNKNOWN;

    private final Context context;
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    StandInAppUpdateManager(Context context) {
        this.context = context;
    }

    private int installedVersionCode() {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return Math.max(versionCode, installedUpdateVersionCode);
    }

    @Override
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        int availability;
        if (installStatus == InstallStatus.PENDING || installStatus == InstallStatus.DOWNLOADING
                || installStatus == InstallStatus.DOWNLOADED || installStatus == InstallStatus.INSTALLING) {
            availability = UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
        } else if (availableVersionCode > installedVersionCode()) {
            availability = UpdateAvailability.UPDATE_AVAILABLE;
        } else {
            availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
        }
        return Tasks.forResult(new AppUpdateInfo(availability, installStatus));
    }

    @Override
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity,
                                            int requestCode) {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
            return false;
        }
        // The activity and requestCode go unused: no result reaches onActivityResult, unlike the
        // library's flow, which reports the user's choice there.
        mainHandler.post(() -> {
            report(InstallStatus.PENDING);
            report(InstallStatus.DOWNLOADING);
            report(InstallStatus.DOWNLOADED);
            if (appUpdateType == AppUpdateType.IMMEDIATE) {
                install();
            }
        });
        return true;
    }

    private void report(int status) {
        installStatus = status;
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(new InstallState(status));
        }
    }

    private void install() {
        report(InstallStatus.INSTALLING);
        installedUpdateVersionCode = availableVersionCode;
        report(InstallStatus.INSTALLED);
    }

    @Override
    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Task<Void> completeUpdate() {
        if (installStatus != InstallStatus.DOWNLOADED) {
            return Tasks.forException(new IllegalStateException("No downloaded update to install"));
        }
        // Installing only records the version and reports INSTALLING then INSTALLED; the library's
        // completeUpdate restarts the app instead.
        install();
        return Tasks.forResult(null);
    }
}
