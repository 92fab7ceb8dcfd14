// Stand-in for the host ORB's request info, which no registry serves: the service contexts of one
// request and its reply, as the host hands them to request interceptors. It runs no dispatch; the
// members no interceptor here calls raise NO_IMPLEMENT.
package com.mivotro.vbroker.PortableInterceptor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.RequestInfo;

/**
 * Keeps a request's service contexts, and any reply contexts added later, in maps keyed by context
 * id that hold insertion order. A later context with an id already present replaces the earlier
 * one and keeps its position. A missing id gives BAD_PARAM, and a repeated add without replace
 * gives BAD_INV_ORDER.
 */
public abstract class RequestInfoImpl extends LocalObject implements RequestInfo {

    private final Map _request = new LinkedHashMap();
    private final Map _reply = new LinkedHashMap();

    RequestInfoImpl(ServiceContext[] request) {
        for (int i = 0; i < request.length; i++)
            _request.put(Integer.valueOf(request[i].context_id), request[i]);
    }

    public ServiceContext get_request_service_context(int id) {
        return get(_request, id);
    }

    public ServiceContext get_reply_service_context(int id) {
        return get(_reply, id);
    }

    private static ServiceContext get(Map contexts, int id) {
        ServiceContext sc = (ServiceContext) contexts.get(Integer.valueOf(id));
        if (sc == null)
            throw new BAD_PARAM("No service context " + id, OMGVMCID.value | 26, CompletionStatus.COMPLETED_NO);
        return sc;
    }

    void add(boolean request, ServiceContext sc, boolean replace) {
        Map contexts = request ? _request : _reply;
        Integer id = Integer.valueOf(sc.context_id);
        if (!replace && contexts.containsKey(id))
            throw new BAD_INV_ORDER("Service context " + id + " already added", OMGVMCID.value | 15,
                                    CompletionStatus.COMPLETED_NO);
        contexts.put(id, sc);
    }

    /** The request's service contexts, in the order added. */
    public ServiceContext[] request_service_contexts() {
        return (ServiceContext[]) _request.values().toArray(new ServiceContext[0]);
    }

    /** The reply's service contexts, in the order added. */
    public ServiceContext[] reply_service_contexts() {
        return (ServiceContext[]) _reply.values().toArray(new ServiceContext[0]);
    }

    public int request_id() { throw new NO_IMPLEMENT(); }
    public String operation() { throw new NO_IMPLEMENT(); }
    public Parameter[] arguments() { throw new NO_IMPLEMENT(); }
    public TypeCode[] exceptions() { throw new NO_IMPLEMENT(); }
    public String[] contexts() { throw new NO_IMPLEMENT(); }
    public String[] operation_context() { throw new NO_IMPLEMENT(); }
    public Any result() { throw new NO_IMPLEMENT(); }
    public boolean response_expected() { throw new NO_IMPLEMENT(); }
    public short sync_scope() { throw new NO_IMPLEMENT(); }
    public short reply_status() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object forward_reference() { throw new NO_IMPLEMENT(); }
    public Any get_slot(int id) { throw new NO_IMPLEMENT(); }
}
