// Stand-in for the Cling UPnP library (not served by any registry here): an object of a ContentDirectory (container
// or item) with its id, title and properties such as upnp:artist.
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

public abstract class DIDLObject {
    private final String id;
    private final String title;
    private final List<Property> properties = new ArrayList<>();

    protected DIDLObject(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public DIDLObject addProperty(Property property) {
        properties.add(property);
        return this;
    }

    public List<Object> getPropertyValues(Class<? extends Property> propertyClass) {
        List<Object> values = new ArrayList<>();
        for (Property property : properties) {
            if (propertyClass.isInstance(property)) {
                values.add(property.value);
            }
        }
        return values;
    }

    public abstract static class Property {
        final Object value;

        protected Property(Object value) {
            this.value = value;
        }

        public static class UPNP {
            public static class ARTIST extends Property {
                public ARTIST(String name) {
                    super(name);
                }
            }
        }
    }
}
