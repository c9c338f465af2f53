// Stand-in for the Cling UPnP library (not served by any registry here): a service of a device, found by its type.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.ServiceReference;
import org.fourthline.cling.model.types.ServiceType;

public abstract class Service {
    private final ServiceType serviceType;
    Device device;

    protected Service(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public Device getDevice() {
        return device;
    }

    public ServiceReference getReference() {
        return new ServiceReference(device.udn + "/" + serviceType.getType());
    }
}
