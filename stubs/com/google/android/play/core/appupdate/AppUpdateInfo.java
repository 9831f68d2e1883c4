// Stand-in for Play Core's update info (served by no registry here): what the Play Store answered
// for this package.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {

    private final int mUpdateAvailability;
    private final int mAvailableVersionCode;
    private final int mInstallStatus;

    AppUpdateInfo(int updateAvailability, int availableVersionCode, int installStatus) {
        mUpdateAvailability = updateAvailability;
        mAvailableVersionCode = availableVersionCode;
        mInstallStatus = installStatus;
    }

    public int updateAvailability() {
        return mUpdateAvailability;
    }

    public int availableVersionCode() {
        return mAvailableVersionCode;
    }

    // An available update may be installed either way; no other answer allows one.
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        // The requested type is ignored here, unlike Play Core, where each update type is allowed
        // or refused on its own.
        return mUpdateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }

    public int installStatus() {
        return mInstallStatus;
    }
}
