/*
 * Keyed by sku, so a later purchase with the same productId replaces the earlier one; the getters
 * return fresh lists in HashMap order, which is unspecified.
 */
package com.cydabex.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases that IabHelper read from Google Play, by sku.
 */
public class IabInventory {

    private final Map<String, IabPurchase> mPurchaseMap = new HashMap<String, IabPurchase>();

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>( mPurchaseMap.keySet() );
    }

    public List<IabPurchase> getAllPurchases() {
        return new ArrayList<IabPurchase>( mPurchaseMap.values() );
    }

    /**
     * Package-private, so only the billing code adds purchases.
     */
    void addPurchase( IabPurchase purchase ) {
        mPurchaseMap.put( purchase.getSku(), purchase );
    }
}
