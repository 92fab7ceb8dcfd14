// Stand-in for the host ORB's component decoder plug-in
// (com.mivotro.vbroker.IOP.ComponentValueFactory), which no registry serves.
package com.mivotro.vbroker.IOP;

public interface ComponentValueFactory {

    /** Decodes a tagged component of the tag the factory is registered for. */
    ComponentValue create(TaggedComponent component);
}
