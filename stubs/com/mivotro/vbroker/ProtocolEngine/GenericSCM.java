// Stand-in for the host ORB's server connection manager (com.mivotro.vbroker.ProtocolEngine.GenericSCM),
// which no registry serves: its engine and whether it exports BiDir listen points.
package com.mivotro.vbroker.ProtocolEngine;

public class GenericSCM implements ServerConnectionManager {

    private final ServerEngine _engine;
    private final boolean _exportBiDir;

    public GenericSCM(ServerEngine engine, boolean exportBiDir) {
        _engine = engine;
        _exportBiDir = exportBiDir;
    }

    public ServerEngine getEngine() {
        return _engine;
    }

    public boolean exportBiDir() {
        return _exportBiDir;
    }
}
