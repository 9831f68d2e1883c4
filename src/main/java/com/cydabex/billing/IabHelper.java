/*
 * startSetup binds the service and reports once isBillingSupported answers; only after a
 * successful setup may the caller query inventory, launch a purchase or consume. mAsyncOperation
 * acts as a single-slot lock: each of those three operations sets it and clears it when it ends,
 * and any second start in the meantime throws IabAsyncInProgressException. A purchase spans two
 * calls: launchPurchaseFlow starts the buy activity and stores the listener and request code, and
 * the host must pass its onActivityResult on to handleActivityResult to finish it. dispose unbinds
 * and drops the pending purchase listener.
 */
package com.cydabex.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API version 3) as an app does: it binds to the Play
 * Store's service, asks it for buy intents, owned purchases and consumption, and checks each
 * purchase's signature against the app's public key (RSA, base64 X.509). One asynchronous operation
 * runs at a time; the queries and consumption report on the main looper.
 */
public class IabHelper {

    /**
     * 0 and 3 are billing service response codes; the negative codes are produced inside this
     * class for its own local failures.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Only the inapp item type is used: every service call and every parsed purchase is tagged
     * with it.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle and intent-extra keys under which the service returns its response code, the buy
     * intent, and the purchase JSON with its signature.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * Sent with every service call, including the isBillingSupported check during setup.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished( IabResult result );
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished( IabResult result, IabInventory inv );
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished( IabResult result, IabPurchase info );
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished( IabPurchase purchase, IabResult result );
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException( String message ) {
            super( message );
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Inventory queries and consumption are posted here, so they run later on the main thread
     * rather than inside the caller's call, and their listeners fire there.
     */
    private final Handler mHandler = new Handler( Looper.getMainLooper() );
    private boolean mDebugLog = false;
    /**
     * Null until onServiceConnected and again after disconnection or dispose; the operations need
     * it set, so they belong after a successful setup.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Name of the running asynchronous operation, or null when none is running.
     */
    private String mAsyncOperation;
    /**
     * Request code of the outstanding buy intent; handleActivityResult ignores results that carry
     * any other code.
     */
    private int mRequestCode;
    /**
     * Set only while a launched buy intent awaits its result; its null state is also how
     * handleActivityResult knows nothing is pending.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper( Context context, String base64PublicKey ) {
        mContext = context;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging( boolean enable ) {
        mDebugLog = enable;
    }

    private void logDebug( String message ) {
        if( mDebugLog ) {
            Log.d( TAG, message );
        }
    }

    /**
     * The listener is called at once with code 3 when bindService refuses; otherwise it is called
     * from onServiceConnected, which runs again after a reconnect and so reports again.
     */
    public void startSetup( final OnIabSetupFinishedListener listener ) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected( ComponentName name ) {
                // The connection stays bound, so the system may reconnect later and call
                // onServiceConnected again.
                mService = null;
            }

