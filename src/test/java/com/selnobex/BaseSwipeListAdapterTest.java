package com.selnobex;

import static org.junit.Assert.assertEquals;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipeListAdapter;
import com.baoyz.swipemenulistview.ContentViewWrapper;
import com.baoyz.swipemenulistview.SwipeMenuAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BaseSwipeListAdapter: rows come from getViewAndReusable; changes go to the list's wrapper when expanding. */
@RunWith(RobolectricTestRunner.class)
public class BaseSwipeListAdapterTest {
    private final int[] changes = new int[2]; // [adapter's own observers, wrapper's observers]

    @Test
    public void expandingChangesGoThroughTheWrapperOthersToTheAdapter() {
        BaseSwipeListAdapter adapter = new BaseSwipeListAdapter() {
            @Override
            public ContentViewWrapper getViewAndReusable(int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(RuntimeEnvironment.getApplication());
                row.setText("row " + position);
                return new ContentViewWrapper(row, false);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        };
        adapter.registerDataSetObserver(counter(0));
        adapter.notifyDataSetChanged(true); // no wrapper yet: the adapter itself
        SwipeMenuAdapter wrapper = new SwipeMenuAdapter(adapter);
        wrapper.registerDataSetObserver(counter(1));

        adapter.notifyDataSetChanged(true);
        assertEquals(1, changes[0]);
        assertEquals(1, changes[1]);
        adapter.notifyDataSetChanged(false);
        assertEquals(2, changes[0]);
        assertEquals(1, changes[1]);
        assertEquals("row 1", ((TextView) wrapper.getView(1, null, null)).getText().toString());
    }

    private DataSetObserver counter(final int index) {
        return new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[index]++;
            }
        };
    }
}
