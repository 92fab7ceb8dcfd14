// Stand-in for the host ORB's Any (com.mivotro.vbroker.CORBA.Any), which no registry serves. The
// stand-in ORB hands out JacORB's Any, so this type only names the host's own for the helpers'
// instanceof tests.
package com.mivotro.vbroker.CORBA;

import org.omg.CORBA.portable.Streamable;

public abstract class Any extends org.omg.CORBA.Any {

    /** Fills the holder from this Any's value. */
    public abstract void extract_Streamable(Streamable s);

    /** Puts an abstract interface value (an object reference or a value) in this Any. */
    public abstract void insert_Abstract(java.lang.Object value, org.omg.CORBA.TypeCode type);

    /** The abstract interface value held. */
    public abstract java.lang.Object extract_Abstract();
}
