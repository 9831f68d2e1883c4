// Stand-in for Play Core's in-app update manager and the Play Store behind it (an app store, not
// rebuilt here). The store side is the version code that it offers for this package and an install
// status, held in memory: by default it offers nothing newer. Only a test's own call to
// setStoreState changes them. Answers are computed against the installed version code.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {

    private static int sOfferedVersionCode = 0;
    private static int sInstallStatus = 0;

    public static void setStoreState(int offeredVersionCode, int installStatus) {
        sOfferedVersionCode = offeredVersionCode;
        sInstallStatus = installStatus;
    }

    private final Context mContext;

    AppUpdateManager(Context context) {
        mContext = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        try {
            int installed = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            int availability = sOfferedVersionCode > installed
                    ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
            // Play Core completes this task later; here it is already complete when returned.
            return Task.forResult(new AppUpdateInfo(availability, sOfferedVersionCode, sInstallStatus));
        } catch (Exception e) {
            return Task.forException(e);
        }
    }

    // Starts the store's update screen for this package.
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
        if (!info.isUpdateTypeAllowed(appUpdateType)) {
            return false;
        }
        // Play Core launches its own flow through an intent sender; this one starts a market
        // details view in the Play Store package.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        activity.startActivityForResult(intent.setPackage("com.android.vending"), requestCode);
        return true;
    }
}
