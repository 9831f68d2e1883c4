/*
 * Immutable value: the code is stored but has no getter, so callers learn only isSuccess and the
 * message text.
 */
package com.cydabex.billing;

/**
 * The outcome of an IabHelper operation: a billing response code (0 is success, negative codes are
 * the helper's own errors) and a message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult( int response, String message ) {
        mResponse = response;
        mMessage = message;
    }

    /**
     * For example, code 3 or -1005 gives false.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public String getMessage() {
        return mMessage;
    }
}
