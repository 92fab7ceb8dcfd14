// Stand-in for the host ORB's singleton (com.mivotro.vbroker.orb.ORBSingleton), which no registry
// serves. It hands type codes, Anys and CDR streams on to JacORB.
package com.mivotro.vbroker.orb;

import com.mivotro.vbroker.CORBA.portable.InputStream;
import com.mivotro.vbroker.CORBA.portable.OutputStream;

public class ORBSingleton extends org.jacorb.orb.ORBSingleton {

    /** A CDR output stream of the host's type. */
    public OutputStream create_cdr_output_stream() {
        return new OutputStream(this);
    }

    /** A CDR input stream of the host's type over the given bytes. */
    public InputStream create_cdr_input_stream(byte[] buf) {
        return new InputStream(this, buf);
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        return create_cdr_output_stream();
    }

    public InputStream create_input_stream(byte[] buf) {
        return create_cdr_input_stream(buf);
    }
}
