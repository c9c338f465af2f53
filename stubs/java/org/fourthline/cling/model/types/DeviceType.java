// Stand-in for the Cling UPnP library (not served by any registry here): a device type such as "MediaServer".
package org.fourthline.cling.model.types;

public class DeviceType {
    private final String type;

    public DeviceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
