// Stand-in for SwipeMenuListView (not served by any registry here): a row's content view and whether it is the
// convert view handed in, reused.
package com.baoyz.swipemenulistview;

import android.view.View;

public class ContentViewWrapper {
    public View view;
    public boolean reUsable;

    public ContentViewWrapper(View view, boolean reUsable) {
        this.view = view;
        this.reUsable = reUsable;
    }
}
