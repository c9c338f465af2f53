// Stand-in for SwipeMenuListView (not served by any registry here): the adapter a list shows in place of a
// BaseSwipeListAdapter; it shows the wrapped adapter's rows and is told of changes through notifyDataSetChanged(true).
package com.baoyz.swipemenulistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class SwipeMenuAdapter extends BaseAdapter {
    private final BaseSwipeListAdapter mAdapter;

    public SwipeMenuAdapter(BaseSwipeListAdapter adapter) {
        mAdapter = adapter;
        adapter.wrapperAdapter = this;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mAdapter.getView(position, convertView, parent);
    }

    public void notifyDataSetChanged(boolean withExpand) {
        notifyDataSetChanged();
    }
}
