/*
 * Wraps a PasswordBackEnd reference in a CORBA Streamable so it can be passed as an out or inout
 * parameter; _read and _write marshal value through PasswordBackEndHelper, and _type reports the
 * helper's TypeCode.
 */
package com.mivotro.security.passwordbe;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class PasswordBackEndHolder implements Streamable {
    public PasswordBackEnd	value     = null;

    public PasswordBackEndHolder() {
    }

    public PasswordBackEndHolder(PasswordBackEnd initialValue) {
        value     = initialValue;
    }

    public void _read(InputStream stream) {
        value=PasswordBackEndHelper.read(stream);
    }

    public void _write(OutputStream stream) {
        PasswordBackEndHelper.write(stream, value);
    }

    public TypeCode _type() {
        return PasswordBackEndHelper.type();
    }

}
