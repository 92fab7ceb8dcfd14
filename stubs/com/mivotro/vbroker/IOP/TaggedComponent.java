// Stand-in for the host ORB's tagged component (com.mivotro.vbroker.IOP.TaggedComponent), which no
// registry serves: a component tag and its encapsulated data.
package com.mivotro.vbroker.IOP;

public class TaggedComponent {

    public int tag;
    public byte[] component_data;

    public TaggedComponent(int tag, byte[] component_data) {
        this.tag = tag;
        this.component_data = component_data;
    }
}
