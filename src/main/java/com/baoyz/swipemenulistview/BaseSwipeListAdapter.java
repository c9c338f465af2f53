/*
 * Base list adapter whose getView asks subclasses for a ContentViewWrapper through
 * getViewAndReusable and returns only its view. When wrapperAdapter is set, a refresh with
 * expansion is forwarded to it instead of this adapter.
 */
package com.baoyz.swipemenulistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeListAdapter extends BaseAdapter {

    private static final String TAG = "BaseSwipeAdapter";

    public SwipeMenuAdapter wrapperAdapter;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentViewWrapper vw = getViewAndReusable(position, convertView, parent);
        return vw.view;
    }

    public abstract ContentViewWrapper getViewAndReusable(int position, View convertView,
            ViewGroup parent);

    /**
     * The expanding refresh reaches the wrapper only when withExpand is true and a wrapper is set;
     * in every other case a plain BaseAdapter refresh runs.
     */
    public void notifyDataSetChanged(boolean withExpand) {
        if (withExpand && wrapperAdapter != null) {
            wrapperAdapter.notifyDataSetChanged(withExpand);
        } else {
            notifyDataSetChanged();
        }
    }
}
