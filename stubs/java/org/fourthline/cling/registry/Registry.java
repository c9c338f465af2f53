// Stand-in for the Cling UPnP library (not served by any registry here): the known devices; tells its listeners
// when a device is added or removed and finds a service by its reference.
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.fourthline.cling.model.ServiceReference;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;

public class Registry {
    private final List<Device> devices = new ArrayList<>();
    private final List<DefaultRegistryListener> listeners = new ArrayList<>();

    public synchronized void addListener(DefaultRegistryListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(DefaultRegistryListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<>(devices);
    }

    public void addDevice(RemoteDevice device) {
        List<DefaultRegistryListener> notify;
        synchronized (this) {
            // A device added twice is listed twice; Cling updates a known device instead.
            devices.add(device);
            notify = new ArrayList<>(listeners);
        }
        // Listeners run at once on the caller's thread; Cling's registry passes these calls to its
        // listener executor.
        for (DefaultRegistryListener listener : notify) {
            listener.deviceAdded(this, device);
        }
    }

    public boolean removeDevice(RemoteDevice device) {
        List<DefaultRegistryListener> notify;
        synchronized (this) {
            if (!devices.remove(device)) {
                return false;
            }
            notify = new ArrayList<>(listeners);
        }
        for (DefaultRegistryListener listener : notify) {
            listener.deviceRemoved(this, device);
        }
        return true;
    }

    public synchronized Service getService(ServiceReference reference) {
        for (Device device : devices) {
            for (Service service : device.getServices()) {
                if (service.getReference().toString().equals(reference.toString())) {
                    return service;
                }
            }
        }
        return null;
    }
}
