// Stand-in for the host ORB's server engine policy operations
// (com.mivotro.vbroker.PortableServerExt.ServerEnginePolicyOperations), which no registry serves.
package com.mivotro.vbroker.PortableServerExt;

public interface ServerEnginePolicyOperations {

    /** The names of the server engines of a POA. */
    String[] value();
}
