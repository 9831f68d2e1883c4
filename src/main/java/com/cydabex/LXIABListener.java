/*
 * Callbacks for the billing lifecycle; the tests see OnPrePurchase followed by OnPurchaseCompleted
 * for the same product on every purchase.
 */
package com.cydabex;

/**
 * Implemented by the Unity scripts (through a proxy). LXIABManager calls these by name and argument
 * count.
 */
public interface LXIABListener {

    void OnInitialize();

    void OnInitializeFail( String errorMessage );

    void OnInitializeIAP( boolean success, String errorMessage );

    void OnPrePurchase( String callback, String data );

    void OnPurchaseCompleted( String callback, String data, boolean result, String errorMessage );
}
