package com.borland.security.csiv2;

import com.borland.security.shared.SecurityServiceProvider;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Server side CSIv2 checking of requests. So far it passes every request through unchanged.
 */
public class CSIV2ServerRequestInterceptor extends LocalObject implements ServerRequestInterceptor {

    public CSIV2ServerRequestInterceptor(ORBInitInfo info, CodecFactory codecFactory,
                                         SecurityServiceProvider security) {
    }

    public void receive_request_service_contexts(ServerRequestInfo info) {}
    public void receive_request(ServerRequestInfo info) {}
    public void send_reply(ServerRequestInfo info) {}
    public void send_exception(ServerRequestInfo info) {}
    public void send_other(ServerRequestInfo info) {}
    public void destroy() {}

    public String name() {
        return "CSIV2ServerRequestInterceptor";
    }
}
