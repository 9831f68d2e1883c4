/*
 * Wraps the billing helper so one object sets up in-app billing, loads owned purchases, runs one
 * purchase at a time and consumes consumable items, reporting each step to an
 * LXIABPurchaseListener. Initialize starts setup, and the setup callback registers the
 * purchases-updated receiver and queries inventory. The inventory callback fills the purchase map,
 * while InitializeProducts fills the product map from the caller. The host activity must forward
 * results to activityResult so a flow started by Purchase can finish. State is shared through the
 * two maps, the buying and bought fields, and lazily created listeners that read those fields when
 * they fire.
 */
package com.cydabex;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralnovio.cydabex.LXSystemUtil;
import com.cydabex.billing.IabBroadcastReceiver;
import com.cydabex.billing.IabHelper;
import com.cydabex.billing.IabInventory;
import com.cydabex.billing.IabPurchase;
import com.cydabex.billing.IabResult;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the broadcast listener so a purchases-updated broadcast can trigger a fresh inventory
 * query through receivedBroadcast.
 */
public class LXIABPurchase implements IabBroadcastReceiver.IabBroadcastListener
{
    public final static int REQUEST_PURCHASE_CODE_BASE = 3100;
    /**
     * Purchase flows are launched with base plus one, 3100 + 1 = 3101, and the result for that
     * request comes back through activityResult to the helper.
     */
    public final static int REQUEST_PURCHASE_REQUEST_CODE = REQUEST_PURCHASE_CODE_BASE + 1;

    /**
     * Copied from the manager in Initialize and given to the new helper's constructor.
     */
    protected String _iabKey = "";
    protected IabHelper _iabHelper = null;
    protected IabBroadcastReceiver _iabBroadcastReceiver = null;
    /**
     * These listeners are created on first use and then reused; as anonymous inner classes they
     * read this object's fields at the moment they fire, not values captured when they were
     * created.
     */
    protected IabHelper.QueryInventoryFinishedListener _iabQueryInventoryFinishedListener = null;
    protected IabHelper.OnIabPurchaseFinishedListener _iabPurchaseFinishedListener = null;
    protected IabHelper.OnConsumeFinishedListener _iabConsumeFinishedListener = null;
    protected boolean _debugLoggingEnable = false;

    /**
     * Keyed by product id; replaced wholesale by InitializeProducts and null until it runs, in
     * which case CheckProductAll returns early.
     */
    protected ConcurrentHashMap<String, LXIABProduct> _iabProductList = null;
    /**
     * Keyed by sku from the latest successful inventory query; each such query installs a fresh
     * map, so purchases the store no longer returns drop out.
     */
    protected ConcurrentHashMap<String, IabPurchase> _iabPurchaseList = null;
    /**
     * Non-null from the moment a purchase flow is being launched until its finish callback runs;
     * Purchase refuses to start another while it is set.
     */
    private LXIABProduct _iabBuyingProduct = null;
    /**
     * Set only after a successful, verified purchase; the consume callback reads it to name the
     * product, so it must stay set until consumption reports back.
     */
    private LXIABProduct _iabBuyedProduct = null;

    private LXIABManager _iabManager = null;
    private LXIABPurchaseListener _iabPurchaseListener = null;

    // API
    public LXIABPurchase(LXIABManager iabManager, LXIABPurchaseListener purchaseListener)
    {
        _iabManager = iabManager;
        _iabPurchaseListener = purchaseListener;
    }

    public void setDebugLoggingEnable(boolean enable)
    {
        // Applied to the helper in InitIabHelper, so it must be set before Initialize to take
        // effect.
        _debugLoggingEnable = enable;
    }

    @CallSuper
    public void Release()
    {
        // Unregisters the receiver and disposes the helper, nulling each so a repeated call skips
        // them; any exception is logged rather than thrown.
        try
        {
            if(_iabBroadcastReceiver != null)
            {
                _iabManager.getMainActivity().unregisterReceiver(_iabBroadcastReceiver);
                _iabBroadcastReceiver = null;
            }

            if(_iabHelper != null)
            {
                _iabHelper.dispose();
                _iabHelper = null;
            }
        }
        catch (Exception ex)
        {
            Log.println(Log.ERROR, "CYDABEX", "[Google Play Purchase] Release : (error) " + ex.getMessage());
        }
    }

