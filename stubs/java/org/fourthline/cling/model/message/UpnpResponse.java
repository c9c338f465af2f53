// Stand-in for the Cling UPnP library (not served by any registry here): the status line of a UPnP response.
package org.fourthline.cling.model.message;

public class UpnpResponse {
    final int statusCode;
    final String statusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }
}
