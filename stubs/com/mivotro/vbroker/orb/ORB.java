// Stand-in for the host ORB (com.mivotro.vbroker.orb.ORB), which no registry serves. Created by
// org.omg.CORBA.ORB.init with org.omg.CORBA.ORBClass=com.mivotro.vbroker.orb.ORB; it keeps the
// host's own initial references and properties, and hands everything else on to a full JacORB ORB.
package com.mivotro.vbroker.orb;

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

    protected void set_parameters(String[] args, Properties props) {
        Properties all = new Properties();
        if (props != null)
            all.putAll(props);
        all.remove("org.omg.CORBA.ORBClass");
        _propertyManager = new PropertyManager(all);
        debug = _propertyManager.getBoolean("vbroker.orb.debug", false);
        _engine = org.omg.CORBA.ORB.init(args, all);
    }

    /** The JacORB ORB that does the engine work of this host. */
    public org.omg.CORBA.ORB engine() {
        return _engine;
    }

    public PropertyManager getPropertyManager() {
        return _propertyManager;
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
        _engine.shutdown(wait);
    }

    public void print(String s) {
        System.err.print(s);
    }

    public void println(String s) {
        System.err.println(s);
    }
}
