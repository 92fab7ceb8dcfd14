/*
 * Implements the null transport component as a value with no association options and empty
 * component data. toTaggedComponent encodes it under the null tag with a zero-length body,
 * matchesTemplate accepts any null component, and copy returns this same instance.
 */
package com.borland.security.csiv2;

import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.IOP.TaggedComponent;

import org.omg.IOP.TAG_NULL_TAG;

/**
 * Null transport component: it supports and requires nothing and has empty component data.
 */
public class NullCompImpl extends MechanismImpl implements NullComponentValue {

    public NullCompImpl() {
        // Zero for both masks: no association option is supported or required.
        super((short) 0, (short) 0);
    }

    public int tag() {
        return TAG_NULL_TAG.value;
    }

    public TaggedComponent toTaggedComponent() {
        // The component body is a zero-length array, not null.
        return new TaggedComponent(tag(), new byte[0]);
    }

    public ComponentValue copy() {
        return this;
    }

    public boolean matchesTemplate(ComponentValue template) {
        return template instanceof NullComponentValue;
    }

    public String prettyPrint() {
        return "TAG_NULL_TAG {}\n";
    }

    public String toString() {
        return prettyPrint();
    }

    public String[] _truncatable_ids() {
        return new String[] { "IDL:borland.com/csiv2/NullComponentValue:1.0" };
    }
}
