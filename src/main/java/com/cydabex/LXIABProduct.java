/*
 * Immutable in-app product built from a JSON details string and tagged as consumable or
 * non-consumable.
 */
package com.cydabex;

import org.json.JSONException;
import org.json.JSONObject;

public class LXIABProduct {

    public final static int CONSUME = 0;
    public final static int NONCONSUME = 1;

    private final int mType;
    private final String mJsonDetails;
    private final String mId;
    private final String mPrice;
    private final String mPriceCurrencyCode;
    private final String mTitle;
    private final String mDescription;

    public String getId() {
        return mId;
    }

    public int getType() { return mType; }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * The one-argument form treats the product as CONSUME.
     */
    public LXIABProduct( String jsonDetails ) throws JSONException {
        this( CONSUME, jsonDetails );
    }

    /**
     * Missing keys fall back to defaults: product_id, title and description become empty strings,
     * price becomes "0.00" and price_currency_code becomes "USD". Only malformed JSON throws, so
     * {"product_id":"gem"} gives id gem with price 0.00 USD.
     */
    public LXIABProduct( int type, String jsonDetails ) throws JSONException {
        mType = type;
        mJsonDetails = jsonDetails;
        JSONObject details = new JSONObject( mJsonDetails );
        mId = details.optString( "product_id" );
        mPrice = details.optString( "price" , "0.00" );
        mPriceCurrencyCode = details.optString( "price_currency_code", "USD" );
        mTitle = details.optString( "title" );
        mDescription = details.optString( "description" );
    }
}
