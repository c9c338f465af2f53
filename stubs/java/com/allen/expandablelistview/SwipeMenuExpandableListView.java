// Stand-in for SwipeMenuExpandableListView (not served by any registry here): an ExpandableListView in which a left
// swipe on a swipable group or child row opens the menu the creator builds for it; a tap on one of the menu's
// buttons calls the listener with the row's group, child (-1 for a group) and the button's index.
package com.allen.expandablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.baoyz.swipemenulistview.SwipeMenu;

public class SwipeMenuExpandableListView extends ExpandableListView {

    public interface OnMenuItemClickListenerForExpandable {
        boolean onMenuItemClick(int groupPosition, int childPosition, SwipeMenu menu, int index);
    }

    private SwipeMenuExpandableCreator mCreator;
    private OnMenuItemClickListenerForExpandable mListener;
    private final int mSlop;
    private float mDownX, mDownY;
    private int mDownPosition = INVALID_POSITION;

    public SwipeMenuExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuExpandableCreator creator) {
        mCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListenerForExpandable listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = mDownX - ev.getX();
            if (dx > mSlop && dx > Math.abs(ev.getY() - mDownY) && openMenu(mDownPosition)) {
                // a swipe, not a tap: the list forgets the gesture instead of clicking the row
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean openMenu(int flatPosition) {
        View row = getChildAt(flatPosition - getFirstVisiblePosition());
        if (flatPosition == INVALID_POSITION || mCreator == null || !(row instanceof SwipeMenuLayout)) {
            return false;
        }
        long packed = getExpandableListPosition(flatPosition);
        int group = getPackedPositionGroup(packed);
        int child = getPackedPositionChild(packed);
        BaseSwipeMenuExpandableListAdapter adapter = (BaseSwipeMenuExpandableListAdapter) getExpandableListAdapter();
        boolean isChild = getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD;
        if (isChild ? !adapter.isChildSwipable(group, child) : !adapter.isGroupSwipable(group)) {
            return false;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SwipeMenuLayout) {
                ((SwipeMenuLayout) getChildAt(i)).close();
            }
        }
        SwipeMenu menu = new SwipeMenu();
        if (isChild) {
            mCreator.createChild(menu);
        } else {
            mCreator.createGroup(menu);
        }
        ((SwipeMenuLayout) row).open(menu, group, child, mListener);
        return true;
    }
}
