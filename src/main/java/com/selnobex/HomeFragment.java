/*
 * Builds the home screen as a three-group swipeable expandable list: subscriptions fetched from a
 * server, UPnP media servers found on the local network, and one fixed local music entry. On a
 * fresh start it first fetches API parameters if no server URL is known, then signs in. A
 * successful sign-in loads the subscriptions, and a 401 leads to a registration request. It also
 * binds to the Cling UPnP service, whose registry listener posts each media server's
 * ContentDirectory service to the main thread for adding to the list. The adapter reads the three
 * lists directly and is notified after each change. Row clicks go to the host activity through
 * OnFragmentInteractionListener, and swiping to delete a subscription sends a DELETE request,
 * putting the row back if the request fails.
 */
package com.selnobex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allen.expandablelistview.BaseSwipeMenuExpandableListAdapter;
import com.allen.expandablelistview.SwipeMenuExpandableCreator;
import com.allen.expandablelistview.SwipeMenuExpandableListView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.baoyz.swipemenulistview.ContentViewWrapper;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the home screen with online subscriptions, local network services and device content.
 */
public class HomeFragment extends Fragment {
    /**
     * Log tag shared by every Log call in this fragment.
     */
    private static final String TAG = "HomeFragment";

    /**
     * Bundle key under which newInstance stores its url argument.
     */
    public static final String ARG_URL = "url";
    /**
     * Request code for starting SubscriptionsActivity; onActivityResult checks for it before
     * reloading subscriptions.
     */
    private static final int REQUEST_ADD_SUBSCRIPTION = 0;

    /** If the fragment was restored from a saved state, so no new UPnP search is started. */
    private boolean mServicesLoaded = false;

    /** A list of the subscriptions from the server. */
    private List<JSONObject> mSubscriptions;
    /** A list of the UPnP services. */
    private List<Service> mUpnpServiceList;
    /** References to local resources. */
    private List<JSONObject> mLocalStorageList;

    /** The adapter for the home view. */
    private BaseExpandableListAdapter mAdapter;

    /** The creator for the delete subscriptions button. */
    private SwipeMenuExpandableCreator mMenuCreator;

    /** The listener for the delete subscription button. */
    private SwipeMenuExpandableListView.OnMenuItemClickListenerForExpandable mMenuListener;

    /** Listens when user interacts with this fragment. */
    private OnFragmentInteractionListener mListener;

    /** The search menu item on the action bar. */
    private MenuItem mSearchMenuItem;

