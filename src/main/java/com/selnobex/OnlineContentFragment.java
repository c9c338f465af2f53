/*
 * Loads a paged list of items from a JSON web endpoint into the shared mItems list. The first page
 * is fetched in onCreate, and later pages as the list is scrolled to its end. load builds the URL
 * and queues an ObjectRequest; onShowItems or the error listener then clears mLoadingItems, which
 * stops the scroll listener from starting a second load while one is pending. mViewCreated records
 * whether the list view exists, since a response may arrive before the view is created or after it
 * is destroyed.
 */
package com.selnobex;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineContentFragment extends BaseContentFragment {
    private static final String TAG = "OnlineContentFragment";

    /**
     * mItemsLoaded decides whether the list is shown when the view is created. mObjectCount and
     * mHasMoreObjects come from the response's info object and decide whether scrolling loads
     * more.
     */
    protected boolean mItemsLoaded = false;
    protected boolean mLoadingItems = false;
    protected int mObjectCount = 0;
    protected boolean mHasMoreObjects = false;
    protected boolean mViewCreated = false;
    protected boolean mUseCredentials = false;
    protected boolean mUseUid = false;
    protected ObjectRequest.QueryParameters mQueryParameters = ObjectRequest.QueryParameters.NONE;

    public OnlineContentFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String url = getArguments().getString(ARG_URL);

            mUseCredentials = getArguments().getBoolean(ARG_CREDENTIALS);
            mUseUid = getArguments().getBoolean(ARG_UID);

            // Credentials take precedence: when both flags are set, the mode is TOKEN.
            if (mUseCredentials) {
                mQueryParameters = ObjectRequest.QueryParameters.TOKEN;
            } else if (mUseUid) {
                mQueryParameters = ObjectRequest.QueryParameters.UID;
            }

            load(url, 0, 0);
        }

        // Cleared here because onViewCreated has not yet run for this instance.
        mViewCreated = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last item is visible. With 20 items, mObjectCount 50 and no load
                // running, the footer is shown and the next request asks for offset 20. With
                // mObjectCount 20 and incomplete false, nothing more is loaded.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !mLoadingItems) {
                    if (totalItemCount < mObjectCount || mHasMoreObjects) {
                        showListFooter(true);

                        load(getArguments().getString(ARG_URL), totalItemCount, 0);
                    }
                }
            }
        });

        setListShown(mItemsLoaded);
        mViewCreated = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mViewCreated = false;
    }

    public void load(String url, int offset, int count) {
        // Zero means the parameter is left out: load(url, 0, 0) uses url unchanged, and load(url,
        // 20, 0) appends only offset=20.
        if (offset != 0 || count != 0) {
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon();

            if (offset != 0) {
                builder.appendQueryParameter("offset", Integer.toString(offset));
            }

            if (count != 0) {
                builder.appendQueryParameter("count", Integer.toString(count));
            }

            url = builder.build().toString();
        }

        ObjectRequest request = new ObjectRequest(url, mMembershipId, mQueryParameters,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                onShowItems(jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.getMessage() != null) {
                    Log.e(TAG, error.getMessage());
                } else {
                    Log.e(TAG, "Error response");
                }

                if (mViewCreated) {
                    setListShown(true);
                    showListFooter(false);
                }

                // After an error the flags are cleared just as on success, so a later scroll can
                // retry.
                mItemsLoaded = true;
                mLoadingItems = false;
            }
        }, null);

        // Set before queueing, so scroll events that fire while the request is pending do not
        // start another.
        mLoadingItems = true;
        mItemsLoaded = false;

        AppController.getInstance().addToRequestQueue(getActivity(), request);
    }

    public void onShowItems(JSONObject response) {
        JSONArray items = null;

        try {
            // A missing data array throws and leaves items null. Nothing is added, but the flags
            // below are still reset and the adapter is still refreshed.
            items = response.getJSONArray("data");

            if (response.has("info")) {
                JSONObject info = response.getJSONObject("info");

                if (info.has("search_url")) {
                    mSearchUrl = info.getString("search_url");

                    showSearchMenuItem(mSearchUrl != null);
                }

                // Only the value list_item_1 changes the view type; any other value leaves
                // mDefaultViewType as it was.
                if (info.has("view_type") && info.getString("view_type").equals("list_item_1")) {
                    mDefaultViewType = VIEW_ICONTITLE;
                }

                if (info.has("total")) {
                    mObjectCount = info.getInt("total");
                }

                if (info.has("incomplete")) {
                    mHasMoreObjects = info.getBoolean("incomplete");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        for (int i = 0; items != null && i < items.length(); i++) {
            try {
                JSONObject object = items.getJSONObject(i);

                // fixup null icons
                if (object.has("icon") && !(object.get("icon") instanceof String)) {
                    object.remove("icon");
                }

                // fixup null artwork
                if (object.has("artwork") && !(object.get("artwork") instanceof String)) {
                    object.remove("artwork");
                }

                // Each item records the membership it was loaded for.
                object.put("membership_id", mMembershipId);
                mItems.add(object);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        if (mViewCreated) {
            setListShown(true);
            showListFooter(false);
        }

        // The cast below needs the list adapter to be an ArrayAdapter.
        mItemsLoaded = true;
        mLoadingItems = false;

        ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
    }
}
