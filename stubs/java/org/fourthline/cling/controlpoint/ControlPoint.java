// Stand-in for the Cling UPnP library (not served by any registry here): sends searches and runs action callbacks
// on a worker thread, as the real control point does.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.support.contentdirectory.callback.Browse;

public class ControlPoint {
    /** Multicast search: there is no network here, so no device answers. */
    public void search() {
    }

    public void execute(Browse callback) {
        new Thread(callback, "upnp-action").start();
    }
}
