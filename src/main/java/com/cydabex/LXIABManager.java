/*
 * Lazily created singleton that sits between the in-app purchase module and the registered
 * listeners. The constructor builds the LXIABPurchase with this manager as its listener, so the
 * module exists before Initialize runs. Purchase events come back through the
 * LXIABPurchaseListener methods and are passed on, by method name, to each LXIABListener through
 * reflection. Initialize reads purchase settings from meta-data; Release drops the listeners and
 * the module, after which product and purchase calls return false.
 */
package com.cydabex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralnovio.cydabex.LXSystemUtil;
import com.cydabex.billing.IabPurchase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LXIABManager implements LXIABPurchaseListener {

    private static LXIABManager _singleton = null;
    public static LXIABManager getSingleton() {
        if( null == _singleton ) {
            _singleton = new LXIABManager();
        }
        return _singleton;
    }

    protected LXIABPurchase _iabPurchase = null;
    /**
     * An empty key means none has been set, and Initialize then loads it from the purchase_key
     * meta-data entry.
     */
    protected String _iabKey = "";

    public String getIabKey() {
        return _iabKey;
    }

    public void setIabKey(String _iabKey) {
        this._iabKey = _iabKey;
    }

    public void setDebugLoggingEnable(boolean enable) {
        if (_iabPurchase != null) {
            _iabPurchase.setDebugLoggingEnable(enable);
        }
    }

    /**
     * Casts whatever context LXSystemUtil holds; if that context is not an Activity, the cast
     * throws ClassCastException.
     */
    public Activity getMainActivity() {
        return (Activity)LXSystemUtil.getSingleton().getContext();
    }

    /**
     * Kept in registration order. Adding the same listener twice stores it twice, and
     * RemoveListener removes only its first occurrence.
     */
    private Stack<LXIABListener> _iabListeners = new Stack<LXIABListener>();

    public boolean AddListener( LXIABListener listener ) {
        _iabListeners.push( listener );
        return true;
    }

    public void RemoveListener( LXIABListener listener ) {
        _iabListeners.remove( listener );
    }

    /**
     * On each listener in registration order, calls the first LXIABListener method whose name
     * equals method and whose parameter count equals args.length. For example,
     * ("OnPurchaseCompleted", callback, "", result, errorMessage) matches a four-parameter method
     * of that name. Overloads with the same parameter count are not told apart by type, and the
     * return value is always true.
     */
    protected boolean InvokeListenerAll( String method, Object... args ) {

        try {
            if( _iabListeners.size( ) > 0 ) {
                // A copy, so a listener may remove itself while it is called.
                Iterator<LXIABListener> iterator = new ArrayList<LXIABListener>( _iabListeners ).iterator( );
                Method[] listenerMethods = LXIABListener.class.getMethods();

                while( iterator.hasNext() ) {
                    LXIABListener listener = iterator.next( );
                    // A null entry ends the whole loop, so listeners registered after it are not
                    // called.
                    if( listener == null ) {
                        break;
                    }

                    if( listener != null ) {
                        for( int e = 0 ; e < listenerMethods.length ; e++ ) {
                            if( listenerMethods[e].getName().equals( method ) == false ) {
                                continue;
                            }

                            if( listenerMethods[e].getParameterTypes().length != args.length ) {
                                continue;
                            }

                            listenerMethods[e].invoke( listener, args );
                            break;
                        }
                    }
                }
            }
        } catch ( Exception e ) {
            // An exception from any listener stops the rest of the dispatch; it is logged here and
            // not rethrown.
            Log.println( Log.ERROR, "CYDABEX", "[LXIABManager] Invoke Listener : [" + method + "] (error) " + e.getMessage() );
        }

        return true;
    }

    public void Release() {
        // Listeners are cleared first, so any callback fired while the module releases finds no
        // one to call.
        _iabListeners.clear();

        if( _iabPurchase != null ) {
            _iabPurchase.Release();
            // From here on, InitializeProducts and Purchase return false.
            _iabPurchase = null;
        }
    }

    public boolean Initialize() {
        boolean bError = false;
        // The do/while(false) lets each failed step break straight to the result.
        do {
            Bundle metaData = LXSystemUtil.getSingleton().getMetadataBundle();
            // Purchases stay off unless the meta-data boolean com.cydabex.check:purchase is true;
            // this path returns true, not false.
            if( metaData == null || metaData.getBoolean( "com.cydabex.check:purchase", false ) == false ) {
                Log.println( Log.WARN, "CYDABEX", "[LXIABManager] completed : off" );
                break;
            }

            // load iab key from metadata if not set
            if( this._iabKey.length() == 0 ) {
                this._iabKey = metaData.getString( "com.cydabex.value:purchase_key", "" );
            }

            // 결제 모듈 초기화 ...
            if( _iabPurchase.Initialize() == false ) {
                Log.println( Log.ERROR, "CYDABEX", "[LXIABManager] IabPurchase init : error" );
                bError = true;
                break;
            }
        } while( false );

        return bError ? false : true;
    }

    @CallSuper
    public void activityResult( int requestCode, int resultCode, @Nullable Intent data ) {
        if( _iabPurchase != null ) {
            _iabPurchase.activityResult( requestCode, resultCode, data );
        }
    }

    /**
     * Expects JSON such as {"products":[{"type":0,"data":"{...}"}]}, where type is CONSUME (0) or
     * NONCONSUME (1) and data is the details string that LXIABProduct parses.
     */
    public boolean InitializeProducts( String products ) {
        boolean bError = false;

        do {
            ArrayList<LXIABProduct> productList = new ArrayList<LXIABProduct>( );
            JSONObject jsonProducts = null;
            JSONArray jsonArray = null;
            try {
                jsonProducts = new JSONObject( products );
                jsonArray = jsonProducts.getJSONArray( "products" );
                for( int e = 0 ; e < jsonArray.length() ; e++ ) {
                    JSONObject jsonProduct = jsonArray.getJSONObject( e );
                    int type = jsonProduct.getInt( "type" );
                    String data = jsonProduct.getString( "data" );
                    productList.add( new LXIABProduct( type, data ) );
                }
            } catch ( JSONException e ) {
                // Any parse error, including malformed details in a single product's data, rejects
                // the whole list before the purchase module sees it.
                bError = true;
                Log.println( Log.ERROR, "CYDABEX", "[LXIABManager] Initialize Products : (error) " + e.getMessage() );
                break;
            }

            bError = InitializeProducts( productList ) == true ? false : true;
        } while ( false );

        return bError ? false : true;
    }

    public boolean InitializeProducts( ArrayList<LXIABProduct> products ) {
        return _iabPurchase == null ? false : _iabPurchase.InitializeProducts( products );
    }

    public boolean Purchase(String code) {
        return _iabPurchase == null ? false : _iabPurchase.Purchase( code );
    }

    /**
     * Public, so instances other than the singleton can be built, and each one gets its own
     * purchase module.
     */
    public LXIABManager() {
        _iabPurchase = new LXIABPurchase( this, this );
    }

    @Override
    public boolean OnInitializeCompleted( boolean result, String errorMessage ) {
        // Success and failure go to differently named listener methods: OnInitialize with no
        // arguments, or OnInitializeFail with the message.
        if( result == true ) {
            InvokeListenerAll( "OnInitialize" );
        } else {
            InvokeListenerAll( "OnInitializeFail", errorMessage );
        }
        return true;
    }

    @Override
    public boolean OnInitializeIAP( boolean success, String errorMessage ) {
        InvokeListenerAll( "OnInitializeIAP", success, errorMessage );
        return true;
    }

    /**
     * Inventory results and product initialization are acknowledged here without notifying
     * listeners.
     */
    @Override
    public void OnQueryInventory( Collection<IabPurchase> purchaseList ) {

    }

    @Override
    public boolean OnInitializeProducts( ArrayList<LXIABProduct> products ) {
        return true;
    }

    @Override
    public boolean OnPurchase( String callback, LXIABProduct product ) {
        // Listeners receive the callback and an empty string; the product object itself is not
        // passed on.
        InvokeListenerAll( "OnPrePurchase", callback, "" );
        return true;
    }

    @Override
    public boolean OnPurchaseCompleted( final String callback, final LXIABProduct product, final boolean result, final String errorMessage ) {
        InvokeListenerAll( "OnPurchaseCompleted", callback, "", result, errorMessage );
        return true;
    }

}
