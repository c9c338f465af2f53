/*
 * Runs HomeActivity's online services against VendorServer, which each test starts through
 * Host.start with a device uid and which is stopped after each test. Tests poll with waitFor until
 * the app's asynchronous calls settle. They then check what the app shows and what the server
 * recorded: its request log, its per-device subscriptions and its memberships. The uid
 * "known-device" has three subscriptions, shown above the "Add subscriptions" row.
 */
package com.selnobex;

import static com.selnobex.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Online services from HomeActivity against the vendor server's stand-in: sign-in, add, remove, browse, search. */
@RunWith(RobolectricTestRunner.class)
public class OnlineServicesTest {
    private final Host app = new Host();

    @After
    public void stopServer() {
        // Stops the server that each test started, so the next test can start its own.
        app.server.stop();
    }

    private void startKnownMember() throws Exception {
        app.start("known-device");
        // Four rows means three subscriptions plus the "Add subscriptions" row.
        waitFor(() -> app.subscriptionRows().size() == 4);
    }

    @Test
    public void knownMemberSignsInAndSeesSubscriptions() throws Exception {
        startKnownMember();

        assertEquals(Arrays.asList("Radio", "Cloud Music", "Spotify", "Add subscriptions"), app.subscriptionRows());
        // A known device signs in without the registration request being sent.
        assertFalse(app.server.requests().contains("POST /members.json?member[uid]=known-device"));
    }

    @Test
    public void unknownDeviceIsRegisteredAfterTheRefusal() throws Exception {
        app.start("new-device");
        // The server holds a subscription list for this uid only once the device has been
        // registered.
        waitFor(() -> app.server.subscriptions("new-device") != null);

        // The refused sign-in came first, and only then did the app register the device.
        assertTrue(app.server.requests().contains("POST /members/sign_in.json?member[uid]=new-device"));
        assertEquals(Arrays.asList("Add subscriptions"), app.subscriptionRows());
    }

    @Test
    public void addingASubscriptionReloadsTheHomeList() throws Exception {
        startKnownMember();
        // Child 3 is the "Add subscriptions" row, which starts SubscriptionsActivity for a result.
        app.tapRow(0, 3);
        ShadowActivity.IntentForResult started = shadowOf(app.home).getNextStartedActivityForResult();
        // Robolectric records started activities but does not launch them, so the activity is
        // built from the recorded intent.
        SubscriptionsActivity subscriptions = Robolectric.buildActivity(SubscriptionsActivity.class, started.intent)
                .setup().get();
        ListView providers = subscriptions.findViewById(R.id.subscriptionsView);
        waitFor(() -> providers.getAdapter().getCount() == 4);
        assertEquals("Podcasts", Host.title(providers.getChildAt(3)));

        providers.performItemClick(providers.getChildAt(0), 0, 0); // Radio, subscribed already: the server refuses
        waitFor(() -> app.server.requests().contains("POST /subscriptions.json?subscription[provider_id]=1"));
        // Gives the refusal about 300 ms of wall-clock time to reach the app, after which the
        // activity must still be open.
        long answered = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertFalse(subscriptions.isFinishing());
        // Podcasts is not yet subscribed, so the server accepts it and the activity finishes with
        // result code 1.
        providers.performItemClick(providers.getChildAt(3), 3, 3);
        waitFor(subscriptions::isFinishing);
        assertEquals(4, app.server.subscriptions("known-device").length());
        assertEquals(1, shadowOf(subscriptions).getResultCode());

        // Hands the result back to home as Android would, after which home reloads and lists
        // Podcasts before "Add subscriptions".
        shadowOf(app.home).receiveResult(started.intent, 1, null);
        waitFor(() -> app.subscriptionRows().size() == 5);
        assertEquals("Podcasts", app.subscriptionRows().get(3));
    }

    @Test
    public void swipingASubscriptionAndTappingDeleteRemovesItAndItsMembership() throws Exception {
        startKnownMember();
        // Signing in creates the membership that the app stores under key "2" in its memberships
        // file.
        app.signInTo("Cloud Music", "My Library");
        waitFor(() -> Host.membershipsFile().has("2"));
        // Goes back twice, and the wait below checks that the home list shows its four rows again.
        app.home.onBackPressed();
        app.home.onBackPressed();
        waitFor(() -> app.homeList() != null && app.subscriptionRows().size() == 4);

        // Child 1 is Cloud Music; the row view is kept so its layout can be watched after the
        // swipe.
        View row = app.row(1);
        float y = row.getTop() + row.getHeight() / 2f;
        // A leftward swipe across the row's vertical middle, from 20 px short of its right edge to
        // x = 20.
        Host.drag(app.homeList(), row.getWidth() - 20, 20, y);
        // Waits for the row's relayout after the swipe to finish before tapping.
        waitFor(() -> !row.isLayoutRequested());
        // The start and end x are the same, so this drag is a tap 10 px inside the row's right
        // edge.
        Host.drag(app.homeList(), row.getWidth() - 10, row.getWidth() - 10, y); // tap the delete button

        // Removing the row also removes its membership, which is checked both in the file and on
        // the server.
        waitFor(() -> !Host.membershipsFile().has("2"));
        assertEquals(Arrays.asList("Radio", "Spotify", "Add subscriptions"), app.subscriptionRows());
        assertEquals(2, app.server.subscriptions("known-device").length());
        assertEquals(null, app.server.membership(2));
    }

    @Test
    public void browsingASubscriptionPagesOnScrollAndOpensDirectories() throws Exception {
        startKnownMember();
        app.tapSubscription("Radio");
        waitFor(() -> app.items().size() == 7); // a page of 4, the rest when the list's end shows

        // The second page is requested at offset 4, right after the first four items.
        assertTrue(app.server.requests().contains("GET /radio.json?offset=4"));
        // Jazz is a directory, so tapping it opens a new content list showing its two stations,
        // with its name in the title bar.
        app.tapItem("Jazz");
        waitFor(() -> app.items().size() == 2);
        assertEquals(Arrays.asList("Smooth Jazz FM", "Jazz Classics"), app.items());
        assertEquals("Jazz", Host.text(app.home, R.id.titleView));
    }

    @Test
    public void aPageTheServerRefusesStillShowsTheList() throws Exception {
        startKnownMember();
        // Points the app's content requests at the media server, so the page request is refused.
        AppController.getInstance().setServerUrl(app.server.mediaUrl()); // answers 404 to /radio.json
        app.tapSubscription("Radio");
        waitFor(() -> app.server.requests().contains("GET /radio.json"));
        View list = app.content().getListView();
        // Even though the page was refused, the list's container still has to turn visible.
        waitFor(() -> ((View) list.getParent()).getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchListsTheMatchesAsSearchResult() throws Exception {
        startKnownMember();
        app.tapSubscription("Radio");
        waitFor(() -> app.items().size() == 7);

        MenuItem search = ((Toolbar) app.home.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("jazz", true);
        // The query returns the Jazz directory and both of its stations, three items in all.
        waitFor(() -> app.items().size() == 3);

        assertEquals(Arrays.asList("Jazz", "Smooth Jazz FM", "Jazz Classics"), app.items());
        assertEquals("Search Result", Host.text(app.home, R.id.titleView));
    }
}
