/*
 * A single Robolectric run that walks the main flows and prints what happens: it starts the
 * activity, attaches a printing proxy as billing listener, initializes, registers one consumable
 * and one non-consumable product, buys one and hands back a cancelled result, shows the rate
 * dialog, then takes the activity through to destruction. It asserts nothing; its output is the
 * log lines and the "[Unity]" prints.
 */
package com.cydabex;

import android.app.Activity;

import com.ralnovio.plugins.miui.UnityRateUSPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The start: Robolectric is the Android host, and this class plays the Unity engine's part once,
 * on the device that HostBase sets up.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends HostBase {

    @Test
    public void run() throws Exception {
        // Prints the log lines recorded before the test body, then streams every later line
        // straight to stdout.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;

        // HostBase gave the device an ANDROID_ID and bound the Play billing stand-in (unpaid).
        ActivityController<LXMainActivity> controller = startActivity();

        // The Unity scripts' part.
        LXIABListener listener = (LXIABListener) Proxy.newProxyInstance(LXIABListener.class.getClassLoader(),
                new Class<?>[] {LXIABListener.class}, (proxy, method, args) -> {
                    // All LXIABListener methods return void, so answering null is enough; args is
                    // null for methods with no parameters, hence the empty array.
                    System.out.println("[Unity] " + method.getName() + " " + Arrays.toString(args == null ? new Object[0] : args));
                    return null;
                });
        LXIABManager iab = LXIABManager.getSingleton();
        iab.AddListener(listener);
        iab.Initialize();
        // Runs the main-looper tasks already queued, so anything Initialize posted there finishes
        // before the products are registered.
        idle(0);
        // Each entry holds its type and its data as a JSON string, not a nested object.
        JSONArray products = new JSONArray()
                .put(new JSONObject().put("type", LXIABProduct.CONSUME).put("data", new JSONObject().put("product_id", "gem_pack").put("price", "0.99").toString()))
                .put(new JSONObject().put("type", LXIABProduct.NONCONSUME).put("data", new JSONObject().put("product_id", "no_ads").put("price", "2.99").toString()));
        iab.InitializeProducts(new JSONObject().put("products", products).toString());
        iab.Purchase("gem_pack");
        // No purchase activity runs under Robolectric, so the result is delivered by hand; the
        // request code must match LXIABPurchase's constant.
        controller.get().onActivityResult(LXIABPurchase.REQUEST_PURCHASE_REQUEST_CODE, Activity.RESULT_CANCELED, store.answerUnpaid());

        UnityRateUSPlugin.getSingleton().showDialog("Enjoying the game?", "Tap a star to rate it.");
        System.out.println("[Unity] rate-us dialog showing: " + ShadowDialog.getLatestDialog().isShowing()
                + ", stars: " + UnityRateUSPlugin.getSingleton().getRatingStarValue());

        // Runs the teardown paths once the flows are done.
        controller.pause().resume().pause().stop().destroy();
    }
}
