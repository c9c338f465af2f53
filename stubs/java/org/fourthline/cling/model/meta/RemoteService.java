// Stand-in for the Cling UPnP library (not served by any registry here): a service of a device on the network; a
// ContentDirectory holds the server's content tree (its root container).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.model.container.Container;

public class RemoteService extends Service {
    private final Container content;

    public RemoteService(ServiceType serviceType, Container content) {
        super(serviceType);
        this.content = content;
    }

    public Container getContent() {
        return content;
    }
}