    // Initialize - IabHelper.
    @CallSuper
    public boolean Initialize()
    {
        boolean result = false;

        _iabKey = _iabManager.getIabKey();
        // The helper is built before setup; if InitIabHelper reports failure it is dropped, so
        // Purchase, ConsumeSync, activityResult and receivedBroadcast all return early afterwards.
        _iabHelper = new IabHelper(_iabManager.getMainActivity(), _iabKey);

        // Init
        if(!InitIabHelper(_iabHelper))
        {
            _iabHelper = null;
            Log.println(Log.ERROR, "CYDABEX", "[Google Play Purchase] IabHelper init : error");

            if(_iabPurchaseListener != null)
            {
                _iabPurchaseListener.OnInitializeCompleted(false, "unknow");
            }
        }
        else
        {
            Log.println(Log.INFO, "CYDABEX", "[Google Play Purchase] completed : on module");

            if(_iabPurchaseListener != null)
            {
                // True here only means setup was requested; whether billing actually works is
                // reported later through OnInitializeIAP from the setup callback.
                _iabPurchaseListener.OnInitializeCompleted(true, "");
            }

            result = true;
        }

        return result;
    }

    public boolean InitIabHelper(IabHelper helper)
    {
        // Returns true as soon as asynchronous setup is requested and false only for a null
        // helper; the real outcome arrives in onIabSetupFinished. The while(true) block runs a
        // single pass so break can jump straight to the return.
        boolean result = false;

        while(true)
        {
            if(helper == null)
            {
                break;
            }

            helper.enableDebugLogging(_debugLoggingEnable);
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                @Override
                public void onIabSetupFinished(IabResult result)
                {
                    if (!result.isSuccess())
                    {
                        Log.println(Log.ERROR, "CYDABEX", "[Google Play Purchase] IabHelper init : (fail) " + result.getMessage());

                        if(_iabPurchaseListener != null)
                        {
                            _iabPurchaseListener.OnInitializeIAP(false, result.getMessage());
                        }
                    }
                    else
                    {
                        Log.println(Log.INFO, "CYDABEX", "[Google Play Purchase] IabHelper init : ok ");

                        // Receiver
                        _iabBroadcastReceiver = new IabBroadcastReceiver(LXIABPurchase.this);
                        // Registered only after setup succeeds, so broadcasts reach
                        // receivedBroadcast only once the helper is usable.
                        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                        LXSystemUtil.getSingleton().getContext().registerReceiver(_iabBroadcastReceiver, broadcastFilter);

                        // Init Inventory
                        if(!InitIabInventory(helper))
                        {
                            // InitIabInventory only tells whether the query was started; the
                            // inventory itself arrives later in onQueryInventoryFinished.
                            if (_iabPurchaseListener != null)
                            {
                                _iabPurchaseListener.OnInitializeIAP(false, "IabInventory Error");
                            }
                        }
                        else
                        {
                            if (_iabPurchaseListener != null)
                            {
                                _iabPurchaseListener.OnInitializeIAP(true, "");
                            }
                        }
                    }
                }
            });

