// Stand-in for the Cling UPnP library (not served by any registry here): one invocation of a service action.
package org.fourthline.cling.model.action;

public class ActionInvocation {
}
