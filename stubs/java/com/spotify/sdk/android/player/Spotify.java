// Stand-in for Spotify's Android player SDK (not served by any registry here): hands out one player per owner.
package com.spotify.sdk.android.player;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public final class Spotify {
    private static final Map<Object, Player> sPlayers = new HashMap<>();

    private Spotify() {
    }

    public static Player getPlayer(final Config config, Object owner, final Player.InitializationObserver observer) {
        final Player player = new Player(new Handler());
        sPlayers.put(owner, player);
        player.post(new Runnable() {
            @Override
            public void run() {
                // Any non-null token passes here; the real SDK checks it with Spotify's servers
                // and can fail login.
                if (config.oauthToken == null || config.clientId == null) {
                    observer.onError(new IllegalArgumentException("A client id and an access token are needed"));
                    return;
                }
                observer.onInitialized(player);
                player.loggedIn();
            }
        });
        return player;
    }

    public static void destroyPlayer(Object owner) {
        Player player = sPlayers.remove(owner);
        if (player != null) {
            player.shutdown();
        }
    }
}
