// Stand-in for the host ORB's response handler for calls a stub dispatches to a collocated
// InvokeHandler servant, which no registry serves.
package com.mivotro.vbroker.orb;

import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

public class VBResponseHandler implements ResponseHandler {

    private final OutputStream _reply;
    private final OutputStream _exceptionReply;

    private VBResponseHandler(OutputStream reply, OutputStream exceptionReply) {
        _reply = reply;
        _exceptionReply = exceptionReply;
    }

    /** A handler whose replies are written to the first stream, exception replies to the second. */
    public static VBResponseHandler getResponseHandler(OutputStream reply, OutputStream exceptionReply) {
        return new VBResponseHandler(reply, exceptionReply);
    }

    public OutputStream createReply() {
        return _reply;
    }

    public OutputStream createExceptionReply() {
        return _exceptionReply;
    }
}
