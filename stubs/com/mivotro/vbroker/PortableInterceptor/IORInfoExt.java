// Stand-in for the host ORB's extended IORInfo
// (com.mivotro.vbroker.PortableInterceptor.IORInfoExt), which no registry serves.
package com.mivotro.vbroker.PortableInterceptor;

import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public interface IORInfoExt extends IORInfo {

    /** The full name of the POA whose references are built. */
    String full_poa_name();

    /** Adds a server request interceptor for the POA. */
    void add_server_request_interceptor(ServerRequestInterceptor interceptor);
}
