// Stand-in for the host ORB's stub base class (com.mivotro.vbroker.CORBA.portable.ObjectImpl),
// which no registry serves: the OMG ObjectImpl under the host's name.
package com.mivotro.vbroker.CORBA.portable;

public abstract class ObjectImpl extends org.omg.CORBA_2_3.portable.ObjectImpl {
}