            result = true;
            break;
        }

        return result;
    }

    public boolean InitIabInventory(IabHelper helper)
    {
        // Creates the inventory listener once and starts an asynchronous query; returns true when
        // the query was started and false if starting it threw, though the listener then still
        // exists for later broadcasts.
        boolean result = false;

        try
        {
            // Listener
            if(_iabQueryInventoryFinishedListener == null)
            {
                _iabQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
                {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, IabInventory inv)
                    {
                        if (!result.isSuccess())
                        {
                            Log.println(Log.ERROR, "CYDABEX", "[Google Play Purchase] IabInventory init : (fail) " + result.getMessage());
                        }
                        else
                        {
                            Log.println(Log.INFO, "CYDABEX", "[Google Play Purchase] IabInventory init : ok ");
                            Log.println(Log.INFO, "CYDABEX", "[Google Play Purchase] IabInventory sku count : " + inv.getAllOwnedSkus().size());
                            Log.println(Log.INFO, "CYDABEX", "[Google Play Purchase] IabInventory purchases count : " + inv.getAllPurchases().size());

                            // Purchase List
                            _iabPurchaseList = new ConcurrentHashMap<String, IabPurchase>();
                            // The new map is keyed by sku, so two purchases with the same sku keep
                            // only the later one, and a null entry ends the copy.
                            if(inv.getAllPurchases().size() > 0)
                            {
                                Iterator<IabPurchase> iter = inv.getAllPurchases().iterator();
                                while (iter.hasNext())
                                {
                                    IabPurchase purchase = iter.next();
                                    if(purchase == null)
                                    {
                                        break;
                                    }

                                    _iabPurchaseList.put(purchase.getSku(), purchase);
                                }
                            }

                            // Called here and in InitializeProducts because either map may be
                            // filled first; it only logs once both exist.
                            CheckProductAll();

                            if (_iabPurchaseListener != null)
                            {
                                // The listener receives a new list built from the map's values, so
                                // changing that list leaves the map untouched.
                                ArrayList<IabPurchase> purchaseList = new ArrayList<IabPurchase>(_iabPurchaseList.values());
                                _iabPurchaseListener.OnQueryInventory(purchaseList);
                            }
                        }
                    }
                };
            }

            // Queries
			helper.queryInventoryAsync(_iabQueryInventoryFinishedListener);

            result = true;
        }
        catch (Exception ex)
        {
            Log.println(Log.ERROR, "CYDABEX", "[Google Play Purchase] IabInventory init : (error) " + ex.getMessage());
        }

        return result;
    }

    // Call Back Process.
    @Override
    public void receivedBroadcast()
    {
        // Reuses the inventory listener, so a broadcast re-queries only after InitIabInventory has
        // created it; a successful result replaces the purchase map and calls OnQueryInventory
        // again.
        if (_iabHelper == null)
        {
            return;
        }

        try
        {
            if (_iabQueryInventoryFinishedListener != null)
            {
                _iabHelper.queryInventoryAsync(_iabQueryInventoryFinishedListener);
            }
        }
        catch (Exception ex)
        {
            Log.println(Log.ERROR, "CYDABEX", "[Google Play Purchase] IabInventory init : (error) " + ex.getMessage());
        }
    }

    @CallSuper
    public void activityResult(int requestCode, int responseCode, @Nullable Intent data)
    {
        // Must be forwarded from the host activity so the helper can complete flows started with
        // REQUEST_PURCHASE_REQUEST_CODE; a false return from the helper is only logged.
        if (_iabHelper == null)
        {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!_iabHelper.handleActivityResult(requestCode, responseCode, data))
        {
            Log.println(Log.ERROR, "CYDABEX", "[Google Play Purchase] IabHelper handleActivityResult : (fail) ");
        }
    }

    // Option Compoment-------------------------------------------------------------------------------------------------
    protected boolean verifyDeveloperPayload(IabPurchase p)
    {
        // Protected so a subclass can supply its own check; the purchase callback treats false as
        // failed authenticity and reports the purchase as failed.
        p.getDeveloperPayload();

        return true;
    }

    // Action-----------------------------------------------------------------------------------------------------------
    public boolean InitializeProducts(ArrayList<LXIABProduct> products)
    {
        boolean result = true;

        // Replaces any previous product map; products are keyed by getId, so a duplicate id keeps
        // the later product, and a null entry ends the copy. The listener still receives the
        // caller's full list, and an empty list leaves an empty map, so every later Purchase
        // returns false.
        _iabProductList = new ConcurrentHashMap<String, LXIABProduct>();
        if( products.size() > 0)
        {
            Iterator<LXIABProduct> iter = products.iterator();
            while(iter.hasNext())
            {
                LXIABProduct product = iter.next();
                if(product == null)
                {
                    break;
                }

                _iabProductList.put(product.getId(), product);
            }
        }

        if(_iabPurchaseListener != null)
        {
            _iabPurchaseListener.OnInitializeProducts(products);
        }

        CheckProductAll();

        return result;
    }

    protected void CheckProductAll()
    {
        // Only logs, for each product id, whether the purchase map holds it. Example: products a
        // and b with only a owned logs a as [True] and b as [False].
        if((_iabProductList == null) || (_iabPurchaseList == null))
        {
            return;
        }

        if(_iabProductList.size() > 0)
        {
            Enumeration<String> skus = _iabProductList.keys();
            while(skus.hasMoreElements())
            {
                String sku = skus.nextElement();
                if(sku == null)
                {
                    break;
                }

                if(_iabPurchaseList.containsKey(sku))
                {
                    Log.println(Log.INFO, "CYDABEX", "[Google Play Purchase] Check product : (" + sku + ") check [True]");
                }
                else
                {
                    Log.println(Log.INFO, "CYDABEX", "[Google Play Purchase] Check product : (" + sku + ") check [False]");
                }
            }
        }
    }

    // Purchase
    public boolean Purchase(String sku)
    {
        // Returns true once the purchase flow is launched; false when there is no helper, a
        // purchase is pending, the sku is not a known product, or the helper throws its
        // async-in-progress exception. The final outcome arrives in the finish listener.
        boolean result = false;

        while(true)
        {
            if(_iabHelper == null)
            {
                break;
            }

            // Only one purchase may be pending; a second call before the finish callback fails
            // without touching the first.
            if(_iabBuyingProduct != null)
            {
                result = false;
                break;
            }

            String payload = "";
            try
            {
                if(_iabPurchaseFinishedListener == null)
                {
                    _iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
                    {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, IabPurchase purchase)
                        {
                            // The pending product is read and cleared first so a new Purchase can
                            // start while a consume is still running; the bought field is reset
                            // here and set again only on verified success.
                            LXIABProduct product = _iabBuyingProduct;
                            String sku = _iabBuyingProduct.getId();
                            _iabBuyingProduct = null;
                            _iabBuyedProduct = null;

                            if (!result.isSuccess())
                            {
                                Log.println(Log.ERROR, "CYDABEX", "[Google Play Purchase] Purchase : (fail) " + result.getMessage());

                                if (_iabPurchaseListener != null)
                                {
                                    _iabPurchaseListener.OnPurchaseCompleted(sku, product, false, result.getMessage());
                                }
                            }
                            else if (!verifyDeveloperPayload(purchase))
                            {
                                Log.println(Log.ERROR, "CYDABEX", "[Google Play Purchase] Purchase : (fail) Authenticity verification failed");

                                if (_iabPurchaseListener != null)
                                {
                                    _iabPurchaseListener.OnPurchaseCompleted(sku, product, false, "Authenticity verification failed");
                                }
                            }
                            else
                            {
                                Log.println(Log.INFO, "CYDABEX", "[Google Play Purchase] Purchase : (ok) Sku:" + purchase.getSku() + ", Item:" + purchase.getItemType() + ", Order:" + purchase.getOrderId());
                                _iabBuyedProduct = product;

                                // Consumable products are reported only after consumption, so
                                // false from ConsumeSync means consumption never started and
                                // failure is reported at once. Other product types complete
                                // immediately.
                                if(_iabBuyedProduct.getType() == LXIABProduct.CONSUME)
                                {
                                    // Consume
                                    if(!ConsumeSync(purchase))
                                    {
                                        if (_iabPurchaseListener != null)
                                        {
                                            _iabPurchaseListener.OnPurchaseCompleted(sku, _iabBuyedProduct, false, "Unknow");
                                        }
                                    }
                                }
                                else
                                {
                                    if (_iabPurchaseListener != null)
                                    {
                                        _iabPurchaseListener.OnPurchaseCompleted(sku, _iabBuyedProduct, true, "");
                                    }
                                }
                            }
                        }
                    };
                }

                // Checked before the product is marked pending, so an unknown sku leaves no
                // pending purchase behind.
                if(!_iabProductList.containsKey(sku))
                {
                    result = false;
                    break;
                }

                // Set before launching so overlapping calls are rejected and the finish callback
                // knows which product it belongs to.
                _iabBuyingProduct = _iabProductList.get(sku);
                if(_iabPurchaseListener != null)
                {
                    _iabPurchaseListener.OnPurchase(sku, _iabBuyingProduct);
                }

                _iabHelper.launchPurchaseFlow(_iabManager.getMainActivity(), sku, REQUEST_PURCHASE_REQUEST_CODE, _iabPurchaseFinishedListener, payload);

                result = true;
                break;
            }
            catch (IabHelper.IabAsyncInProgressException ex)
            {
                Log.println(Log.ERROR, "CYDABEX", "[Google Play Purchase] Purchase : (error) [" + sku + "]" + ex.getMessage());
            }

            break;
        }

        return result;
    }

    // Starts consuming the purchase; the result arrives in the consume listener.
    protected boolean ConsumeSync(IabPurchase purchase)
    {
        // Returns true once consumption is requested; false without a helper, without a bought
        // product, or when the helper throws its async-in-progress exception. The outcome is
        // reported from onConsumeFinished through OnPurchaseCompleted.
        boolean result = false;

        while(true)
        {
            if(_iabHelper == null)
            {
                break;
            }

            if(_iabBuyedProduct == null)
            {
                break;
            }

            String sku = purchase.getSku();
            try
            {
                if(_iabConsumeFinishedListener == null)
                {
                    _iabConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
                    {
                        @Override
                        public void onConsumeFinished(IabPurchase purchase, IabResult result)
                        {
                            if (!result.isSuccess())
                            {
                                Log.println(Log.ERROR, "CYDABEX", "[Google Play Purchase] Consume : (fail) " + result.getMessage());

                                if (_iabPurchaseListener != null)
                                {
                                    // Reports the bought-product field rather than the consumed
                                    // purchase, so the product named is whichever purchase last
                                    // succeeded.
                                    _iabPurchaseListener.OnPurchaseCompleted(_iabBuyedProduct.getId(), _iabBuyedProduct, false, "Consume Error");
                                }
                            }
                            else
                            {
                                if (_iabPurchaseListener != null)
                                {
                                    _iabPurchaseListener.OnPurchaseCompleted(_iabBuyedProduct.getId(), _iabBuyedProduct, true, "");
                                }
                            }
                        }
                    };
                }

                _iabHelper.consumeAsync(purchase, _iabConsumeFinishedListener);

                result = true;
                break;
            }
            catch (IabHelper.IabAsyncInProgressException ex)
            {
                Log.println(Log.ERROR, "CYDABEX", "[Google Play Purchase] Consume : (error) [" + sku + "]" + ex.getMessage());
            }
            break;
        }

        return result;
    }
}
