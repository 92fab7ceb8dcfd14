// Stand-in for the host ORB's entity registry (com.mivotro.vbroker.IOP.EntityRegistry), which no
// registry serves: it keeps the component factories by tag and hands them back.
package com.mivotro.vbroker.IOP;

import java.util.HashMap;
import java.util.Map;

public class EntityRegistry {

    private final Map _componentFactories = new HashMap();

    public void registerComponentFactory(int tag, ComponentValueFactory factory) {
        _componentFactories.put(Integer.valueOf(tag), factory);
    }

    /** The factory registered for the tag, or null. */
    public ComponentValueFactory getComponentFactory(int tag) {
        return (ComponentValueFactory) _componentFactories.get(Integer.valueOf(tag));
    }
}
