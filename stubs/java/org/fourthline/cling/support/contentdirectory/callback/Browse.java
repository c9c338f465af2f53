// Stand-in for the Cling UPnP library (not served by any registry here): the ContentDirectory Browse action. Run by the
// control point, it finds the object in the remote service's content and reports its direct children
// through received(), then updateStatus(); an unknown object id is answered with failure().
package org.fourthline.cling.support.contentdirectory.callback;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.container.Container;

public abstract class Browse implements Runnable {
    public enum Status { NO_CONTENT, LOADING, OK }

    private final Service service;
    private final String objectId;

    public Browse(Service service, String objectId, BrowseFlag flag) {
        this.service = service;
        this.objectId = objectId;
    }

    public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

    public abstract void updateStatus(Status status);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    @Override
    public void run() {
        updateStatus(Status.LOADING);
        ActionInvocation invocation = new ActionInvocation();
        Container container = find(((RemoteService) service).getContent(), objectId);
        if (container == null) {
            // UPnP error 701 travels in a SOAP fault, an HTTP 500 response
            failure(invocation, new UpnpResponse(500, "Internal Server Error"),
                    "Error: No such object: " + objectId + " (701)");
            return;
        }
        DIDLContent didl = new DIDLContent();
        didl.getContainers().addAll(container.getContainers());
        didl.getItems().addAll(container.getItems());
        received(invocation, didl);
        updateStatus(didl.getContainers().isEmpty() && didl.getItems().isEmpty() ? Status.NO_CONTENT : Status.OK);
    }

    private static Container find(Container container, String id) {
        if (container.getId().equals(id)) {
            return container;
        }
        for (Container child : container.getContainers()) {
            Container found = find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
