// Stand-in for the host ORB (com.mivotro.vbroker.orb.ORB), which no registry serves. Created by
// org.omg.CORBA.ORB.init with org.omg.CORBA.ORBClass=com.mivotro.vbroker.orb.ORB; it keeps the
// host's own initial references and properties, and hands everything else on to a full JacORB ORB.
// As the host does, it registers "VBLogger" and "VBPropertyManager", runs the ORB initializers named
// by org.omg.PortableInterceptor.ORBInitializerClass.<class> properties (pre_init, then post_init,
// with an ORBInitInfoExt) and then the service loaders listed in vbroker.orb.serviceLoaders (init,
// then init_complete; shutdown at the end). Interceptors added by the initializers are kept here;
// nothing calls them. create_policy asks the policy factory they registered for the type. Then it
// starts the configured server engines' listeners and accepts their connections.
package com.mivotro.vbroker.orb;

import com.mivotro.vbroker.IIOP.BiDirListenpointTable;
import com.mivotro.vbroker.IOP.EntityRegistry;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.ProtocolEngine.EngineManager;
import com.mivotro.vbroker.ProtocolEngine.GenericSCM;
import com.mivotro.vbroker.ProtocolEngine.Listener;
import com.mivotro.vbroker.ProtocolEngine.ListenerFactory;
import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.ServerEngine;
import com.mivotro.vbroker.interceptor.ServiceLoader;
import com.mivotro.vbroker.properties.PropertyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.PolicyFactory;

public class ORB extends ORBSingleton {

    /** Set from the property vbroker.orb.debug. */
    public boolean debug;

    private org.omg.CORBA.ORB _engine;
    private final Map _initialReferences = new HashMap();
    private PropertyManager _propertyManager;
    private final EntityRegistry _entityRegistry = new EntityRegistry();
    private final EngineManager _protocolManager = new EngineManager();
    private final BiDirListenpointTable _listenpointTable = new BiDirListenpointTable();
    private final List _clientInterceptors = new ArrayList();
    private final List _serverInterceptors = new ArrayList();
    private final List _iorInterceptors = new ArrayList();
    private final Map _policyFactories = new HashMap();
    private int _slots;
    private final List _loaders = new ArrayList();

    static final String INITIALIZER = "org.omg.PortableInterceptor.ORBInitializerClass.";

    protected void set_parameters(String[] args, Properties props) {
        Properties all = new Properties();
        if (props != null)
            all.putAll(props);
        all.remove("org.omg.CORBA.ORBClass");
        _propertyManager = new PropertyManager(all);
        debug = _propertyManager.getBoolean("vbroker.orb.debug", false);
        // the engine runs none of the host's initializers
        Properties engine = new Properties();
        List initializers = new ArrayList();
        for (String key : all.stringPropertyNames())
            if (key.startsWith(INITIALIZER))
                initializers.add(newInstance(key.substring(INITIALIZER.length())));
            else
                engine.setProperty(key, all.getProperty(key));
        _engine = org.omg.CORBA.ORB.init(args, engine);
        register_initial_reference("VBLogger", new SimpleLogger());
        register_initial_reference("VBPropertyManager", _propertyManager);
        register_initial_reference("PolicyCurrent", new PolicyCurrentImpl());

        ORBInitInfoImpl info = new ORBInitInfoImpl(this, args);
        for (int i = 0; i < initializers.size(); i++)
            ((ORBInitializer) initializers.get(i)).pre_init(info);
        for (int i = 0; i < initializers.size(); i++)
            ((ORBInitializer) initializers.get(i)).post_init(info);

        String names = _propertyManager.getString("vbroker.orb.serviceLoaders", "");
        for (String name : names.split("[,\\s]+"))
            if (name.length() > 0)
                _loaders.add(newInstance(name));
        for (int i = 0; i < _loaders.size(); i++)
            ((ServiceLoader) _loaders.get(i)).init(this);
        for (int i = 0; i < _loaders.size(); i++)
            ((ServiceLoader) _loaders.get(i)).init_complete(this);
        startServerEngines();
    }

