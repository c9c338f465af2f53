package com.selnobex;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -B test -Dtest=Start): does the host's part, starts the vendor server's stand-in, launches
 * HomeActivity as Android would, waits until the subscriptions are shown and prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.start("known-device");
        ExpandableListView list = host.homeList();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Waits for at least two subscription rows, so the printout does not show an empty home
        // screen.
        Host.waitFor(() -> adapter.getChildrenCount(0) >= 2);

        // The title comes first, then each group with its children indented by four spaces.
        System.out.println(Host.text(host.home, R.id.titleView));
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            System.out.println(Host.title(adapter.getGroupView(group, true, null, list)));
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                System.out.println("    " + Host.title(adapter.getChildView(group, child, false, null, list)));
            }
        }
        host.server.stop();
    }
}
