// Stand-in for the Cling UPnP library (not served by any registry here): the bound UPnP service's interface.
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {
    Registry getRegistry();
    ControlPoint getControlPoint();
}
