// Stand-in for the host ORB (com.mivotro.vbroker.orb.ORB), which no registry serves. Created by
// org.omg.CORBA.ORB.init with org.omg.CORBA.ORBClass=com.mivotro.vbroker.orb.ORB; it keeps the
// host's own initial references and properties, and hands everything else on to a full JacORB ORB.
package com.mivotro.vbroker.orb;

import com.mivotro.vbroker.IIOP.BiDirListenpointTable;
import com.mivotro.vbroker.IOP.EntityRegistry;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.ProtocolEngine.EngineManager;
import com.mivotro.vbroker.properties.PropertyManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.ORBPackage.InvalidName;

public class ORB extends ORBSingleton {

    /** Set from the property vbroker.orb.debug. */
    public boolean debug;

    private org.omg.CORBA.ORB _engine;
    private final Map _initialReferences = new HashMap();
    private PropertyManager _propertyManager;
    private final EntityRegistry _entityRegistry = new EntityRegistry();
    private final EngineManager _protocolManager = new EngineManager();
    private final BiDirListenpointTable _listenpointTable = new BiDirListenpointTable();

    protected void set_parameters(String[] args, Properties props) {
        Properties all = new Properties();
        if (props != null)
            all.putAll(props);
        all.remove("org.omg.CORBA.ORBClass");
        _propertyManager = new PropertyManager(all);
        debug = _propertyManager.getBoolean("vbroker.orb.debug", false);
        _engine = org.omg.CORBA.ORB.init(args, all);
        _initialReferences.put("VBPropertyManager", _propertyManager);
        _initialReferences.put("VBLogger", new SimpleLogger());
        _initialReferences.put("PolicyCurrent", new PolicyCurrentImpl());
    }

    /** The JacORB ORB that does the engine work of this host. */
    public org.omg.CORBA.ORB engine() {
        return _engine;
    }

    public PropertyManager getPropertyManager() {
        return _propertyManager;
    }

    /** The registry of component factories. */
    public EntityRegistry getEntityRegistry() {
        return _entityRegistry;
    }

    /** The registry of client engines and listener factories. */
    public EngineManager protocolManager() {
        return _protocolManager;
    }

    /** The registry of BiDir converters and factories. */
    public BiDirListenpointTable listenpointTable() {
        return _listenpointTable;
    }

    /** The address of this host, as published in profiles. */
    public String getLocalHost() {
        try {
            return java.net.InetAddress.getLocalHost().getHostAddress();
        } catch (java.net.UnknownHostException e) {
            return java.net.InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) {
        _initialReferences.put(id, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        org.omg.CORBA.Object obj = (org.omg.CORBA.Object) _initialReferences.get(id);
        return obj != null ? obj : _engine.resolve_initial_references(id);
    }

    public String[] list_initial_services() {
        return (String[]) _initialReferences.keySet().toArray(new String[0]);
    }

    public String object_to_string(org.omg.CORBA.Object obj) {
        return _engine.object_to_string(obj);
    }

    public org.omg.CORBA.Object string_to_object(String str) {
        return _engine.string_to_object(str);
    }

    public void run() {
        _engine.run();
    }

    public void shutdown(boolean wait) {
        _engine.shutdown(wait);
    }

    public void print(String s) {
        System.err.print(s);
    }

    public void println(String s) {
        System.err.println(s);
    }
}
