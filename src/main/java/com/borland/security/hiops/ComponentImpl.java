/*
 * Holds a security mechanism tagged component made of association options (supports and requires),
 * a port, a path string and a reserved integer. It converts that component to and from its
 * CDR-encoded tagged form under one fixed tag. One constructor builds it from values and the other
 * parses component data; toTaggedComponent writes the same field order back behind a leading
 * byte-order flag. Ports are kept as unsigned values in 0..65535 even though the wire carries them
 * as 16-bit shorts.
 */
package com.borland.security.hiops;

import com.borland.security.csiv2.MechanismImpl;
import com.mivotro.vbroker.CORBA.portable.InputStream;
import com.mivotro.vbroker.CORBA.portable.OutputStream;
import com.mivotro.vbroker.IOP.EntityRegistry;
import com.mivotro.vbroker.IOP.TaggedComponent;
import com.mivotro.vbroker.orb.ORB;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;

public class ComponentImpl
    extends MechanismImpl
    implements Cloneable, ComponentValue {

    /**
     * Set by both constructors and used by toTaggedComponent to create its output stream.
     */
    ORB _orb;
    private int _port;
    private String _path;
    private int _reserved;

    /**
     * A port that arrived as a signed short, for example -15536, is lifted by 65536 to its
     * unsigned value 50000; non-negative ports are kept as given.
     */
    ComponentImpl(ORB orb, short supports, short requires, int port,
                  String path, int reserved) {
        super(supports, requires);
        _orb = orb;
        _port = port;
        if (_port < 0) {
            _port += 65536;
        }
        _path     = path;
        _reserved = reserved;
    }

    /**
     *  Decodes a HIOPS security mechanism tagged component.
     */
    ComponentImpl(ORB orb, EntityRegistry registry, TaggedComponent tag) {
        super((short)0, (short)0);
        _orb = orb;
        // Only the tag this class writes is accepted; a null or foreign component fails with
        // BAD_PARAM before any bytes are read.
        if (tag == null || tag.tag != 1447645954) {
            throw new BAD_PARAM("Invalid tagged component: " + tag);
        }
        InputStream in = _orb.create_cdr_input_stream(tag.component_data);
        // The first encoded boolean sets the byte order for every later read, so it must be
        // consumed before the other fields.
        in.byteOrder(in.read_boolean());
        target_supports( in.read_ushort() );
        target_requires( in.read_ushort() );
        // read_ushort yields a Java short, so ports above 32767 come back negative and are
        // corrected below.
        _port = in.read_ushort();
        if (_port < 0) {
            _port += 65536;
        }
        _path = in.read_string();
        _reserved = in.read_long();
        in.destroy();
    }

    public int tag() {
        return 1447645954;
    }

    public int port() {
        return _port;
    }

    public String path() {
        return _path;
    }

    public int reserved() {
        return _reserved;
    }

    public TaggedComponent toTaggedComponent() {
        OutputStream out = (OutputStream) _orb.create_output_stream();
        //byte order flag: always big endian
        out.write_boolean(false);
        out.write_ushort(target_supports());
        out.write_ushort(target_requires());
        // Narrowing to short keeps the low 16 bits, so 50000 goes out as the same bit pattern that
        // the decoding constructor later lifts back to 50000.
        out.write_ushort(_port < 0 ? (short)(_port+65536) : (short)_port);
        out.write_string(_path);
        out.write_long(_reserved);
        TaggedComponent theTag = new TaggedComponent(1447645954, out.toByteArray());
        out.destroy ();
        return theTag;
    }

    public com.mivotro.vbroker.IOP.ComponentValue copy() {
        try {
            return (ComponentImpl)super.clone();
        } catch (CloneNotSupportedException ex) {
            // CloneNotSupportedException is rethrown as a CORBA INTERNAL system exception carrying
            // only its text.
            throw new INTERNAL(ex.toString());
        }
    }

    public boolean matchesTemplate(com.mivotro.vbroker.IOP.ComponentValue templ) {
        // A template of any other component type imposes no constraint and so matches; a
        // ComponentImpl template must agree on all five fields, with the path compared by equals.
        if (!(templ instanceof ComponentImpl)) {
            return true;
        }

        ComponentImpl mechanism = (ComponentImpl)templ;

        return mechanism.target_supports() == target_supports() &&
            mechanism.target_requires() == target_requires() &&
            mechanism._port == _port &&
            mechanism._path.equals(_path) &&
            mechanism._reserved == _reserved;
    }

    public String prettyPrint() {
        StringBuffer sb = new StringBuffer( "HIOPSComponent[https:// :");
        sb.append( _port );
        sb.append( "/" );
        sb.append( _path );
        sb.append( "]" );
        return sb.toString();
    }
}