    /**
     * Creates an instance of the HomeFragment.
     * @param url The url argument for the fragment.
     * @return The created fragment.
     */
    public static HomeFragment newInstance(String url) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        // Arguments set through setArguments are kept by the framework when it recreates the
        // fragment.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor that the framework calls when it recreates the fragment;
     * callers should use newInstance so the url argument gets set.
     */
    public HomeFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three backing lists are created once per instance. Because setRetainInstance(true)
        // is set at the end of onCreate, they keep their contents across activity recreation.
        mSubscriptions = new ArrayList<>();
        mUpnpServiceList = new ArrayList<>();
        mLocalStorageList = new ArrayList<>();
        // The local group always has exactly one entry, pointing at the external artists content
        // URI. It is stored as a JSONObject so group 2 rows can read "title" and the listener
        // receives the whole object.
        try {
            JSONObject localObject = new JSONObject();
            localObject.put("url", MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.toString());
            localObject.put("title", "Music");
            mLocalStorageList.add(localObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Volley image loader from AppController, captured by the adapter to load subscription and
        // UPnP device icons into NetworkImageViews.
        final ImageLoader imageLoader = AppController.getInstance().getImageLoader();
        // Maps group 0 to the subscriptions plus a trailing add row, group 1 to UPnP services and
        // group 2 to local entries. The adapter holds no data of its own and reads the fragment's
        // lists on every call, so each list change must be followed by notifyDataSetChanged.
        mAdapter = new BaseSwipeMenuExpandableListAdapter() {
            @Override
            public int getGroupCount() {
                // The group count is fixed at three, so the titles array in
                // getGroupViewAndReUsable and the branches below must keep three matching entries.
                return 3;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                if (groupPosition == 0) {
                    // There is an extra row at the bottom that the user clicks on to choose additional subscriptions.
                    return mSubscriptions.size() + 1;
                } else if (groupPosition == 1) {
                    return mUpnpServiceList.size();
                } else if (groupPosition == 2) {
                    return mLocalStorageList.size();
                } else {
                    return 0;
                }
            }

            @Override
            public Object getGroup(int groupPosition) {
                // Any position other than 0 or 1 falls through to the local storage list.
                return (groupPosition == 0) ? mSubscriptions : ((groupPosition == 1) ? mUpnpServiceList : mLocalStorageList);
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                if (groupPosition == 0) {
                    // Returns null for the trailing add row. For example, with two subscriptions,
                    // childPosition 2 has no backing object.
                    return (childPosition < mSubscriptions.size()) ? mSubscriptions.get(childPosition) : null;
                } else if (groupPosition == 1) {
                    return (childPosition < mUpnpServiceList.size()) ? mUpnpServiceList.get(childPosition) : null;
                } else if (groupPosition == 2) {
                    return (childPosition < mLocalStorageList.size()) ? mLocalStorageList.get(childPosition) : null;
                }
                return null;
            }

            @Override
            public long getGroupId(int groupPosition) {
                // Ids are plain positions. Since hasStableIds returns false, the list does not
                // rely on them to track rows across data changes.
                return groupPosition;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public ContentViewWrapper getGroupViewAndReUsable(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // Tells the swipe library whether the returned view is a recycled convertView
                // (true) or a freshly inflated one (false).
                boolean reUsable = false;
                GroupViewHolder groupViewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_group, parent, false);
                    groupViewHolder = new GroupViewHolder(convertView);
                } else {
                    reUsable = true;
                    // The holder was attached as the tag by the GroupViewHolder constructor when
                    // the view was first inflated.
                    groupViewHolder = (GroupViewHolder)convertView.getTag();
                }
                // Indexed by groupPosition, so the order must match the group order used by
                // getChildrenCount and getChild.
                String[] groupTitles = new String[] { "Online Services", "Local Network Services", "Device Content" };
                groupViewHolder.titleView.setText(groupTitles[groupPosition]);
                return new ContentViewWrapper(convertView, reUsable);
            }

            @Override
            public ContentViewWrapper getChildViewAndReUsable(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                boolean reUsable = false;
                // Type 1 rows use the plain icon layout and type 0 rows use the network icon
                // layout. A recycled view is reused only when its stored childType matches.
                int typeNum = getChildType(groupPosition, childPosition);
                ChildViewHolder holder;
                // Desired row changed - inflate a different one.
                if (convertView == null || convertView.getTag() == null || ((ChildViewHolder)convertView.getTag()).childType != typeNum) {
                    // Add Subscriptions row and local content rows.
                    if (typeNum == 1)
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_icontitle, parent, false);
                    // Row with a network icon.
                    else
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_networkicontitle, parent, false);
                    // The ChildViewHolder constructor records typeNum and tags the view, so the
                    // next time this view is recycled its type can be compared.
                    holder = new ChildViewHolder(convertView, typeNum);
                } else {
                    // Desired row is the same as the existing row type, so reuse it.
                    reUsable = true;
                    holder = (ChildViewHolder)convertView.getTag();
                }

                if (groupPosition == 0) {
                    // Add Subscriptions
                    if (childPosition == getChildrenCount(0) - 1) {
                        // With three subscriptions, getChildrenCount(0) is 4, so position 3 is the
                        // add row. This row is type 1, so its icon is set as a plain drawable
                        // rather than loaded by URL.
                        holder.titleView.setText(R.string.add_subscriptions_label);
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_add_circle_outline));
                        holder.disclosureView.setVisibility(View.GONE);
                    }
                    // Subscriptions
                    else {
                        // Subscription rows are type 0, so iconView is a NetworkImageView. The
                        // title and icon URL come from the nested "provider" object. If a key is
                        // missing, the exception is only printed and the recycled row keeps its
                        // previous text and icon.
                        JSONObject object = mSubscriptions.get(childPosition);
                        try {
                            JSONObject providerObject = object.getJSONObject("provider");
                            String url = providerObject.getString("icon");
                            holder.titleView.setText(providerObject.getString("title"));
                            ((NetworkImageView)holder.iconView).setImageUrl(url, imageLoader);
                            holder.disclosureView.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // UPnP Services
                else if (groupPosition == 1) {
                    ((NetworkImageView)holder.iconView).setImageUrl(null, imageLoader);
                    // The icon is cleared first so that a recycled row does not keep the previous
                    // device's icon when this device has none.
                    Service service = mUpnpServiceList.get(childPosition);
                    // The friendly name and icons are shown only after Cling has fully hydrated
                    // the device description. Until then the device's display string serves as the
                    // title.
                    if (service.getDevice().isFullyHydrated()) {
                        holder.titleView.setText(service.getDevice().getDetails().getFriendlyName());

                        if (service.getDevice().getIcons().length != 0) {
                            // Only the first advertised icon is used. normalizeURI on the
                            // RemoteDevice turns the icon's URI into an absolute URL that Volley
                            // can fetch.
                            URL url = ((RemoteDevice)service.getDevice()).normalizeURI(service.getDevice().getIcons()[0].getUri());
                            ((NetworkImageView)holder.iconView).setImageUrl(url.toString(), imageLoader);
                        }
                    } else {
                        holder.titleView.setText(service.getDevice().getDisplayString());
                    }
                }
                // Local Library
                else if (groupPosition == 2) {
                    // Local rows are type 1 with a fixed library drawable; only the title comes
                    // from the JSON entry.
                    JSONObject object = mLocalStorageList.get(childPosition);
                    try {
                        holder.titleView.setText(object.getString("title"));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_my_library_music));
                        holder.disclosureView.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return new ContentViewWrapper(convertView, reUsable);
            }

            @Override
            public int getChildTypeCount() {
                // Two row layouts, matching the two values getChildType can return.
                return 2;
            }

            @Override
            public int getChildType(int groupPosition, int childPosition) {
                // The && binds tighter than ||, so type 1 covers the add row and every group 2
                // row. For example, with two subscriptions, (0, 2) and (2, 0) are type 1, while
                // (0, 0) and (1, 0) are type 0.
                return (groupPosition == 0 && childPosition == getChildrenCount(0) - 1 || groupPosition == 2) ? 1 : 0;
            }

            @Override
            public boolean isGroupSwipable(int groupPosition) {
                // No group swipes, which matches the empty createGroup in mMenuCreator.
                return false;
            }

            @Override
            public boolean isChildSwipable(int groupPosition, int childPosition) {
                // Only real subscription rows can be swiped; the add row at index
                // mSubscriptions.size() is excluded. As a result, mMenuListener only receives
                // childPosition values that index into mSubscriptions.
                return groupPosition == 0 && childPosition < mSubscriptions.size();
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }
        };

