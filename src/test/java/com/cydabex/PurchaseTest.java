/*
 * Drives LXIABManager as the scripts would, through a proxy that records each listener callback as
 * a "name [args]" string, and checks those strings and the log text. initialize starts the
 * activity, sets the key, and registers gem as consumable and no_ads as non-consumable. The tests
 * then buy, hand purchase results to onActivityResult themselves, and compare the recorded events.
 */
package com.cydabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.cydabex.billing.IabBroadcastReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// In-app purchases, as the Unity scripts drive LXIABManager.
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends HostBase {

    /**
     * Callback records in call order, for example "OnPurchaseCompleted [gem, , true, ]".
     */
    private final List<String> events = new ArrayList<>();
    private LXMainActivity activity;

    private LXIABManager initialize(String key) throws Exception {
        activity = startActivity().get();
        LXIABManager iab = LXIABManager.getSingleton();
        iab.setIabKey(key);
        // The listener is added before Initialize so that the initialization callbacks are
        // recorded too.
        iab.AddListener((LXIABListener) Proxy.newProxyInstance(LXIABListener.class.getClassLoader(),
                new Class<?>[] {LXIABListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + " " + Arrays.toString(args == null ? new Object[0] : args));
                    return null;
                }));
        assertTrue(iab.Initialize());
        // Lets the setup and inventory work queued on the main looper finish before products are
        // registered.
        idle(0);
        JSONArray products = new JSONArray()
                .put(new JSONObject().put("type", LXIABProduct.CONSUME).put("data", "{\"product_id\":\"gem\"}"))
                .put(new JSONObject().put("type", LXIABProduct.NONCONSUME).put("data", "{\"product_id\":\"no_ads\"}"));
        assertTrue(iab.InitializeProducts(new JSONObject().put("products", products).toString()));
        return iab;
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024-bit keys are enough for the SHA1withRSA signatures these tests create and verify.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Test
    public void unpaidPurchaseCompletesAsFailure() throws Exception {
        LXIABManager iab = initialize("");
        // Initialization produces exactly these two callbacks, in this order, before any purchase.
        assertEquals(List.of("OnInitialize []", "OnInitializeIAP [true, ]"), events);
        assertTrue(logged("Check product : (gem) check [False]"));

        assertTrue(iab.Purchase("gem"));
        // The purchase launched a buy intent sender with LXIABPurchase's request code, which the
        // activity result below must reuse.
        assertEquals(LXIABPurchase.REQUEST_PURCHASE_REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // answerUnpaid builds the result intent; with RESULT_CANCELED, IabHelper reports "Purchase
        // not completed", which surfaces as a false completion.
        activity.onActivityResult(LXIABPurchase.REQUEST_PURCHASE_REQUEST_CODE, Activity.RESULT_CANCELED, store.answerUnpaid());

        // Indexes 2 and 3 follow the two initialization events.
        assertEquals("OnPrePurchase [gem, ]", events.get(2));
        assertTrue(events.get(3).startsWith("OnPurchaseCompleted [gem, , false, Purchase not completed"));
    }

    @Test
    public void paidPurchasesConsumeConsumablesAndNeedTheRightSignature() throws Exception {
        // A fresh key pair; its public half, base64-encoded without line breaks, becomes the key
        // that purchase signatures are checked against.
        KeyPair keys = newKeys();
        LXIABManager iab = initialize(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        events.clear();

        iab.Purchase("gem");
        // store.pay signs the purchase with the given private key; the matching key lets
        // verification pass.
        activity.onActivityResult(LXIABPurchase.REQUEST_PURCHASE_REQUEST_CODE, Activity.RESULT_OK, store.pay(keys.getPrivate()));
        // Lets the posted consumption of gem run; otherwise IabHelper's single operation flag
        // would still hold "consume" when no_ads is launched.
        idle(0);
        iab.Purchase("no_ads");
        activity.onActivityResult(LXIABPurchase.REQUEST_PURCHASE_REQUEST_CODE, Activity.RESULT_OK, store.pay(keys.getPrivate()));
        // No idle was needed before this: no_ads completes without leaving an operation pending,
        // as the expected events show.
        iab.Purchase("gem");
        // A key from a different pair makes verification fail with -1003 and the message
        // "Signature verification failed."
        activity.onActivityResult(LXIABPurchase.REQUEST_PURCHASE_REQUEST_CODE, Activity.RESULT_OK, store.pay(newKeys().getPrivate()));

        assertEquals(List.of("OnPrePurchase [gem, ]", "OnPurchaseCompleted [gem, , true, ]",
                "OnPrePurchase [no_ads, ]", "OnPurchaseCompleted [no_ads, , true, ]",
                "OnPrePurchase [gem, ]", "OnPurchaseCompleted [gem, , false, Signature verification failed.]"), events);

        // The store's update broadcast queries the inventory again: the consumed gem is gone, and
        // the badly signed one is not counted.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle(0);
        assertTrue(logged("Check product : (no_ads) check [True]"));
        assertTrue(logged("IabInventory purchases count : 1"));
    }

    @Test
    public void badInputAndReleaseRefusePurchases() throws Exception {
        LXIABManager iab = initialize("");
        // Truncated JSON is refused with false instead of an exception.
        assertFalse(iab.InitializeProducts("{\"products\":"));
        // A sku that was never registered as a product is refused.
        assertFalse(iab.Purchase("unknown"));

        // After Release, purchases are refused, one service connection has been unbound, and no
        // IabBroadcastReceiver is still registered.
        iab.Release();
        assertFalse(iab.Purchase("gem"));
        ShadowApplication host = shadowOf(app);
        assertEquals(1, host.getUnboundServiceConnections().size());
        for (ShadowApplication.Wrapper receiver : host.getRegisteredReceivers()) {
            assertFalse(receiver.broadcastReceiver instanceof IabBroadcastReceiver);
        }
    }
}
