/*
 * Parses the purchase JSON once, in the constructor, into final fields that the getters return
 * unchanged.
 */
package com.cydabex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it in its purchase data JSON.
 */
public class IabPurchase {

    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * Keys missing from the JSON do not throw, because optString is used; only text that fails to
     * parse as a JSON object throws JSONException, which IabHelper maps to -1002.
     */
    public IabPurchase( String itemType, String jsonPurchaseInfo ) throws JSONException {
        JSONObject info = new JSONObject( jsonPurchaseInfo );
        mItemType = itemType;
        mOrderId = info.optString( "orderId" );
        mSku = info.optString( "productId" );
        mDeveloperPayload = info.optString( "developerPayload" );
        mToken = info.optString( "purchaseToken" );
    }

    public String getItemType() { return mItemType; }

    public String getOrderId() { return mOrderId; }

    public String getSku() { return mSku; }

    public String getDeveloperPayload() { return mDeveloperPayload; }

    public String getToken() { return mToken; }
}
