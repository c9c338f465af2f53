// Stand-in for Spotify's Android player SDK (not served by any registry here): what native code notifies (passed through only).
package com.spotify.sdk.android.player;

interface NativePlayerNotificationCallback {
}
