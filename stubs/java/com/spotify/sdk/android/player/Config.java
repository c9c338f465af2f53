// Stand-in for Spotify's Android player SDK (not served by any registry here): what a player is made with.
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    final String oauthToken;
    final String clientId;

    public Config(Context context, String oauthToken, String clientId) {
        this.oauthToken = oauthToken;
        this.clientId = clientId;
    }
}
