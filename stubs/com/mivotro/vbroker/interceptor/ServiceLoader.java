// Stand-in for the host ORB's service loader plug-in
// (com.mivotro.vbroker.interceptor.ServiceLoader), which no registry serves. The host calls init at
// start, init_complete after it and shutdown at the end.
package com.mivotro.vbroker.interceptor;

import org.omg.CORBA.ORB;

public interface ServiceLoader {

    void init(ORB orb);

    void init_complete(ORB orb);

    void shutdown(ORB orb);
}