            @Override
            public void onServiceConnected( ComponentName name, IBinder service ) {
                mService = IInAppBillingService.Stub.asInterface( service );
                // Starting at 3 means a null interface from asInterface reports billing as
                // unavailable instead of success.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if( mService != null ) {
                        response = mService.isBillingSupported( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP );
                    }
                } catch( RemoteException e ) {
                    // A binder failure maps to -1001, and the listener is still called.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug( "Billing v3 support: " + response );
                // Only response 0 counts as success; for example a service answer of 3 gives the
                // message "Billing v3 is not supported (3)." and isSuccess false.
                listener.onIabSetupFinished( new IabResult( response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not supported (" + response + ")." ) );
            }
        };

        // An explicit package is required because bindService rejects implicit service intents on
        // newer Android; it also restricts the binding to the Play Store.
        Intent intent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
        if( !mContext.bindService( intent, mServiceConn, Context.BIND_AUTO_CREATE ) ) {
            // Cleared so that dispose does not unbind a connection that never bound.
            mServiceConn = null;
            listener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device." ) );
        }
    }

    /**
     * A second call finds mServiceConn null and skips unbindService, which throws for a connection
     * that is not registered.
     */
    public void dispose() {
        if( mServiceConn != null ) {
            mContext.unbindService( mServiceConn );
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * For example, queryInventoryAsync started while a purchase awaits its result throws "Can't
     * start refresh inventory while launchPurchaseFlow is in progress." and leaves the running
     * operation's flag as it was.
     */
    private void flagStartAsync( String operation ) throws IabAsyncInProgressException {
        if( mAsyncOperation != null ) {
            throw new IabAsyncInProgressException( "Can't start " + operation + " while " + mAsyncOperation + " is in progress." );
        }
        mAsyncOperation = operation;
    }

    /**
     * Each operation calls this before invoking its listener, so a listener may safely start the
     * next operation, such as consumeAsync after a purchase.
     */
    private void flagEndAsync() {
        mAsyncOperation = null;
    }

    public void queryInventoryAsync( final QueryInventoryFinishedListener listener ) throws IabAsyncInProgressException {
        flagStartAsync( "refresh inventory" );
        // The flag is already set when this is posted, so other starts keep throwing until the
        // runnable has run.
        mHandler.post( new Runnable() {
            @Override
            public void run() {
                IabInventory inventory = new IabInventory();
                IabResult result = queryPurchases( inventory );
                flagEndAsync();
                listener.onQueryInventoryFinished( result, inventory );
            }
        } );
    }

    // Owned purchases whose signature does not verify are left out of the inventory.
    private IabResult queryPurchases( IabInventory inventory ) {
        try {
            // The null continuation token requests the first page of owned purchases.
            Bundle owned = mService.getPurchases( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null );
            int response = owned.getInt( RESPONSE_CODE );
            // A non-zero service code returns at once with that code, leaving the inventory empty.
            if( response != BILLING_RESPONSE_RESULT_OK ) {
                return new IabResult( response, "Error refreshing inventory (querying owned items)." );
            }
            // The two lists are parallel: entry i of the signatures belongs to entry i of the
            // data.
            ArrayList<String> dataList = owned.getStringArrayList( RESPONSE_INAPP_PURCHASE_DATA_LIST );
            ArrayList<String> signatureList = owned.getStringArrayList( RESPONSE_INAPP_SIGNATURE_LIST );
            for( int i = 0 ; i < dataList.size() ; i++ ) {
                // Only verified entries are parsed and added. For example, with two owned items
                // where one was signed by another key, the inventory holds one item and the result
                // is still success.
                if( verifyPurchase( dataList.get( i ), signatureList.get( i ) ) ) {
                    inventory.addPurchase( new IabPurchase( ITEM_TYPE_INAPP, dataList.get( i ) ) );
                } else {
                    Log.w( TAG, "Purchase signature verification failed: " + dataList.get( i ) );
                }
            }
            return new IabResult( BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful." );
        } catch( RemoteException e ) {
            return new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory." );
        } catch( JSONException e ) {
            return new IabResult( IABHELPER_BAD_RESPONSE, "Error parsing purchase data while refreshing inventory." );
        }
    }

    /**
     * extraData is passed to getBuyIntent as its last argument. After a successful launch the flag
     * stays set until handleActivityResult receives this request code, so the host must forward
     * the activity result or every later operation throws.
     */
    public void launchPurchaseFlow( Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData ) throws IabAsyncInProgressException {
        flagStartAsync( "launchPurchaseFlow" );
        try {
            Bundle buyIntentBundle = mService.getBuyIntent( API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData );
            int response = buyIntentBundle.getInt( RESPONSE_CODE );
            // Any non-zero code ends the operation and reports it with a null purchase, without
            // starting an activity.
            if( response != BILLING_RESPONSE_RESULT_OK ) {
                flagEndAsync();
                listener.onIabPurchaseFinished( new IabResult( response, "Unable to buy item (" + response + ")." ), null );
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable( RESPONSE_BUY_INTENT );
            logDebug( "Launching buy intent for " + sku + ", request code " + requestCode );
            // Stored before the activity starts so that handleActivityResult can match the answer
            // to this purchase.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // Uses an empty fill-in Intent and zero flags; the outcome comes back through the
            // activity's onActivityResult with requestCode.
            activity.startIntentSenderForResult( pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0 );
        } catch( IntentSender.SendIntentException | RemoteException e ) {
            flagEndAsync();
            mPurchaseListener = null;
            listener.onIabPurchaseFinished( new IabResult( IABHELPER_SEND_INTENT_FAILED, "Failed to send intent." ), null );
        }
    }

    /**
     * Takes the result of the buy intent. Returns false for any other request code.
     */
    public boolean handleActivityResult( int requestCode, int resultCode, Intent data ) {
        // Also returns false when no purchase is pending, for example a second result with the
        // same code, so each purchase reaches its listener only once.
        if( requestCode != mRequestCode || mPurchaseListener == null ) {
            return false;
        }
        // The listener is taken and the pending state cleared before it is called, so the listener
        // may launch the next purchase.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        // Missing data gives -1002. A missing RESPONSE_CODE extra defaults to 0, so success then
        // depends on resultCode and the signature check.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra( RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK );
        String purchaseData = data == null ? null : data.getStringExtra( RESPONSE_INAPP_PURCHASE_DATA );
        String signature = data == null ? null : data.getStringExtra( RESPONSE_INAPP_SIGNATURE );
        IabResult result;
        IabPurchase purchase = null;
        // For example, RESULT_CANCELED with response 0 becomes -1005 (user cancelled), while a
        // non-zero response, including -1002 for missing data, is passed on unchanged whatever
        // resultCode is.
        if( resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK ) {
            result = new IabResult( response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_USER_CANCELLED : response,
                    "Purchase not completed (result code " + resultCode + ", response " + response + ")." );
        } else if( !verifyPurchase( purchaseData, signature ) ) {
            result = new IabResult( IABHELPER_VERIFICATION_FAILED, "Signature verification failed." );
        } else {
            try {
                purchase = new IabPurchase( ITEM_TYPE_INAPP, purchaseData );
                result = new IabResult( BILLING_RESPONSE_RESULT_OK, "Success" );
            } catch( JSONException e ) {
                result = new IabResult( IABHELPER_BAD_RESPONSE, "Failed to parse purchase data." );
            }
        }
        // One listener call per handled result; purchase is non-null only on success.
        listener.onIabPurchaseFinished( result, purchase );
        return true;
    }

    /**
     * Consumes by the purchase's token, and the sku only feeds the message. The work is posted, so
     * this call returns before consumption happens.
     */
    public void consumeAsync( final IabPurchase purchase, final OnConsumeFinishedListener listener ) throws IabAsyncInProgressException {
        flagStartAsync( "consume" );
        mHandler.post( new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase( API_VERSION, mContext.getPackageName(), purchase.getToken() );
                    // The service's code is passed on unchanged; for example, 0 for sku gem gives
                    // "Consumed gem" and a successful result.
                    result = new IabResult( response, ( response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming " ) + purchase.getSku() );
                } catch( RemoteException e ) {
                    result = new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() );
                }
                flagEndAsync();
                listener.onConsumeFinished( purchase, result );
            }
        } );
    }

    // An empty key, data or signature verifies nothing.
    private boolean verifyPurchase( String signedData, String signature ) {
        if( TextUtils.isEmpty( signedData ) || TextUtils.isEmpty( signature ) || TextUtils.isEmpty( mSignatureBase64 ) ) {
            return false;
        }
        try {
            // SHA1withRSA over the exact UTF-8 bytes of the purchase JSON as received, so a single
            // changed byte fails verification.
            Signature verifier = Signature.getInstance( "SHA1withRSA" );
            // The key string is base64 of an X.509 SubjectPublicKeyInfo and is decoded again on
            // every call.
            verifier.initVerify( KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( Base64.decode( mSignatureBase64, Base64.DEFAULT ) ) ) );
            verifier.update( signedData.getBytes( StandardCharsets.UTF_8 ) );
            return verifier.verify( Base64.decode( signature, Base64.DEFAULT ) );
        } catch( GeneralSecurityException | IllegalArgumentException e ) {
            Log.e( TAG, "Signature verification error: " + e.getMessage() );
            return false;
        }
    }
}
