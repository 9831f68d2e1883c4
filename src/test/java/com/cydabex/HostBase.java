/*
 * Shared setup for the Robolectric tests. Before each test it clears singletons by reflection so
 * no state leaks between tests, sets AppUpdateManager's store state, writes a fixed ANDROID_ID,
 * and maps the Play billing bind intent to a PlayStoreBillingService instance that
 * IabHelper.startSetup then connects to. Subclasses call startActivity, use idle to run queued
 * main-looper work, and use logged to assert on log text.
 */
package com.cydabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayStoreBillingService;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.ralnovio.cydabex.LXSystemUtil;
import com.ralnovio.plugins.miui.UnityRateUSPlugin;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The host's part that every test shares, as the start plays it: singletons from an earlier test
 * dropped, an ANDROID_ID, and the Play billing stand-in bound as the Play Store's service.
 */
public abstract class HostBase {

    protected static final String ANDROID_ID = "0123456789abcdef";

    protected Application app;
    protected PlayStoreBillingService store;

    @Before
    public void setUpHost() {
        // Without this reset, getSingleton would hand back the instances created in a previous
        // test.
        ReflectionHelpers.setStaticField(LXSystemUtil.class, "_singleton", null);
        ReflectionHelpers.setStaticField(LXIABManager.class, "_singleton", null);
        ReflectionHelpers.setStaticField(UnityRateUSPlugin.class, "_singleton", null);
        AppUpdateManager.setStoreState(0, 0);

        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        store = new PlayStoreBillingService(app);
        // Robolectric matches this against the intent that IabHelper binds with, action and
        // package both, and then hands the store's binder to its ServiceConnection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    protected void putMetaData(String name, String value) {
        // Writes into the installed package's application meta-data in place.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString(name, value);
    }

    // Builds and resumes the main activity, and lets the delegates initialize.
    protected ActivityController<LXMainActivity> startActivity() {
        // setup() takes the activity through create, start and resume to visible.
        ActivityController<LXMainActivity> controller = Robolectric.buildActivity(LXMainActivity.class).setup();
        // 100 ms of main-looper time lets work posted during startup, including delayed posts,
        // run.
        idle(100);
        return controller;
    }

    protected static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then;
        // idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Substring match over all log messages recorded so far in the test.
     */
    protected static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
