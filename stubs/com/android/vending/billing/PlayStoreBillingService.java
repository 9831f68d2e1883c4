// Stand-in for the Play Store's in-app billing service (a billing service, not rebuilt here). It
// holds the owned purchases in memory and answers unpaid: the buy screen's answer is a canceled
// purchase and nothing is owned. Only a test's own call to pay makes the pending purchase paid; the
// store then records it, signed with the key that the test hands it, and consuming removes it. It
// holds no key of its own.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context mContext;
    // sku -> {purchase data, signature, purchase token}
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private String mPendingSku;
    private String mPendingPackage;
    private String mPendingPayload;
    private int mOrderCount = 0;

    public PlayStoreBillingService(Context context) {
        mContext = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" passes here, while the Play Store also answers OK for "subs" where
        // subscriptions are supported.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // The API version and type are not checked here, unlike the Play Store, which answers an
        // unsupported one with an error code.
        Bundle answer = new Bundle();
        if (mOwned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return answer;
        }
        mPendingSku = sku;
        mPendingPackage = packageName;
        mPendingPayload = developerPayload;
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    // The buy screen's answer when the buyer leaves it without paying (activity result: canceled).
    public Intent answerUnpaid() {
        mPendingSku = null;
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
    }

    // For a test's own call only: the pending purchase is paid and owned, signed with the given key
    // (activity result: ok).
    public Intent pay(PrivateKey signingKey) throws Exception {
        mOrderCount++;
        String token = "token." + mPendingSku + "." + mOrderCount;
        String data = new JSONObject()
                .put("orderId", "GPA.stand-in." + mOrderCount)
                .put("packageName", mPendingPackage)
                .put("productId", mPendingSku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", mPendingPayload)
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(signingKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(mPendingSku, new String[] {data, signature, token});
        mPendingSku = null;
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }
}
