// Stand-in for the Cling UPnP library (not served by any registry here): a DIDL item (a track) with its resources.
package org.fourthline.cling.support.model.item;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

public class Item extends DIDLObject {
    private final List<Res> resources = new ArrayList<>();

    public Item(String id, String title, Res... resources) {
        super(id, title);
        for (Res res : resources) {
            this.resources.add(res);
        }
    }

    public Res getFirstResource() {
        return resources.isEmpty() ? null : resources.get(0);
    }
}
