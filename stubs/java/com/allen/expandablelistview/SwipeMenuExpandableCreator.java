// Stand-in for SwipeMenuExpandableListView (not served by any registry here): fills the swipe menu of a group or child row.
package com.allen.expandablelistview;

import com.baoyz.swipemenulistview.SwipeMenu;

public interface SwipeMenuExpandableCreator {
    void createGroup(SwipeMenu menu);

    void createChild(SwipeMenu menu);
}
