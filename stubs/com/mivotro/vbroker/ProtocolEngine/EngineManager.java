// Stand-in for the host ORB's protocol engine manager
// (com.mivotro.vbroker.ProtocolEngine.EngineManager), which no registry serves: it keeps the client
// engines and listener factories registered by name, and the client connection manager types, and hands them back. It runs no protocol
// engine.
package com.mivotro.vbroker.ProtocolEngine;

import java.util.HashMap;
import java.util.Map;

public class EngineManager {

    private final Map _clientEngines = new HashMap();
    private final Map _listenerFactories = new HashMap();
    private final Map _serverEngines = new HashMap();
    private final Map _ccmTypes = new HashMap();

    public EngineManager() {
        // the host's one client connection manager type, also taken when none is configured
        _ccmTypes.put("Socket", (ClientConnectionManagerFactory) prefix -> new ClientConnectionManager());
    }

    /** The factory of the client connection manager type (null: "Socket"), or null. */
    public ClientConnectionManagerFactory getCCM(String type) {
        return (ClientConnectionManagerFactory) _ccmTypes.get(type == null ? "Socket" : type);
    }

    public void addCE(String name, ClientEngine engine) {
        _clientEngines.put(name, engine);
    }

    public void addListener(String type, ListenerFactory factory) {
        _listenerFactories.put(type, factory);
    }

    /** The client engine added under the name, or null. */
    public ClientEngine getCE(String name) {
        return (ClientEngine) _clientEngines.get(name);
    }

    /** The listener factory added for the type, or null. */
    public ListenerFactory getListenerFactory(String type) {
        return (ListenerFactory) _listenerFactories.get(type);
    }

    /** Adds a server engine under its name, as the host does for each configured engine. */
    public void addServerEngine(ServerEngine engine) {
        _serverEngines.put(engine.getName(), engine);
    }

    /** The server engine of the name, or null. */
    public ServerEngine getServerEngine(String name) {
        return (ServerEngine) _serverEngines.get(name);
    }
}
