// Stand-in for the host ORB's decoded IOR component (com.mivotro.vbroker.IOP.ComponentValue), which
// no registry serves.
package com.mivotro.vbroker.IOP;

public interface ComponentValue {

    /** The component tag. */
    int tag();

    /** The component encoded for an IOR. */
    TaggedComponent toTaggedComponent();

    ComponentValue copy();

    /** True when this component matches the template. */
    boolean matchesTemplate(ComponentValue template);

    String prettyPrint();
}
