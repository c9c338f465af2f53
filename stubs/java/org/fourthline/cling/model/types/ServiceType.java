// Stand-in for the Cling UPnP library (not served by any registry here): a service type such as "ContentDirectory".
package org.fourthline.cling.model.types;

public class ServiceType {
    private final String type;

    public ServiceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
