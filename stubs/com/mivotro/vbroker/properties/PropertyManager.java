// Stand-in for the host ORB's property manager, which no registry serves: a view of the ORB's
// properties (initial reference "VBPropertyManager"); registered owners get the values of their
// properties through their setters.
package com.mivotro.vbroker.properties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;

public class PropertyManager extends LocalObject {

    private final Properties _props;

    public PropertyManager(Properties props) {
        _props = props;
    }

    public String getString(String key) {
        return _props.getProperty(key);
    }

    public String getString(String key, String def) {
        return _props.getProperty(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        String v = _props.getProperty(key);
        return v == null ? def : Boolean.valueOf(v.trim()).booleanValue();
    }

    /** The int value of the property, 0 when it is not set. */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        String v = _props.getProperty(key);
        return v == null ? def : Integer.parseInt(v.trim());
    }

    /** The names of the properties that start with the prefix. */
    public Enumeration propertyNames(String prefix) {
        Vector names = new Vector();
        for (String name : _props.stringPropertyNames())
            if (name.startsWith(prefix))
                names.add(name);
        return names.elements();
    }

    /**
     * Makes owner the owner of the property: a value set goes to the owner's setter named after
     * the last part of the key (e.g. "<prefix>proxyPort" to setProxyPort), as an int for type 1,
     * else as a String.
     */
    public void registerOwner(Object owner, String key, short type) {
        String v = _props.getProperty(key);
        if (v == null)
            return;
        String name = key.substring(key.lastIndexOf('.') + 1);
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            if (type == 1)
                owner.getClass().getMethod(setter, int.class).invoke(owner, Integer.valueOf(v.trim()));
            else
                owner.getClass().getMethod(setter, String.class).invoke(owner, v);
        } catch (ReflectiveOperationException e) {
            throw new INITIALIZE("Cannot set " + key + " on " + owner + ": " + e);
        }
    }

    /**
     * Adds the properties of the resource, found as cls.getResourceAsStream(name) finds it, as
     * defaults: a property already set keeps its value.
     */
    public void addProperties(Class cls, String name) {
        Properties defaults = new Properties();
        try (InputStream in = cls.getResourceAsStream(name)) {
            if (in == null)
                throw new FileNotFoundException(name);
            defaults.load(in);
        } catch (IOException e) {
            throw new INITIALIZE(e.toString());
        }
        for (String key : defaults.stringPropertyNames())
            if (!_props.containsKey(key))
                _props.setProperty(key, defaults.getProperty(key));
    }
}
