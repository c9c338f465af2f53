/*
 * onCreate shows mProviders through an adapter and queues a request for the server's provider
 * list, and the answer replaces the list's contents. Tapping a row posts a subscription with that
 * provider's id, and only a successful answer sets the result and closes the screen. Both requests
 * share one error listener that only logs.
 */
package com.selnobex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the server's providers; tapping one subscribes to it and returns result code 1 to the home screen.
 */
public class SubscriptionsActivity extends AppCompatActivity {
    private static final String TAG = "SubscriptionsActivity";

    /** The providers from the server. */
    private List<JSONObject> mProviders = new ArrayList<>();
    /**
     * Backed by mProviders itself, so changing that list and calling notifyDataSetChanged
     * refreshes the rows.
     */
    private ArrayAdapter<JSONObject> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);

        mAdapter = new ArrayAdapter<JSONObject>(this, R.layout.row_networkicontitle, mProviders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, and only a new one is inflated.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_networkicontitle, parent, false);
                }
                // A missing title shows as an empty string, while a missing icon gives a null URL
                // instead of an empty one.
                JSONObject provider = mProviders.get(position);
                ((TextView)convertView.findViewById(R.id.titleView)).setText(provider.optString("title"));
                ((NetworkImageView)convertView.findViewById(R.id.iconView)).setImageUrl(provider.optString("icon", null),
                        AppController.getInstance().getImageLoader());
                // This row layout has a disclosure view, which this list hides.
                convertView.findViewById(R.id.disclosureView).setVisibility(View.GONE);
                return convertView;
            }
        };
        ListView listView = (ListView)findViewById(R.id.subscriptionsView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                subscribe(mProviders.get(position));
            }
        });

        String url = AppController.getInstance().getServerUrl() + "/providers.json";
        ArrayRequest request = new ArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Clearing first means a repeated answer replaces the list and does not
                        // append to it.
                        mProviders.clear();
                        for (int i = 0; i < response.length(); i++) {
                            mProviders.add(response.optJSONObject(i));
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                },
                mErrorListener, null);
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Subscribes to a provider, then returns to the home screen, which reloads its list.
     * @param provider The provider tapped.
     */
    private void subscribe(JSONObject provider) {
        // Hashtable rejects null keys and values; the one value put here is never null.
        Map<String, String> params = new Hashtable<>();
        try {
            // If the provider has no numeric "id", getInt throws, the error is logged, and no
            // request is sent.
            params.put("subscription[provider_id]", Integer.toString(provider.getInt("id")));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return;
        }

        String url = AppController.getInstance().getServerUrl() + "/subscriptions.json";
        ObjectRequest request = new ObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Result code 1 tells the home screen that a subscription was added.
                        setResult(1);
                        finish();
                    }
                },
                mErrorListener, null);
        AppController.getInstance().addToRequestQueue(request);
    }

    /** Logs an error answer; the screen stays as it is. */
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A VolleyError can carry no message, so a fixed text is logged instead.
            if (error != null && error.getMessage() != null) {
                Log.e(TAG, error.getMessage());
            } else {
                Log.e(TAG, "Error response");
            }
        }
    };
}