    /**
     * Creates the server engines listed in vbroker.se.default (vbroker.se.<se>.host and proxyHost)
     * with a listener per server connection manager in vbroker.se.<se>.scms, of the type
     * vbroker.se.<se>.scm.<scm>.listener.type and configured under that prefix, and accepts their
     * connections on daemon threads.
     */
    private void startServerEngines() {
        for (String se : _propertyManager.getString("vbroker.se.default", "").split("[,\\s]+")) {
            if (se.length() == 0)
                continue;
            String prefix = "vbroker.se." + se + ".";
            ServerEngine engine = new ServerEngine(se, _propertyManager.getString(prefix + "host"),
                                                   _propertyManager.getString(prefix + "proxyHost"));
            _protocolManager.addServerEngine(engine);
            for (String scm : _propertyManager.getString(prefix + "scms", "").split("[,\\s]+")) {
                if (scm.length() == 0)
                    continue;
                String listen = prefix + "scm." + scm + ".listener.";
                ListenerFactory factory = _protocolManager.getListenerFactory(_propertyManager.getString(listen + "type"));
                if (factory == null)
                    throw new INITIALIZE("No listener factory for " + listen + "type");
                Listener listener = factory.create(new GenericSCM(engine, false), listen, "");
                Thread accept = new Thread(() -> {
                    while (true) {
                        ProtocolAdapter adapter = listener.accept(0);
                        if (adapter instanceof Runnable) {
                            Thread serve = new Thread((Runnable) adapter);
                            serve.setDaemon(true);
                            serve.start();
                        }
                    }
                }, listen);
                accept.setDaemon(true);
                accept.start();
            }
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new INITIALIZE("Cannot load " + className + ": " + e);
        }
    }

    /** The client request interceptors added by the initializers. */
    public List clientRequestInterceptors() {
        return _clientInterceptors;
    }

    /** The server request interceptors added by the initializers. */
    public List serverRequestInterceptors() {
        return _serverInterceptors;
    }

    /** The IOR interceptors added by the initializers. */
    public List iorInterceptors() {
        return _iorInterceptors;
    }

    /** The policy factories registered by the initializers, by policy type. */
    public Map policyFactories() {
        return _policyFactories;
    }

    int allocateSlot() {
        return _slots++;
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

    /** The policy of the factory registered for the type, else the engine's. */
    public org.omg.CORBA.Policy create_policy(int type, org.omg.CORBA.Any value) throws org.omg.CORBA.PolicyError {
        PolicyFactory factory = (PolicyFactory) _policyFactories.get(Integer.valueOf(type));
        return factory != null ? factory.create_policy(type, value) : _engine.create_policy(type, value);
    }

    public String object_to_string(org.omg.CORBA.Object obj) {
        return _engine.object_to_string(obj);
    }

    public org.omg.CORBA.Object string_to_object(String str) {
        return _engine.string_to_object(str);
    }

    /** A CDR output stream of the host's type on the engine, so it can carry object references. */
    public com.mivotro.vbroker.CORBA.portable.OutputStream create_cdr_output_stream() {
        return new com.mivotro.vbroker.CORBA.portable.OutputStream(_engine);
    }

    /** A CDR input stream of the host's type on the engine, so it can read object references. */
    public com.mivotro.vbroker.CORBA.portable.InputStream create_cdr_input_stream(byte[] buf) {
        return new com.mivotro.vbroker.CORBA.portable.InputStream(_engine, buf);
    }

    public org.omg.CORBA.portable.ValueFactory register_value_factory(String id,
            org.omg.CORBA.portable.ValueFactory factory) {
        return ((org.omg.CORBA_2_3.ORB) _engine).register_value_factory(id, factory);
    }

    public org.omg.CORBA.portable.ValueFactory lookup_value_factory(String id) {
        return ((org.omg.CORBA_2_3.ORB) _engine).lookup_value_factory(id);
    }

    public void run() {
        _engine.run();
    }

    public void shutdown(boolean wait) {
        for (int i = 0; i < _loaders.size(); i++)
            ((ServiceLoader) _loaders.get(i)).shutdown(this);
        _engine.shutdown(wait);
    }

    public void print(String s) {
        System.err.print(s);
    }

    public void println(String s) {
        System.err.println(s);
    }
}
