// Stand-in for the host ORB's bidirectional listen-point table
// (com.mivotro.vbroker.IIOP.BiDirListenpointTable), which no registry serves: it keeps, per
// transport name, the client engine, the converter and factories registered and hands them back. It runs no protocol.
package com.mivotro.vbroker.IIOP;

import com.mivotro.vbroker.IOP.ServiceContext;
import com.mivotro.vbroker.ProtocolEngine.ClientConnectionManager;
import com.mivotro.vbroker.ProtocolEngine.ClientEngine;
import com.mivotro.vbroker.ProtocolEngine.ClientEngineBidFactory;
import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapterFactory;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;

import java.util.HashMap;
import java.util.Map;

public class BiDirListenpointTable {

    /** Turns a transport's listen points into a service context and back. */
    public interface ListenPointConverter {

        ServiceContext convert(ProfileBodyValue[] profiles);

        ProfileBodyValue[] convert(ServiceContext context);
    }

    private final Map _converters = new HashMap();
    private final Map _adapterFactories = new HashMap();
    private final Map _bidFactories = new HashMap();
    private final Map _endPoints = new HashMap();
    private final Map _clientEngines = new HashMap();

    /** Records the client engine of the transport with its connection manager. */
    public void clientEngine(String transport, ClientEngine engine, ClientConnectionManager ccm) {
        _clientEngines.put(transport, engine);
    }

    /** The client engine recorded for the transport, or null. */
    public ClientEngine getClientEngine(String transport) {
        return (ClientEngine) _clientEngines.get(transport);
    }

    public void registerConverter(String transport, ListenPointConverter converter) {
        _converters.put(transport, converter);
    }

    public void registerFactory(String transport, ProtocolAdapterFactory factory) {
        _adapterFactories.put(transport, factory);
    }

    public void registerFactory(String transport, ClientEngineBidFactory factory) {
        _bidFactories.put(transport, factory);
    }

    public ListenPointConverter getConverter(String transport) {
        return (ListenPointConverter) _converters.get(transport);
    }

    public ProtocolAdapterFactory getProtocolAdapterFactory(String transport) {
        return (ProtocolAdapterFactory) _adapterFactories.get(transport);
    }

    public ClientEngineBidFactory getClientEngineBidFactory(String transport) {
        return (ClientEngineBidFactory) _bidFactories.get(transport);
    }

    /** Records the listen point a server connection manager exports for BiDir use. */
    public void updateEndPoints(String transport, ServerConnectionManager scm, ProfileBodyValue profile) {
        _endPoints.put(transport, profile);
    }

    /** The listen point last exported for the transport, or null. */
    public ProfileBodyValue getEndPoints(String transport) {
        return (ProfileBodyValue) _endPoints.get(transport);
    }
}
