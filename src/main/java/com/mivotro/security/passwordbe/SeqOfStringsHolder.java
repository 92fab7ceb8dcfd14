/*
 * Carries a String array as a CORBA Streamable for out and inout parameters; _read replaces value
 * with an array unmarshalled by SeqOfStringsHelper, _write marshals the current value, and _type
 * returns the helper's TypeCode.
 */
package com.mivotro.security.passwordbe;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class SeqOfStringsHolder implements Streamable {
    public String[] value = null;

    public SeqOfStringsHolder() {
    }

    public SeqOfStringsHolder(String[] initialValue) {
        value     = initialValue;
    }

    public void _read(InputStream stream) {
        value=SeqOfStringsHelper.read(stream);
    }

    public void _write(OutputStream stream) {
        SeqOfStringsHelper.write(stream, value);
    }

    public TypeCode _type() {
        return SeqOfStringsHelper.type();
    }

}
