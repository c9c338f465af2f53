/*
 * Shows the direct children of one UPnP ContentDirectory container as a list and hands the user's
 * picks to the host activity. The factory stores a service reference, a container id and a title
 * in the arguments. onCreate reads them, gets the host's UPnP service through the listener set in
 * onAttach, and runs a Browse. The Browse callbacks arrive on another thread and are posted to the
 * main looper, where they append to mObjectList and switch the progress indicator. onViewCreated
 * wraps that same list in an ArrayAdapter, so results show whether they arrive before or after the
 * view exists.
 */
package com.selnobex;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.ServiceReference;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * use the {@link DlnaContentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DlnaContentFragment extends ListFragment {
	/**
	 * Log tag for the Browse failure and for JSON errors.
	 */
	public static final String TAG = "DlnaContentFragment";

	/**
	 * Argument keys written by newInstance and read back in onCreate.
	 */
	public static final String ARG_SERVICE = "service";
	public static final String ARG_CONTAINER_ID = "containerId";
	public static final String ARG_TITLE = "title";

	// UPnP ContentDirectory service reference and the container id to be queried
	private String mServiceReference;
	/**
	 * Passed to Browse as the object id; with DIRECT_CHILDREN only its immediate children are
	 * returned.
	 */
	private String mContainerId;
	private String mTitle;
	/**
	 * Shared by the adapter, onAddObjects and onListItemClick, so adapter positions and click
	 * positions index the same list.
	 */
	private List<DIDLObject> mObjectList = new ArrayList<DIDLObject>();
	/**
	 * False keeps the list in its progress state; onViewCreated reads it when the view is created
	 * after the Browse has already finished.
	 */
	private boolean mObjectsLoaded = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper()); // the Browse answers come on a worker thread

	/**
	 * Set in onAttach and cleared in onDetach; onCreate dereferences it without a null check.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment DlnaContentFragment.
	 */
	public static DlnaContentFragment newInstance(
		String serviceRef, String containerId, String title)
	{
		DlnaContentFragment fragment = new DlnaContentFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SERVICE, serviceRef);
		args.putString(ARG_CONTAINER_ID, containerId);
		args.putString(ARG_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}

	public DlnaContentFragment() {
		// required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments all three fields stay null.
		if (getArguments() != null) {
			mServiceReference = getArguments().getString(ARG_SERVICE);
			mContainerId = getArguments().getString(ARG_CONTAINER_ID);
			mTitle = getArguments().getString(ARG_TITLE);
		}

		// Begin UPnP Browse request
		mObjectsLoaded = false;
		// onAttach always runs before onCreate, so the listener is set here. If the service is
		// null no Browse starts and the list stays in its progress state.
		AndroidUpnpService upnpService = mListener.getUpnpService();
		if (upnpService != null) {
			ServiceReference serviceRef = new ServiceReference(mServiceReference);
			final RemoteService contentDirService = (RemoteService) upnpService.getRegistry().getService(serviceRef);
			upnpService.getControlPoint().execute(new Browse(
				contentDirService, mContainerId, BrowseFlag.DIRECT_CHILDREN)
			{
				@Override
				public void received(ActionInvocation actionInvocation, DIDLContent didl)
				{
					// The lists are read into finals so the posted runnable can hand them to
					// onAddObjects on the main thread.
					final List<Container> containers = didl.getContainers();
					final List<Item> items = didl.getItems();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							DlnaContentFragment.this.onAddObjects(containers, items);
						}
					});
				}

				@Override
				public void updateStatus(Status status) {
					// Any status other than LOADING counts as loaded. showList freezes the value
					// at post time, so the runnable does not read a later status.
					mObjectsLoaded = (status != Status.LOADING);
					final boolean showList = mObjectsLoaded;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The view may not exist yet or may already be destroyed;
							// onViewCreated later applies mObjectsLoaded instead.
							if (getView() != null) {
								DlnaContentFragment.this.setListShown(showList);
							}
						}
					});
				}

				@Override
				public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, final String error)
				{
					Log.e(TAG, error);
					// A failure also ends loading, and the error text becomes the list's empty
					// message.
					mObjectsLoaded = true;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (getView() != null) {
								DlnaContentFragment.this.setEmptyText(error);
								DlnaContentFragment.this.setListShown(true);
							}
						}
					});
				}
			});
		}

		// A retained fragment keeps mObjectList across configuration changes, so onCreate and the
		// Browse do not run again.
		setRetainInstance(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A new adapter is built for each view over the retained list, so earlier results
		// reappear.
		ListAdapter adapter = new ArrayAdapter<DIDLObject>(
			getActivity(), R.layout.row_networkicontitle, mObjectList)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder vh;
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(getContext());
					convertView = inflater.inflate(R.layout.row_networkicontitle, parent, false);
					vh = new ViewHolder();
					vh.titleView = (TextView)convertView.findViewById(R.id.titleView);
					convertView.setTag(vh);
				} else {
					vh = (ViewHolder) convertView.getTag();
				}

				// Only the title is bound; containers and items share one row layout.
				DIDLObject obj = mObjectList.get(position);
				vh.titleView.setText(obj.getTitle());

				return convertView;
			}
		};
		setListAdapter(adapter);
		setListShown(mObjectsLoaded);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mListener = (OnFragmentInteractionListener) context;
		} catch (ClassCastException ex) {
			throw new ClassCastException(context.toString()
				+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The title is set on every resume so it is restored whenever this fragment is shown
		// again.
		TextView titleView = (TextView)getActivity().findViewById(R.id.titleView);
		titleView.setText(mTitle);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (mListener != null) {
			DIDLObject obj = mObjectList.get(position);
			if (obj instanceof Container) {
				mListener.onDlnaContentContainerClicked(mServiceReference, obj);
			} else if (obj instanceof Item) {
				// Collects this item and every later item as a playlist. For the list [container,
				// A, B without a resource, C], clicking A sends A and C.
				JSONArray tracks = new JSONArray();
				for (int i = position; i < mObjectList.size(); ++i) {
					obj = mObjectList.get(i);
					if (obj instanceof Item) {
						Item item = (Item)obj;
						// Items without a resource are skipped because the track needs a URL.
						Res res = item.getFirstResource();
						if (res == null) {
							continue;
						}
						// Multiple artists are joined, for example "X, Y". The artist key is
						// omitted when there are none.
						List<?> artists = obj.getPropertyValues(DIDLObject.Property.UPNP.ARTIST.class);
						String artist = null;
						if (artists != null && !artists.isEmpty()) {
							artist = TextUtils.join(", ", artists);
						}
						JSONObject track = new JSONObject();
						try {
							track.put("id", obj.getId());
							track.put("type", "track");
							track.put("title", obj.getTitle());
							if (artist != null) {
								track.put("artist", artist);
							}
							track.put("url", res.getValue());
							tracks.put(track);
						} catch (JSONException ex) {
							// A track that fails to serialize is logged and left out; the loop
							// continues.
							Log.e(TAG, ex.getMessage());
						}
					}
				}
				// The array can be empty if no item from this position onward has a resource.
				mListener.onDlnaTrackItemsSelected(tracks);
			}
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * May return null, in which case onCreate skips the Browse.
		 */
		AndroidUpnpService getUpnpService();
		void onDlnaContentContainerClicked(String serviceRef, DIDLObject containerRef);
		void onDlnaTrackItemsSelected(JSONArray tracks);
	}

	private static class ViewHolder {
		TextView titleView;
		NetworkImageView iconView;
	}

	/**
	 * Must run on the main thread because it changes the adapter's backing list. Containers are
	 * added before items, so the list shows all containers first.
	 */
	public void onAddObjects(List<Container> containers, List<Item> items) {
		mObjectList.addAll(containers);
		mObjectList.addAll(items);
		// notify adapter that the dataset changed
		((ArrayAdapter<?>)getListAdapter()).notifyDataSetChanged();
	}
}
