// Stand-in for the Cling UPnP library (not served by any registry here): a resource of a DIDL item: its URL.
package org.fourthline.cling.support.model;

public class Res {
    private final String value;

    public Res(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