        // Every swipeable child gets the same single-item menu: a delete button 90dp wide with the
        // platform delete icon on the deleteItemColor background.
        mMenuCreator = new SwipeMenuExpandableCreator() {

            @Override
            public void createChild(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.deleteItemColor)));
                // The width is given in dp and converted to pixels. For example, 90dp on a screen
                // with density 2.0 becomes 180px.
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(android.R.drawable.ic_menu_delete);
                menu.addMenuItem(deleteItem);
            }

            @Override
            public void createGroup(SwipeMenu menu) { }

            private int dp2px(int dp) {
                // applyDimension multiplies dp by the display density, and the int cast drops any
                // fractional pixel.
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
            }
        };

        // Deletion is optimistic. The row is removed locally and the list refreshed at once, then
        // a DELETE request is sent. On success AppController drops the membership by id. On
        // failure the object is reinserted at its old position, clamped to the current list size
        // in case the list shrank in the meantime.
        mMenuListener = new SwipeMenuExpandableListView.OnMenuItemClickListenerForExpandable() {
            @Override
            public boolean onMenuItemClick(int groupPosition, int childPosition, SwipeMenu menu, int index) {
                // The position is always a subscription index, because isChildSwipable allows
                // swiping only on those rows.
                final JSONObject object = mSubscriptions.get(childPosition);
                mSubscriptions.remove(childPosition);
                try {
                    // If the object has no "id", the JSONException is logged and no request is
                    // sent, but the row has already been removed locally.
                    final int id = object.getInt("id");
                    // For example, an id of 7 produces <server>/subscriptions/7.json.
                    String url = String.format("%s/subscriptions/%d.json", AppController.getInstance().getServerUrl(), id);
                    ObjectRequest removeRequest = new ObjectRequest(Request.Method.DELETE, url, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            AppController.getInstance().removeMembership(id);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // not removed on the server: show it again
                            mSubscriptions.add(Math.min(childPosition, mSubscriptions.size()), object);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    AppController.getInstance().addToRequestQueue(removeRequest);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                // This runs before any response arrives, so the row disappears immediately,
                // whatever the server outcome.
                mAdapter.notifyDataSetChanged();
                return false;
            }
        };

        // A non-null saved state marks a restore. onServiceConnected then skips the active UPnP
        // search and relies on devices the registry already knows about.
        mServicesLoaded = savedInstanceState != null;
        // mUpnpConnection is initialised as a field, before onCreate runs, so it is ready here.
        // Binding through the application context keeps the binding independent of any single
        // activity instance, which suits a retained fragment. onDestroy unbinds through the same
        // context.
        getActivity().getApplicationContext().bindService(new Intent(getActivity(), AndroidUpnpServiceImpl.class), mUpnpConnection, Context.BIND_AUTO_CREATE);

        // The sign-in chain starts only on a fresh start, not when restoring.
        if (savedInstanceState == null) {
            // With no server URL yet, the app first downloads the API parameters, whose "service"
            // value becomes the server URL before signIn runs. Otherwise it signs in straight
            // away.
            if (AppController.getInstance().getServerUrl() == null || AppController.getInstance().getServerUrl().length() == 0) {
                ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.GET, AppController.apiParametersUrl, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                onApiParameters(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                onApiParametersError(error);
                            }
                        }, null);
                AppController.getInstance().addToRequestQueue(jsObjRequest);
            } else {
                signIn();
            }
        }

        // Retaining the instance keeps the lists, the adapter and the UPnP binding alive while the
        // activity is recreated.
        setRetainInstance(true);
        // Needed so onCreateOptionsMenu is called, where the search item is found and hidden.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The registry listener is added only after the service connects, so if the fragment is
        // destroyed before that, mUpnpService is still null and there is nothing to remove.
        if (mUpnpService != null) {
            mUpnpService.getRegistry().removeListener(mUpnpRegistryListener);
        }
        // Must use the same application context that bindService used in onCreate.
        getActivity().getApplicationContext().unbindService(mUpnpConnection);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The search item is hidden each time the home screen resumes. It is collapsed first so
        // that any open search view closes.
        if (mSearchMenuItem != null) {
            mSearchMenuItem.collapseActionView();
            mSearchMenuItem.setVisible(false);
        }

        // The title view belongs to the activity's layout, which must contain R.id.titleView;
        // otherwise setText fails on null.
        TextView titleView = (TextView)getActivity().findViewById(R.id.titleView);
        titleView.setText(R.string.home_fragment_title);
        if (mListener != null) {
            mListener.onResumeHome();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Not attached to the container here; the framework adds the returned view itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SwipeMenuExpandableListView contentView = (SwipeMenuExpandableListView)view.findViewById(R.id.homeView);
        // The cast holds because onCreate, which always runs before onViewCreated, creates
        // mAdapter as a BaseSwipeMenuExpandableListAdapter.
        contentView.setAdapter((BaseSwipeMenuExpandableListAdapter)mAdapter);
        contentView.setMenuCreator(mMenuCreator);
        contentView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Subscription clicks are dropped while no listener is attached. The add row is
                // recognised because its index equals the subscription count.
                if (groupPosition == 0) {
                    if (mListener != null) {
                        // Add subscriptions item, launch activity for result.
                        if (childPosition == mSubscriptions.size()) {
                            // The result comes back in onActivityResult with
                            // REQUEST_ADD_SUBSCRIPTION.
                            startActivityForResult(new Intent(getActivity(), SubscriptionsActivity.class), REQUEST_ADD_SUBSCRIPTION);
                            // Called right after starting the activity so that the slide
                            // animations replace the default transition.
                            getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
                        } else {
                            mListener.onSubscriptionSelected(mSubscriptions.get(childPosition));
                        }
                    }
                } else if (groupPosition == 1) {
                    // Passes the ContentDirectory service object that the registry listener stored
                    // for this row.
                    mListener.onDlnaServiceClicked(mUpnpServiceList.get(childPosition));
                } else if (groupPosition == 2) {
                    mListener.onLocalContentSelected(mLocalStorageList.get(childPosition));
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
        contentView.setOnMenuItemClickListener(mMenuListener);

        // All three groups start expanded each time the view is created.
        contentView.expandGroup(0);
        contentView.expandGroup(1);
        contentView.expandGroup(2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Subscription added.
        if (requestCode == REQUEST_ADD_SUBSCRIPTION && resultCode == 1) {
            updateSubscriptions();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search item comes from a menu inflated elsewhere and may be absent, hence the null
        // check here and in onResume.
        mSearchMenuItem = menu.findItem(R.id.action_search);
        if (mSearchMenuItem != null) {
            mSearchMenuItem.setVisible(false);
        }
    }

    /**
     * Sign in to the server.
     */
    protected void signIn() {
        // The device's ANDROID_ID acts as the member uid. Sign-in and the registration in
        // onSignInError send the same value in the same form field.
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        Map<String, String> params = new Hashtable<>();
        params.put("member[uid]", deviceId);

        // Assumes the server URL has already been set, either stored earlier or taken from the API
        // parameters in onApiParameters.
        String url = AppController.getInstance().getServerUrl() + "/members/sign_in.json";
        ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onSignIn();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onSignInError(error);
                    }
                }, null);
        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Called after the application retrieves its API parameters from "api.json".
     * @param response The api.json response.
     */
    protected void onApiParameters(JSONObject response) {
        try {
            // The "service" value becomes the server URL for every later request. If the key is
            // missing, the error is logged and sign-in does not run.
            String service = response.getString("service");
            AppController.getInstance().setServerUrl(service);
            signIn();
        } catch(JSONException e) {
            Log.e(TAG, "API error: " + e.getMessage());
        }
    }

    /**
     * Handles the case when the application could not retrieve its API parameters.
     * @param error
     */
    protected void onApiParametersError(VolleyError error) {
        // The failure is only logged; no retry is made from here.
        if (error != null) {
            Log.e(TAG, "Error retrieving API parameters: " + error.toString());
        } else {
            Log.e(TAG, "Error retrieving API parameters");
        }
    }

    /**
     * Signed in successfully.
     */
    protected void onSignIn() {
        // Subscriptions are loaded only after a successful sign-in.
        updateSubscriptions();
    }

    /**
     * Error while signing in. Attempt to register ourselves.
     * @param error
     */
    protected void onSignInError(VolleyError error) {
        // Only an HTTP 401 is treated as an unknown member, which leads to registering the same
        // uid by POSTing to /members.json. Other failures, including those with no network
        // response at all, do nothing more.
        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
            String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            Map<String, String> params = new Hashtable<>();
            params.put("member[uid]", deviceId);

            String url = AppController.getInstance().getServerUrl() + "/members.json";
            ObjectRequest jsObjRequest = new ObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            onSignUp();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onSignUpError();
                        }
                    }, null);
            AppController.getInstance().addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Empty here; successful registration leads to no further request in this code.
     */
    protected void onSignUp() {
    }

    protected void onSignUpError() {
    }

    /**
     * Called when the subscriptions retrieved from the server.
     * @param response
     */
    protected void onShowSubscriptions(JSONArray response) {
        // The whole list is replaced. Array elements that are not JSON objects are logged and
        // skipped, so the list can end up shorter than the response.
        mSubscriptions.clear();
        for(int i=0; i<response.length(); i++) {
            try {
                JSONObject obj = response.getJSONObject(i);
                mSubscriptions.add(obj);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // Refreshes all groups, which also moves the add row to its new last position.
        mAdapter.notifyDataSetChanged();
    }

    protected void onShowSubscriptionsError() {
    }

    /**
     * Retrieve new subscription list from the server.
     */
    public void updateSubscriptions() {
        // GETs the current subscription array; onShowSubscriptions then replaces mSubscriptions
        // with it.
        String url = AppController.getInstance().getServerUrl() + "/subscriptions.json";
        ArrayRequest jsonArrayRequest = new ArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        onShowSubscriptions(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onShowSubscriptionsError();
                    }
                }, null);

        AppController.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnFragmentInteractionListener. Otherwise the cast
            // failure is rethrown with a message naming the context.
            mListener = (OnFragmentInteractionListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks or resumes after detaching do not reach the old activity. The
        // subscription click path and onResume check for null.
        mListener = null;
    }

    /**
     * Attached to each group view as its tag so a recycled view can find its title view without
     * another findViewById.
     */
    private static class GroupViewHolder {
        TextView titleView;

        public GroupViewHolder(View view) {
            titleView = (TextView)view.findViewById(R.id.titleView);
            view.setTag(this);
        }
    }

    private static class ChildViewHolder {
        TextView titleView;
        ImageView iconView;
        ImageView disclosureView;
        /**
         * Records which of the two layouts was inflated, so getChildViewAndReUsable can reject a
         * recycled view of the other type.
         */
        int childType;

        public ChildViewHolder(View view, int childType) {
            titleView = (TextView)view.findViewById(R.id.titleView);
            iconView = (ImageView)view.findViewById(R.id.iconView);
            disclosureView = (ImageView)view.findViewById(R.id.disclosureView);
            this.childType = childType;
            view.setTag(this);
        }
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an interaction in this
     * fragment to be communicated to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the full subscription JSON from the server, including its nested "provider"
         * object.
         */
        void onSubscriptionSelected(JSONObject object);
        /**
         * Receives the ContentDirectory service of the clicked media server.
         */
        void onDlnaServiceClicked(Service service);
        void onLocalContentSelected(JSONObject object);
        void onResumeHome();
    }

    /* UPnP Stuff */

    public AndroidUpnpService mUpnpService = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper()); // the registry calls from its own threads

    /**
     * After binding, this registers the registry listener, replays the devices already in the
     * registry through the same deviceAdded path, and starts a network search only when not
     * restoring.
     */
    private ServiceConnection mUpnpConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mUpnpService = (AndroidUpnpService)service;

            // Listen for future device advertisements
            mUpnpService.getRegistry().addListener(mUpnpRegistryListener);

            // Now add all devices to the list we already know about
            for (Device device : mUpnpService.getRegistry().getDevices()) {
                // Reusing deviceAdded means known devices go through the same MediaServer filter
                // and the same main-thread posting as newly found ones.
                mUpnpRegistryListener.deviceAdded(mUpnpService.getRegistry(), device);
            }

            // Search asynchronously for all devices, they will respond soon
            if (!mServicesLoaded) {
                // search() is asynchronous; replies show up later as deviceAdded calls on the
                // registry listener.
                mUpnpService.getControlPoint().search();
            }
        }

        // mUpnpService is not cleared here, so it keeps referring to the last connected service.
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    public void onAddService(Service service) {
        // Runs on the main thread via mHandler, because the adapter reads this list during layout.
        // There is no duplicate check here.
        mUpnpServiceList.add(service);
        mAdapter.notifyDataSetChanged();
    }

    public void onRemoveService(Service service) {
        // Removes the matching service object, then refreshes so the row disappears.
        mUpnpServiceList.remove(service);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Receives UPnP registry notifications and tracks the content directories of media servers.
     */
    private DefaultRegistryListener mUpnpRegistryListener = new DefaultRegistryListener() {
        @Override
        public void deviceAdded(Registry registry, Device device) {
            super.deviceAdded(registry, device);

            // Matches on the bare type name "MediaServer", whatever its version, so only media
            // servers enter the list.
            if (device.getType().getType().equals("MediaServer")) {
                // The service lookup runs on the registry's thread. Only the list change is posted
                // to the main thread, and the final local is what the Runnable captures.
                final Service service = device.findService(new UDAServiceType("ContentDirectory"));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAddService(service);
                    }
                });
            }
        }

        @Override
        public void deviceRemoved(Registry registry, Device device) {
            super.deviceRemoved(registry, device);
            Log.i(TAG, "Device removed: " + device.getDisplayString());

            // Uses the same MediaServer filter as deviceAdded, so only services that could have
            // been added are looked up for removal.
            if (device.getType().getType().equals("MediaServer")) {
                Log.i(TAG, "Device removed " + device.getDetails().getFriendlyName() + ", " + device.isFullyHydrated());
                // The ContentDirectory service is looked up again on the removed device, and
                // onRemoveService removes the matching entry on the main thread.
                final Service service = device.findService(new UDAServiceType("ContentDirectory"));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRemoveService(service);
                    }
                });
            }
        }
    };
}
