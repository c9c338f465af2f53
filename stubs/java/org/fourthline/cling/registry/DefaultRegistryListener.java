// Stand-in for the Cling UPnP library (not served by any registry here): registry listener whose callbacks do nothing
// until overridden.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

public class DefaultRegistryListener {
    public void deviceAdded(Registry registry, Device device) {
    }

    public void deviceRemoved(Registry registry, Device device) {
    }
}
