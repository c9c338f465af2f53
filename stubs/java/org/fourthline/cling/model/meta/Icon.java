// Stand-in for the Cling UPnP library (not served by any registry here): a device icon, its URI relative to the device description.
package org.fourthline.cling.model.meta;

import java.net.URI;

public class Icon {
    private final URI uri;

    public Icon(URI uri) {
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }
}
