/*
 * Holds one billing response code and its message. Success means the code is
 * BILLING_RESPONSE_RESULT_OK; toJSON and toString render both the code and the message.
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a billing operation: the store's response code and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * @return {"response": code, "message": text}
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("response", mResponse);
        o.put("message", mMessage);
        return o;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
