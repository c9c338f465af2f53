/*
 * Shows a list of JSON items as rows with a title, an optional network icon, an optional artist
 * subtitle and a disclosure arrow, and passes taps and searches to the host activity. onCreate
 * builds an adapter over mItems and reads the title, search URL and membership id from the
 * arguments. onViewCreated attaches the adapter, and onAttach requires the context to implement
 * OnFragmentInteractionListener. A tapped directory is forwarded as one item, and a tapped track
 * is forwarded with every item after it. A submitted search adds the query to mSearchUrl before it
 * is passed on.
 */
package com.selnobex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseContentFragment extends ListFragment implements SearchView.OnQueryTextListener {
	private static final String TAG = "BaseContentFragment";
	/**
	 * These values are returned by getItemViewType, so they must stay within 0 and
	 * getViewTypeCount() minus one, which is 0 to 1.
	 */
	protected static final int VIEW_ICONTITLE = 0;
	protected static final int VIEW_ICONTITLESUBTITLE = 1;
	
	public static final String ARG_TITLE = "title";
	public static final String ARG_URL = "url";
	public static final String ARG_UID = "uid";
	public static final String ARG_QUERY = "query";
	public static final String ARG_SEARCH = "search";
	public static final String ARG_CREDENTIALS = "credentials";
	public static final String ARG_MEMBERSHIP_ID = "membership_id";
	public static final String ARG_KEY = "key";
	public static final String ARG_CLAUSE = "clause";
	public static final String ARG_ID = "id";
	
	protected String mTitle;
	/**
	 * Backing list of the adapter and the click handler. Each row needs "title" and "type" keys;
	 * when one is missing, a JSONException is logged and the row or tap is left as it was.
	 */
	protected List<JSONObject> mItems;
	ListAdapter mListAdapter;
	protected int mDefaultViewType = VIEW_ICONTITLE;
	protected String mSearchUrl;
	private MenuItem mSearchMenuItem;
	private OnFragmentInteractionListener mListener;
	View mListFooterView;
	protected int mMembershipId = 0;
	
	public interface OnFragmentInteractionListener {
		public void onDirectoryItemSelected(JSONObject item, String searchUrl, Class<?> fragmentClass);
		public void onTrackItemsSelected(JSONArray items);
		public void onSearch(String url, String query, int membershipId, Class<?> fragmentClass);
	}
	
	/**
	 * Caches a row's child views on the row through setTag, so recycled rows skip findViewById.
	 * Any field is null when the inflated layout lacks that id.
	 */
	private static class ViewHolder {
		NetworkImageView iconView;
		TextView titleView;
		TextView subTitleView;
		ImageView disclosureView;
		int childType;
		
		public ViewHolder(View view, int childType) {
			iconView = (NetworkImageView)view.findViewById(R.id.iconView);
			titleView = (TextView)view.findViewById(R.id.titleView);
			subTitleView = (TextView)view.findViewById(R.id.subTitleView);
			disclosureView = (ImageView)view.findViewById(R.id.disclosureView);
			this.childType = childType;
			view.setTag(this);
		}
	}
	
	public static BaseContentFragment newInstance(String url) {
		BaseContentFragment fragment = new BaseContentFragment();
		Bundle args = new Bundle();
		args.putString(BaseContentFragment.ARG_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mItems = new ArrayList<JSONObject>();
		// The layout passed here is not used for inflation, because getView inflates its own
		// layout for each view type.
		mListAdapter = new ArrayAdapter<JSONObject>(getActivity(), R.layout.row_icontitlesubtitle, mItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup list) {
				ViewHolder holder;
				JSONObject values;
				if (convertView == null) {
					LayoutInflater layoutInflater = LayoutInflater.from(getContext());
					// Recycled views come only from rows of the same view type, so a convertView
					// always has the layout picked here for its type.
					if (getItemViewType(position) == VIEW_ICONTITLESUBTITLE) {
						convertView = layoutInflater.inflate(R.layout.row_icontitlesubtitle, list, false);
					} else {
						convertView = layoutInflater.inflate(R.layout.row_networkicontitle, list, false);
					}
					holder = new ViewHolder(convertView, VIEW_ICONTITLE);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				values = mItems.get(position);
				try {
					ImageLoader imageLoader = AppController.getInstance().getImageLoader();
					holder.titleView.setText(values.getString("title"));
					if (holder.subTitleView != null) {
						holder.subTitleView.setText("");
					}					
					if (values.has("icon")) {
						Object iconObject = values.get("icon");
						// A non-string icon value, such as JSON null, gets a null URL like a
						// missing icon, which clears any image left on a recycled row.
						if (iconObject instanceof String) {
							String iconString = (String)iconObject;
							if (holder.iconView != null) {
								holder.iconView.setImageUrl(iconString, imageLoader);
							}
						} else if (holder.iconView != null) {
							holder.iconView.setImageUrl(null, imageLoader);
						}
					} else {
						if (holder.iconView != null) {
							holder.iconView.setImageUrl(null, imageLoader);
						}
					}
					String artist = "";
					if (values.has("artist")) {
						artist = values.getString("artist");
					}
					if (holder.subTitleView != null) {
						holder.subTitleView.setText(artist);
					}
					// disclosureView is not null-checked, so both row layouts must contain it, and
					// a missing "type" throws into the catch below.
					holder.disclosureView.setVisibility((values.get("type").equals("directory")) ? View.VISIBLE : View.GONE);
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			    return convertView;
			}

			@Override
			public int getItemViewType(int position) {
				// An item with both "icon" and "artist" gets 1. An item with only "icon" gets
				// mDefaultViewType, which is 0 unless a subclass changes it.
				int viewType = mDefaultViewType;
				JSONObject item = mItems.get(position);
				if (item.has("icon") && item.has("artist")) {
					viewType = VIEW_ICONTITLESUBTITLE;
				}
				return viewType;
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}
		};
		if (getArguments() != null) {
			mTitle = getArguments().getString(ARG_TITLE);
			if (getArguments().containsKey(ARG_SEARCH)) {
				mSearchUrl = getArguments().getString(ARG_SEARCH);
			}
			if (getArguments().containsKey(ARG_MEMBERSHIP_ID)) {
				mMembershipId = getArguments().getInt(ARG_MEMBERSHIP_ID);
			}
		}
		// Retaining the instance keeps mItems and the adapter across configuration changes. The
		// options-menu flag is what makes onCreateOptionsMenu run.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
		// The footer is inflated without a parent because ListView attaches it later through
		// addFooterView.
		mListFooterView = inflater.inflate(R.layout.list_footer, null, false);
		
		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// On older ListView versions a footer can only be added before setAdapter. Adding one
		// first makes the list wrap the adapter so later showListFooter(true) calls work, and it
		// is then removed until needed.
		showListFooter(true);
		setListAdapter(mListAdapter);
		showListFooter(false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Casting here fails early with a clear message when the host does not implement the
			// listener.
			mListener = (OnFragmentInteractionListener)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity's layout must contain a TextView with id titleView, or this call throws a
		// NullPointerException.
		TextView titleView = (TextView)getActivity().findViewById(R.id.titleView);
		titleView.setText(mTitle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		if (null != mListener) {
			JSONObject item = mItems.get(position);
			try {
				String type = item.getString("type");
				if (type.equals("directory")) {
					mListener.onDirectoryItemSelected(item, mSearchUrl, this.getClass());
				} else if (type.equals("track")) {
					List<JSONObject> itemsList = new ArrayList<JSONObject>();
					// Tapping position 2 of 5 items sends items 2, 3 and 4, in order, as the queue
					// for playback.
					for (int i = position; i < mItems.size(); i++) {
						itemsList.add(mItems.get(i));
					}
					mListener.onTrackItemsSelected(new JSONArray(itemsList));
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		mSearchMenuItem = menu.findItem(R.id.action_search);
        // The inflated menu must contain action_search with a SearchView as its action view, or
        // this cast and the next call fail.
        final SearchView searchView = (SearchView)MenuItemCompat.getActionView(mSearchMenuItem);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				SearchView searchView = (SearchView)item.getActionView();
				searchView.setFocusable(true);
				searchView.requestFocus();
				searchView.requestFocusFromTouch();
		    	// Toggling the soft input opens the keyboard as the search box expands and takes
		    	// focus.
		    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		    	imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		    	return true;
			}
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}
        });
		// Search is shown only when a search URL came in the arguments.
		showSearchMenuItem(mSearchUrl != null);
	}
	
	protected void showSearchMenuItem(boolean show) {
		if (mSearchMenuItem != null) {
			if (!show) {
				SearchView searchView = (SearchView)MenuItemCompat.getActionView(mSearchMenuItem);
				// The search view is collapsed before the item is hidden so it is not left
				// expanded while invisible.
				searchView.onActionViewCollapsed();
			}
			mSearchMenuItem.setVisible(show);
		}
	}
	
	protected void showListFooter(boolean show) {
		if (show) {
			getListView().addFooterView(mListFooterView);
		} else {
			getListView().removeFooterView(mListFooterView);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false lets SearchView handle each keystroke itself; searching starts only on
		// submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// When there is no search URL, an empty url is passed on with the query.
		String url = "";
		if (mSearchUrl != null) {
			Uri uri = Uri.parse(mSearchUrl);
			Uri.Builder uriBuilder = uri.buildUpon();
			// appendQueryParameter encodes the query and keeps existing parameters. A search URL
			// with path /search and query "a b" becomes /search?query=a%20b.
			uriBuilder.appendQueryParameter(ARG_QUERY, query);
			uri = uriBuilder.build();
			url = uri.toString();
		}
		mListener.onSearch(url, query, mMembershipId, this.getClass());
		return true;
	}
}
