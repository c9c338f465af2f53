/*
 * Volley JSON array request that handles 301/302 itself rather than sending them to the error
 * listener. Each redirect is first offered to an optional RedirectListener; if that listener does
 * not take it, a new ArrayRequest for the Location URL is queued through AppController. This works
 * because AppController's queue does not follow redirects automatically.
 */
package com.selnobex;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.net.HttpURLConnection;

import org.json.JSONArray;

public class ArrayRequest extends JsonArrayRequest {
    public interface RedirectListener {
        boolean intercept(NetworkResponse response);
    }

    /**
     * Kept so that the follow-up request built in deliverError carries the same success listener.
     */
    private Response.Listener<JSONArray> mListener;
    private RedirectListener mRedirectListener;

    public ArrayRequest(String url, Response.Listener<JSONArray> listener,
                        Response.ErrorListener errorListener, RedirectListener redirectListener) {
        super(url, listener, errorListener);
        mListener = listener;
        mRedirectListener = redirectListener;
    }

    @Override
    public void deliverError(VolleyError error) {
        if (error != null
                && error.networkResponse != null
                && (error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM
                || error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
            // intercept returning true means the listener has taken the redirect, so neither an
            // error nor a follow-up is delivered. A chain of redirects repeats this once per hop,
            // and each copy carries the same listeners.
            if (mRedirectListener == null
                    || !mRedirectListener.intercept(error.networkResponse)) {
                String redirectUrl = error.networkResponse.headers
                        .get("location");
                ArrayRequest request = new ArrayRequest(redirectUrl,
                        mListener, getErrorListener(), mRedirectListener);
                AppController.getInstance().addToRequestQueue(request);
            }
        } else {
            getErrorListener().onErrorResponse(error);
        }
    }
}
