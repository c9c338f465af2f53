/*
 * Application object that keeps per-membership credentials as one JSON map, loaded from a private
 * file at startup and rewritten after each change. It owns the Volley request queue and image
 * loader, and turns off automatic HTTP redirects so that requests follow 301/302 themselves.
 * ObjectRequests pass through addToRequestQueue(Context, ObjectRequest): an expired token is
 * refreshed first and the request is then retried, a known membership gets its uid or token added
 * to the URL, and a request with no membership waits in mPendingAuthorization. Sign-ins run one at
 * a time: fetchCredentials, a redirect that opens AuthorizeActivity, then authorizationComplete or
 * authorizationCancelled, which answers the head request and starts the next.
 */
package com.selnobex;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the app's Application, so onCreate runs before any other component is created;
 * getInstance depends on that.
 */
public class AppController extends MultiDexApplication {
    public static final String TAG = AppController.class.getSimpleName();
    public static String apiParametersUrl = "http://vendor.example/api.json";
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Keys are decimal membership ids; each value holds "uid" and a "credentials" object. Every
     * change is persisted by synchronizeMemberships.
     */
    private JSONObject mMemberships;
    /**
     * FIFO queue of requests waiting for sign-in, where the head is the one being authorized. The
     * list itself is the lock, and it also guards the authorizing flag.
     */
    final List<ObjectRequest> mPendingAuthorization = new ArrayList<ObjectRequest>();
    /**
     * True while the head request's sign-in is in flight, so authorizeNext never starts a second
     * sign-in at the same time.
     */
    boolean authorizing = false;
    private String mServerUrl;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothFirmwareUpdateController mFirmwareUpdateController;

    @Override
    public void onCreate() {
        super.onCreate();

        // A missing file on first run (IOException) and unparsable content (JSONException) both
        // leave an empty map, so every lookup then finds no credentials.
        try {
            File credentialsFile = new File(getDir("data", MODE_PRIVATE),
                    "memberships");
            FileInputStream stream = new FileInputStream(credentialsFile);

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            StringBuilder sb = new StringBuilder();
            String line = null;

            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                reader.close();
            }

            mMemberships = new JSONObject(sb.toString());
        } catch (IOException e) {
            mMemberships = new JSONObject();
        } catch (JSONException e) {
            mMemberships = new JSONObject();
        }

