// Stand-in for the Cling UPnP library (not served by any registry here): a DIDL container holding containers and items.
package org.fourthline.cling.support.model.container;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.item.Item;

public class Container extends DIDLObject {
    private final List<Container> containers = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();

    public Container(String id, String title) {
        super(id, title);
    }

    public Container addContainer(Container container) {
        containers.add(container);
        return this;
    }

    public Container addItem(Item item) {
        items.add(item);
        return this;
    }

    public List<Container> getContainers() {
        return containers;
    }

    public List<Item> getItems() {
        return items;
    }
}
