// Stand-in for SwipeMenuExpandableListView (not served by any registry here): a list row holding the adapter's
// content view; open() slides the content left and shows the menu's buttons at the row's end.
package com.allen.expandablelistview;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baoyz.swipemenulistview.ContentViewWrapper;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;

class SwipeMenuLayout extends FrameLayout {
    final View content;
    private LinearLayout mMenuView;

    private SwipeMenuLayout(View content) {
        super(content.getContext());
        this.content = content;
        addView(content);
    }

    /** The row for the adapter's content: the convert row when it holds that very view, else a new row. */
    static SwipeMenuLayout wrap(SwipeMenuLayout row, ContentViewWrapper wrapper) {
        if (row == null || row.content != wrapper.view) {
            return new SwipeMenuLayout(wrapper.view);
        }
        row.close();
        return row;
    }

    void open(final SwipeMenu menu, final int groupPosition, final int childPosition,
            final SwipeMenuExpandableListView.OnMenuItemClickListenerForExpandable listener) {
        close();
        mMenuView = new LinearLayout(getContext());
        int width = 0;
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            ImageView button = new ImageView(getContext());
            button.setImageResource(item.getIcon());
            button.setBackground(item.getBackground());
            final int index = i;
            button.setOnClickListener(v -> {
                close();
                if (listener != null) {
                    listener.onMenuItemClick(groupPosition, childPosition, menu, index);
                }
            });
            mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            width += item.getWidth();
        }
        addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        content.setTranslationX(-width);
    }

    void close() {
        if (mMenuView != null) {
            removeView(mMenuView);
            mMenuView = null;
        }
        content.setTranslationX(0);
    }
}