        // Set only after the memberships are loaded, so getInstance returns null before onCreate
        // and a fully loaded object after it.
        sInstance = this;
    }

    public static synchronized AppController getInstance() {
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        // Built once on first use; later calls return the same queue.
        if (mRequestQueue == null) {
            // Redirects are handled by the requests themselves
            HurlStack stack = new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url)
                        throws IOException {
                    HttpURLConnection connection = super.createConnection(url);
                    // With redirects off, a 301/302 reaches Volley as an error carrying
                    // networkResponse. The request classes then read the Location header and queue
                    // a follow-up, so a RedirectListener can inspect each hop first.
                    connection.setInstanceFollowRedirects(false);
                    return connection;
                }
            };

            mRequestQueue = Volley.newRequestQueue(getApplicationContext(),
                    stack);
            // Installs a process-wide CookieManager, so HttpURLConnection keeps server cookies
            // across requests, including across each redirect hop.
            CookieHandler.setDefault(new CookieManager());
        }

        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // Images are decoded as RGB_565, which uses 2 bytes per pixel instead of 4. Results
            // are cached in LruBitmapCache.
            mImageLoader = new ImageLoader(getRequestQueue(),
                    new LruBitmapCache()) {
                @Override
                protected Request<Bitmap> makeImageRequest(String requestUrl,
                        int maxWidth, int maxHeight, ImageView.ScaleType scaleType, String cacheKey) {
                    return new ImageRequest(requestUrl,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap response) {
                                    onGetImageSuccess(cacheKey,
                                            response);
                                }
                            }, maxWidth, maxHeight, Bitmap.Config.RGB_565,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On 301/302 a new image request is made for the Location URL
                                    // with the same cacheKey, so the final bitmap lands in the
                                    // cache slot the caller is waiting on. mRequestQueue is
                                    // already built here because getRequestQueue ran when the
                                    // loader was created.
                                    if (error != null
                                            && error.networkResponse != null
                                            && (error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM || error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
                                        String redirectUrl = error.networkResponse.headers
                                                .get("location");
                                        Request<Bitmap> r = makeImageRequest(
                                                redirectUrl, maxWidth,
                                                maxHeight, scaleType, cacheKey);
                                        AppController.this.mRequestQueue.add(r);
                                    } else {
                                        onGetImageError(cacheKey, error);
                                    }
                                }
                            });
                }
            };
        }

        return mImageLoader;
    }

    /**
     * Every request gets the same TAG, so all of them can be cancelled together with
     * RequestQueue.cancelAll(TAG).
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Routes an ObjectRequest according to its query-parameter mode and whether a membership
     * exists. The other arguments are not used; a retry passes the same context back in.
     */
    public void addToRequestQueue(final Context context,
                                  final ObjectRequest request) {

        int membershipId = request.getMembershipId();
        final ObjectRequest.QueryParameters params = request.getQueryParameters();

        // Lookup uses the decimal string key, for example membership 42 becomes "42".
        boolean hasCredentials = mMemberships.has(Integer
                .toString(membershipId));

        // Because of short-circuiting, refreshMembership runs only for TOKEN requests with stored
        // credentials. It returns true only when it queued a refresh, and its callback re-enters
        // this method with the same request. If the refresh failed, the membership has been
        // removed by then, so the retry falls into the sign-in path.
        boolean refreshing = hasCredentials
                && params == ObjectRequest.QueryParameters.TOKEN
                && refreshMembership(membershipId, new RefreshCompleteListener() {
            @Override
            public void onRefreshComplete() {
                addToRequestQueue(context, request);
            }
        });

        if (refreshing) {
            return;
        }

        // NONE requests are sent unchanged, whether or not a membership exists.
        if (params == ObjectRequest.QueryParameters.NONE) {
            addToRequestQueue(request);
        } else if (!hasCredentials) {
            // The request is answered later: authorizationComplete resubmits it, or
            // authorizationCancelled delivers an empty JSONObject to it.
            synchronized (mPendingAuthorization) {
                mPendingAuthorization.add(request);
            }
            authorizeNext();
        } else {
            // Adds uid or credentials[token] to the existing query. For example "/items.json" with
            // TOKEN becomes "/items.json?credentials%5Btoken%5D=<token>".
            Uri.Builder builder = Uri.parse(request.getUrl()).buildUpon();

            if (params == ObjectRequest.QueryParameters.UID) {
                builder.appendQueryParameter("uid",
                        getUid(request.getMembershipId()));
            } else if (params == ObjectRequest.QueryParameters.TOKEN) {
                builder.appendQueryParameter("credentials[token]",
                        getToken(request.getMembershipId()));
            }

            String url = builder.build().toString();

            // The copy forwards its response to the original through deliverResponse and reuses
            // the original's error and redirect listeners, so the caller sees a single answer.
            ObjectRequest adjustedRequest = new ObjectRequest(
                    url, request.getMembershipId(), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            request.deliverResponse(response);
                        }
                    }, request.getErrorListener(),
                    request.getRedirectListener());

            // Submitted through the plain overload, so the copy is not routed again and no second
            // parameter is added.
            addToRequestQueue(adjustedRequest);
        }
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    /**
     * Replaces any existing entry for the id, then writes the whole map to disk.
     */
    public void addMembership(int membershipId, String uid, JSONObject credentials) {
        try {
            JSONObject membership = new JSONObject();
            membership.put("uid", uid);
            membership.put("credentials", credentials);

            String key = Integer.toString(membershipId);
            mMemberships.put(key, membership);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        synchronizeMemberships();
    }

    /**
     * Returns null when the membership or its credentials object is missing, because the
     * JSONException is swallowed.
     */
    public JSONObject getCredentials(int membershipId) {
        JSONObject result = null;

        try {
            JSONObject membership = mMemberships.getJSONObject(Integer
                    .toString(membershipId));
            result = membership.getJSONObject("credentials");
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Only replaces credentials of a membership that exists; an unknown id throws inside the try
     * and is only logged. The map is written to disk in both cases.
     */
    void updateCredentials(int membershipId, JSONObject credentials) {
        try {
            JSONObject membership = mMemberships.getJSONObject(Integer
                    .toString(membershipId));
            if (membership != null) {
                membership.put("credentials", credentials);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        synchronizeMemberships();
    }

    /**
     * Starts the head request's sign-in only when idle. The check and the flag change happen under
     * one lock, so two callers cannot both start one.
     */
    void authorizeNext() {
        synchronized (mPendingAuthorization) {
            final boolean idle = !authorizing;

            if (idle && !mPendingAuthorization.isEmpty()) {
                fetchCredentials(mPendingAuthorization.get(0).getMembershipId());
                authorizing = true;
            }
        }
    }

    void fetchCredentials(int membershipId) {
        String url = String.format("%s/subscriptions/%d.json",
                getInstance().getServerUrl(), membershipId);

        // The success listener only logs. Sign-in continues through the redirect listener, which
        // opens AuthorizeActivity, and that activity later calls authorizationComplete. Any error
        // cancels the head request.
        ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.PUT, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "UPDATED");
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "ERROR");
                authorizationCancelled();
            }
        }, new ObjectRequest.RedirectListener() {
            // Remembers, for this one request, that some redirect has already gone under
            // /members/auth/.
            private boolean mReceivedAuthRedirect;

            @Override
            public boolean intercept(NetworkResponse response) {
                // Example: a redirect to /members/auth/other sets the flag and returns false,
                // leaving that hop to the request's own handling. The next redirect, whatever its
                // path, then opens AuthorizeActivity. A redirect under /members/auth/identity
                // opens the activity at once. A missing Location header makes new URL throw, so
                // false is returned.
                try {
                    String url = response.headers.get("location");
                    URL urlObject = new URL(url);
                    String path = urlObject.getPath();
                    Log.d(TAG, "Request redirected to: " + url);

                    if (path.startsWith("/members/auth/")) {
                        mReceivedAuthRedirect = true;

                        if (!path.startsWith("/members/auth/identity")) {
                            return false;
                        }
                    }

                    if (mReceivedAuthRedirect) {
                        Intent intent = new Intent(getApplicationContext(),
                                AuthorizeActivity.class);
                        // NEW_TASK is needed because the activity is started from the application
                        // context, not from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("url", url);
                        // Returning true tells the request that this redirect is handled, so it
                        // does not queue a follow-up.
                        getApplicationContext().startActivity(intent);

                        return true;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        addToRequestQueue(jsObjRequest);
    }

    public interface RefreshCompleteListener {
        void onRefreshComplete();
    }

    /**
     * Returns true only when credentials have "expires" set true and "expires_at" (seconds,
     * multiplied by 1000 to get milliseconds) is now or in the past. In that case it queues a GET
     * to /memberships/<id>/refresh.json with every credential field in the query. In every other
     * case, including JSON or URI errors, it returns false and the caller goes on as normal.
     */
    boolean refreshMembership(int membershipId, final RefreshCompleteListener listener) {
        boolean result = false;
        final JSONObject credentials = getCredentials(membershipId);
        try {
            if (credentials != null
                    && credentials.has("expires")
                    && credentials.getBoolean("expires")) {
                long seconds = credentials.getInt("expires_at");
                Date expiration = new Date(seconds * 1000);
                Log.i(TAG, "Expires: " + expiration.toString());

                // compareTo >= 0 means a token is refreshed at the moment it expires or later; a
                // token that has not expired yet is used as it is.
                if (new Date().compareTo(expiration) >= 0) {
                    String url = String.format("%s/memberships/%d/refresh.json",
                            getServerUrl(), membershipId);
                    URI original = new URI(url);

                    List<String> pairs = new ArrayList<String>();
                    Iterator<String> iterator = credentials.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // The value is added by string concatenation, so a token "abc" gives
                        // "credentials[token]=abc", and nested objects appear as their JSON text.
                        pairs.add(String.format("credentials[%s]=", key) + credentials.get(key));
                    }

                    String separator = "";
                    StringBuilder buff = new StringBuilder();
                    for (String pair : pairs) {
                        buff.append(separator);
                        buff.append(pair);
                        separator = "&";
                    }

                    // java.net.URI's multi-argument constructor quotes characters that are illegal
                    // in a query, such as spaces and brackets. "&" and "=" stay as they are and
                    // still act as separators.
                    URI uri = new URI(original.getScheme(),
                            original.getAuthority(), original.getPath(),
                            buff.toString(), original.getFragment());

                    ObjectRequest request = new ObjectRequest(Request.Method.GET, uri.toString(),
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        Iterator<String> iterator = response.keys();

                                        while (iterator.hasNext()) {
                                            String responseKey = iterator.next();
                                            String key = responseKey;

                                            // The server's access_token is stored as token. Only
                                            // keys the credentials already have are overwritten;
                                            // for example "scope" in the response is dropped
                                            // unless it was already stored.
                                            if (responseKey.equals("access_token")) {
                                                key = "token";
                                            }

                                            if (credentials.has(key)) {
                                                credentials.put(key, response.get(responseKey));
                                            }
                                        }

                                        // Credentials are written to disk before the listener
                                        // retries the original request, so the retry reads the new
                                        // token.
                                        updateCredentials(membershipId, credentials);
                                        listener.onRefreshComplete();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // the credentials can't be renewed: sign in again
                            removeMembership(membershipId);
                            // The membership is gone by now, so the retried request waits in the
                            // sign-in queue.
                            listener.onRefreshComplete();
                        }
                    }
                    );
                    addToRequestQueue(request);
                    result = true;

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Called with the final sign-in URL, it GETs that URL and expects a JSON identity with "uid"
     * and "credentials". It does nothing when no request is waiting.
     */
    void authorizationComplete(String url) {
        synchronized (mPendingAuthorization) {
            if (mPendingAuthorization.isEmpty()) {
                return;
            }

            ObjectRequest identity = new ObjectRequest(Request.Method.GET, url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            synchronized (mPendingAuthorization) {
                                ObjectRequest request = mPendingAuthorization
                                        .remove(0);
                                int membershipId = request.getMembershipId();

                                try {
                                    // Id 0 is never stored as a membership, but the request is
                                    // still resubmitted.
                                    if (membershipId != 0) {
                                        addMembership(membershipId, response.getString("uid"),
                                                response.getJSONObject("credentials"));
                                    }

                                    if (response.has("message")) {
                                        String message = response.getString("message");
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                    }

                                    // The flag is cleared before resubmitting, so if the request
                                    // joins the queue again, authorizeNext can start a sign-in for
                                    // it.
                                    authorizing = false;
                                    addToRequestQueue(getApplicationContext(),
                                            request);
                                    authorizeNext();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // no identity: answered as a cancelled sign-in
                                    mPendingAuthorization.add(0, request);
                                    authorizationCancelled();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // When the error carries a body, its charset comes from the Content-Type
                    // header. A JSON "message" is shown to the user; a body that is not JSON is
                    // only logged.
                    if (error.networkResponse != null) {
                        try {
                            String body = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            JSONObject response = new JSONObject(body);

                            if (response.has("message")) {
                                String message = response.getString("message");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    authorizationCancelled();
                }
            });

            addToRequestQueue(identity);
        }
    }

    /**
     * Answers the head request with an empty JSONObject instead of an error, then starts the next
     * sign-in. Call it only while a request is waiting, because remove(0) on an empty list throws
     * IndexOutOfBoundsException.
     */
    public void authorizationCancelled() {
        synchronized (mPendingAuthorization) {
            mPendingAuthorization.remove(0).deliverResponse(new JSONObject());
            authorizing = false;
        }
        // Called outside the block; authorizeNext takes the same lock itself.
        authorizeNext();
    }

    void removeMembership(int membershipId) {
        mMemberships.remove(Integer.toString(membershipId));
        synchronizeMemberships();
    }

    /**
     * Rewrites the whole file with the current map. On IOException the error is only logged and
     * the in-memory map stays as it is.
     */
    void synchronizeMemberships() {
        try {
            File credentialsFile = new File(getDir("data", MODE_PRIVATE),
                    "memberships");
            FileOutputStream stream = new FileOutputStream(credentialsFile);
            OutputStreamWriter writer = new OutputStreamWriter(stream);

            try {
                writer.write(mMemberships.toString());
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the membership or its "uid" is missing.
     */
    public String getUid(int membershipId) {
        String uid = null;

        try {
            JSONObject object = mMemberships.getJSONObject(Integer
                    .toString(membershipId));
            uid = object.getString("uid");
        } catch (JSONException e) {
        }

        return uid;
    }

    /**
     * Returns null when stored credentials lack a "token" field.
     */
    public String getToken(int membershipId) {
        String token = null;

        try {
            JSONObject credentials = getCredentials(membershipId);
            token = credentials.getString("token");
        } catch (JSONException e) {
        }

        return token;
    }

    /**
     * Assigned only in onCreate.
     */
    private static AppController sInstance;

    public BluetoothFirmwareUpdateController getFirmwareUpdateController() {
        return mFirmwareUpdateController;
    }

    /**
     * Each call replaces the firmware update controller with a new one for the given device, built
     * with the caller's context.
     */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice, Context context) {
        mBluetoothDevice = bluetoothDevice;
        mFirmwareUpdateController = new BluetoothFirmwareUpdateController(context, bluetoothDevice);
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }
}
