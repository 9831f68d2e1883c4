/*
 * Relays each broadcast it receives to one listener, with no arguments; whoever registers it
 * chooses the intent filter.
 */
package com.cydabex.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for com.android.vending.billing.PURCHASES_UPDATED, which Google Play sends when the
 * owned purchases change; it tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver( IabBroadcastListener listener ) {
        mListener = listener;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        // Neither context nor intent is examined, so every matching broadcast triggers the
        // listener in the same way.
        mListener.receivedBroadcast();
    }
}
