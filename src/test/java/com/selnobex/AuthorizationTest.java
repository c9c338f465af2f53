package com.selnobex;

import static com.selnobex.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Content that needs sign-in, from HomeActivity against the vendor server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {
    private final Host app = new Host();

    @Before
    public void startKnownMember() throws Exception {
        app.start("known-device");
        waitFor(() -> app.subscriptionRows().size() == 4);
    }

    @After
    public void stopServer() {
        app.server.stop();
    }

    @Test
    public void signInIsStoredAndTheRequestSentAgainWithTheToken() throws Exception {
        app.tapSubscription("Cloud Music");
        waitFor(() -> app.items().size() == 2);
        app.tapItem("My Library");
        ActivityController<AuthorizeActivity> authorize = app.authorizeActivity();
        assertTrue(app.items().isEmpty());

        Host.allow(authorize.get());
        waitFor(() -> app.items().size() == 2);
        String token = app.server.membership(2).getString("token");
        JSONObject stored = Host.membershipsFile().getJSONObject("2");
        assertEquals("cloud-user-7", stored.getString("uid"));
        assertEquals(token, stored.getJSONObject("credentials").getString("token"));
        assertTrue(app.server.requests().contains("GET /cloud/library.json?credentials[token]=" + token));
        assertTrue(authorize.get().isFinishing());

        app.home.onBackPressed(); // a uid list of the same membership goes without asking again
        waitFor(() -> app.items().contains("Shared With Me"));
        app.tapItem("Shared With Me");
        waitFor(() -> app.items().equals(Arrays.asList("Shared Mix")));
        assertTrue(app.server.requests().contains("GET /cloud/shared.json?uid=cloud-user-7"));
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeUse() throws Exception {
        app.signInTo("Spotify", "Your Playlists");
        waitFor(() -> app.items().size() == 2);
        String oldToken = app.server.membership(3).getString("token");
        long expiresAt = Host.membershipsFile().getJSONObject("3").getJSONObject("credentials").getLong("expires_at");
        while (System.currentTimeMillis() < expiresAt * 1000) { // the provider's tokens live 2 s
            Thread.sleep(50);
        }

        app.home.onBackPressed();
        waitFor(() -> app.items().contains("Your Playlists"));
        app.tapItem("Your Playlists");
        waitFor(() -> app.items().size() == 2);
        String newToken = Host.membershipsFile().getJSONObject("3").getJSONObject("credentials").getString("token");
        assertEquals(app.server.membership(3).getString("token"), newToken);
        List<String> requests = app.server.requests();
        assertTrue(requests.get(requests.size() - 2).startsWith("GET /memberships/3/refresh.json?credentials[token]=" + oldToken));
        assertEquals("GET /spotify/playlists.json?credentials[token]=" + newToken, requests.get(requests.size() - 1));
    }

    @Test
    public void aTokenTheServerNoLongerRenewsLeadsToSignInAgain() throws Exception {
        AppController.getInstance().addMembership(3, "spotify-user-3",
                new JSONObject().put("token", "forgotten").put("expires", true).put("expires_at", 1));
        app.signInTo("Spotify", "Your Playlists");
        waitFor(() -> app.items().size() == 2);
        assertEquals(app.server.membership(3).getString("token"), AppController.getInstance().getToken(3));
    }

    @Test
    public void aListThatMovedIsFollowedWithTheToken() throws Exception {
        app.signInTo("Spotify", "Recently Played"); // the server redirects it to Your Playlists
        waitFor(() -> app.items().equals(Arrays.asList("So What", "Naima")));
    }

    @Test
    public void aSignInThatCannotStartAnswersTheWaitingRequestWithNothing() throws Exception {
        app.tapSubscription("Cloud Music");
        waitFor(() -> app.items().size() == 2);
        String server = AppController.getInstance().getServerUrl();
        AppController.getInstance().setServerUrl(app.server.mediaUrl()); // answers 404 to PUT /subscriptions/2.json
        app.tapItem("My Library");
        waitFor(() -> ((View) app.content().getListView().getParent()).getVisibility() == View.VISIBLE);
        assertTrue(app.items().isEmpty());

        AppController.getInstance().setServerUrl(server); // the next request that needs sign-in asks again
        app.home.onBackPressed();
        waitFor(() -> app.items().contains("My Library"));
        app.tapItem("My Library");
        waitFor(() -> Host.started(AuthorizeActivity.class));
    }

    @Test
    public void cancellingAuthorizeAnswersTheWaitingRequestWithNothing() throws Exception {
        app.tapSubscription("Cloud Music");
        waitFor(() -> app.items().size() == 2);
        app.tapItem("My Library");
        ActivityController<AuthorizeActivity> authorize = app.authorizeActivity();

        authorize.get().onBackPressed();
        authorize.pause().stop().destroy();
        waitFor(() -> ((View) app.content().getListView().getParent()).getVisibility() == View.VISIBLE);
        assertTrue(app.items().isEmpty());
        assertNull(AppController.getInstance().getCredentials(2));
        assertFalse(app.server.requests().toString().contains("/cloud/library.json"));

        app.home.onBackPressed(); // the next request that needs sign-in asks again
        waitFor(() -> app.items().contains("My Library"));
        app.tapItem("My Library");
        waitFor(() -> Host.started(AuthorizeActivity.class));
    }
}
