package com.synetia.mc.util;

/**
 * Outcome of a billing operation: the store's response code (0 is success) and a message.
 */
public class IabResult {
    /**
     * Read by the code of this package without the getters.
     */
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // Only 0 is success. Every other code, negative ones included, is a failure.
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    // VIPActivity logs the result as text.
    public String toString() {
        // The text holds the message only, not the code.
        return "IabResult: " + getMessage();
    }
}
