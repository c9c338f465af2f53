// Stand-in for Spotify's Android player SDK (not served by any registry here): base of the objects backed by native code.
package com.spotify.jni;

public abstract class NativeObject {
}
