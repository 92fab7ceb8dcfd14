// Stand-in for the host ORB's API class (com.mivotro.vbroker.CORBA.ORB), which no registry serves:
// its bind calls locate an object through the host's directory service. The stand-in ORB is not
// one, so the helpers' bind methods raise BAD_PARAM on it.
package com.mivotro.vbroker.CORBA;

public abstract class ORB extends org.omg.CORBA_2_3.ORB {

    /** The object of the repository id and name, found on the host (any when null). */
    public abstract org.omg.CORBA.Object bind(String repId, String name, String host, BindOptions options);

    /** The object of the POA and object id, found on the host (any when null). */
    public abstract org.omg.CORBA.Object bind(String poaName, byte[] oid, String host, BindOptions options);
}
