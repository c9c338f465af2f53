// Stand-in for the Cling UPnP library (not served by any registry here): a UPnP device with its type, details,
// icons and services.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;

public abstract class Device {
    final String udn;
    private final DeviceType type;
    private final DeviceDetails details;
    private final Icon[] icons;
    private final Service[] services;

    protected Device(String udn, DeviceType type, DeviceDetails details, Icon[] icons, Service... services) {
        this.udn = udn;
        this.type = type;
        this.details = details;
        this.icons = icons;
        this.services = services;
        for (Service service : services) {
            service.device = this;
        }
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public Icon[] getIcons() {
        return icons;
    }

    public Service[] getServices() {
        return services;
    }

    /** Whether the device's description has been read (its details are known). */
    public boolean isFullyHydrated() {
        return details != null;
    }

    public String getDisplayString() {
        return details != null ? details.getFriendlyName() : udn;
    }

    public Service findService(ServiceType serviceType) {
        for (Service service : services) {
            if (service.getServiceType().getType().equals(serviceType.getType())) {
                return service;
            }
        }
        return null;
    }
}
