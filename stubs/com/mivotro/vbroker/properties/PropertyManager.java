// Stand-in for the host ORB's property manager, which no registry serves: a view of the ORB's
// properties (initial reference "VBPropertyManager").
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
