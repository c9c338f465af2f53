// Stand-in for the Cling UPnP library (not served by any registry here): names a service as "<device udn>/<service type>".
package org.fourthline.cling.model;

public class ServiceReference {
    private final String reference;

    public ServiceReference(String reference) {
        this.reference = reference;
    }

    @Override
    public String toString() {
        return reference;
    }
}
