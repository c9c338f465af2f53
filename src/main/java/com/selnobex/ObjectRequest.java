/*
 * Volley request that parses a response body into a JSONObject and follows HTTP 301 and 302
 * redirects by queueing a new request to the location header. A redirect listener may claim a
 * redirect first. The membership id and query-parameter mode are copied onto any redirected
 * request; the shown code reads them only there and through getters.
 */
package com.selnobex;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectRequest extends Request<JSONObject> {
    public enum QueryParameters {
        NONE,
        TOKEN,
        UID
    }

    private Response.Listener<JSONObject> mListener;
    private Map<String, String> mParameters;
    private int mMembershipId;
    private QueryParameters mQueryParameters = QueryParameters.NONE;
    private RedirectListener mRedirectListener;

    /**
     * Returning true means the listener has handled the redirect, so deliverError calls neither
     * the success nor the error listener.
     */
    public interface RedirectListener {
        // returns false to allow internal redirect handling
        boolean intercept(NetworkResponse response);
    }

    public ObjectRequest(int method, String url, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    public ObjectRequest(int method, String url, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener, RedirectListener redirectListener) {
        super(method, url, errorListener);
        this.mListener = listener;
        this.mRedirectListener = redirectListener;
    }


    /**
     * Only this constructor sets mParameters, which getParams returns; the others leave it null.
     */
    public ObjectRequest(int method, String url, Map<String, String> parameters,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            RedirectListener redirectListener) {
        super(method, url, errorListener);
        this.mListener = listener;
        this.mParameters = parameters;
        this.mRedirectListener = redirectListener;
    }

    /**
     * Always a GET; deliverError uses this constructor for redirects.
     */
    public ObjectRequest(String url, int membershipId, QueryParameters queryParameters,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                         RedirectListener redirectListener) {
        super(Method.GET, url, errorListener);
        this.mListener = listener;
        this.mQueryParameters = queryParameters;
        this.mMembershipId = membershipId;
        this.mRedirectListener = redirectListener;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParameters;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded with the charset named in the response headers. An unsupported
            // charset or a non-JSON body is delivered as a ParseError instead of a success.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // Only a 301 or 302 that carries a network response counts as a redirect; every other
        // error, including a null one, goes straight to the error listener.
        if (error != null && error.networkResponse != null &&
                (error.networkResponse.statusCode == 301 || error.networkResponse.statusCode == 302)) {

            // redirect
            if (mRedirectListener == null || !mRedirectListener.intercept(error.networkResponse)) {
                // Without a location header the redirect cannot be followed, so the original error
                // is reported.
                String location = error.networkResponse.headers.get("location");
                if (location == null) {
                    getErrorListener().onErrorResponse(error);
                    return;
                }

                // sent again with the membership's credentials, if it has any
                ObjectRequest request = new ObjectRequest(location, mMembershipId, mQueryParameters, mListener,
                        getErrorListener(), mRedirectListener);

                AppController.getInstance().addToRequestQueue(null, request);
            }
        } else {
            getErrorListener().onErrorResponse(error);
        }
    }

    public int getMembershipId() {
        return mMembershipId;
    }

    public QueryParameters getQueryParameters() {
        return mQueryParameters;
    }

    public RedirectListener getRedirectListener() {
        return mRedirectListener;
    }
}
