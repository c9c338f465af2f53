// Stand-in for the Cling UPnP library (not served by any registry here): a device on the network, described at descriptorURL.
package org.fourthline.cling.model.meta;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.fourthline.cling.model.types.DeviceType;

public class RemoteDevice extends Device {
    private final URL descriptorURL;

    public RemoteDevice(String udn, URL descriptorURL, DeviceType type, DeviceDetails details, Icon[] icons,
                        RemoteService... services) {
        super(udn, type, details, icons, services);
        this.descriptorURL = descriptorURL;
    }

    /** Resolves a URI of the device's description against the description's URL. */
    public URL normalizeURI(URI relativeOrAbsoluteURI) {
        try {
            // Ignores any base URL, unlike Cling, which prefers it.
            return new URL(descriptorURL, relativeOrAbsoluteURI.toString());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
