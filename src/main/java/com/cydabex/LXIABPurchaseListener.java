/*
 * Callbacks an owner receives from the purchase object: setup outcome, billing availability, owned
 * purchases after an inventory query, parsed products, and each purchase's start and completion,
 * mostly answering with a boolean.
 */
package com.cydabex;

import com.cydabex.billing.IabPurchase;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What LXIABPurchase reports to its owner.
 */
public interface LXIABPurchaseListener {

    boolean OnInitializeCompleted( boolean result, String errorMessage );

    boolean OnInitializeIAP( boolean success, String errorMessage );

    void OnQueryInventory( Collection<IabPurchase> purchaseList );

    boolean OnInitializeProducts( ArrayList<LXIABProduct> products );

    boolean OnPurchase( String callback, LXIABProduct product );

    boolean OnPurchaseCompleted( String callback, LXIABProduct product, boolean result, String errorMessage );
}
