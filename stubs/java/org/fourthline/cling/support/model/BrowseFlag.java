// Stand-in for the Cling UPnP library (not served by any registry here): what a Browse returns.
package org.fourthline.cling.support.model;

public enum BrowseFlag {
    DIRECT_CHILDREN
}
