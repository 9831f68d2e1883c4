/*
 * Checks under Robolectric that the main activity asks for an in-app update at start and starts
 * the immediate update flow only when a newer version code is offered.
 * AppUpdateManager.setStoreState sets the offer and the install status. The installed version code
 * is 1, so an offer of 2 counts as available, while the default offer of 0 does not.
 */
package com.cydabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.InstallStatus;
import com.ralnovio.cydabex.LXSystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

// Google Play in-app update.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends HostBase {

    @Test
    public void startFindsNoUpdateByDefault() {
        // With no offer set, the check logs not available and starts nothing.
        ShadowActivity activity = shadowOf(startActivity().get());
        assertTrue(logged("[Not Available]"));
        assertNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void availableUpdateStartsImmediateFlowAndLogsItsResult() {
        AppUpdateManager.setStoreState(2, 0);
        ShadowActivity activity = shadowOf(startActivity().get());

        ShadowActivity.IntentForResult flow = activity.getNextStartedActivityForResult();
        assertEquals(LXSystemUtil.REQUEST_CODE_GOOGLEPLAY_UPDATE, flow.requestCode);
        // Each result is only logged; neither one starts the flow again.
        activity.receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        assertTrue(logged("(checkGooglePlayUpdate) result : canceled"));
        activity.receiveResult(flow.intent, Activity.RESULT_OK, null);
        assertTrue(logged("(checkGooglePlayUpdate) result : ok"));
        assertNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void downloadedUpdateStartsAgainOnResume() {
        // With install status DOWNLOADED and an offer of 2, the flow starts at create and once
        // more on resume; the final null shows there is no third start.
        AppUpdateManager.setStoreState(2, InstallStatus.DOWNLOADED);
        ActivityController<LXMainActivity> controller = Robolectric.buildActivity(LXMainActivity.class).create();
        ShadowActivity activity = shadowOf(controller.get());
        assertEquals(LXSystemUtil.REQUEST_CODE_GOOGLEPLAY_UPDATE, activity.getNextStartedActivityForResult().requestCode);

        controller.start().resume();
        assertEquals(LXSystemUtil.REQUEST_CODE_GOOGLEPLAY_UPDATE, activity.getNextStartedActivityForResult().requestCode);
        assertNull(activity.getNextStartedActivityForResult());
    }
}
