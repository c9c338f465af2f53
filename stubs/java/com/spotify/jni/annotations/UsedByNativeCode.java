// Stand-in for Spotify's Android player SDK (not served by any registry here): marks members that native code calls.
package com.spotify.jni.annotations;

public @interface UsedByNativeCode {
}
