/*
 * Represents the SSL transport component of an IOR profile, made up of the supported and required
 * association options plus a port. It converts between that form and a TAG_SSL_SEC_TRANS tagged
 * component, whose data is an encapsulation holding a byte-order flag followed by the SSL struct.
 * Ports are kept as unsigned ints, while the struct carries them as signed shorts.
 */
package com.borland.security.csiv2;

import com.mivotro.vbroker.CORBA.portable.InputStream;
import com.mivotro.vbroker.CORBA.portable.OutputStream;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.IOP.EntityRegistry;
import com.mivotro.vbroker.IOP.TaggedComponent;
import com.mivotro.vbroker.orb.ORB;

import org.omg.CORBA.BAD_PARAM;
import org.omg.SSLIOP.SSL;
import org.omg.SSLIOP.SSLHelper;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;

public class SSLComponentImpl extends MechanismImpl implements SSLComponentValue
{

  private int _port;
  private ORB _orb;

  public SSLComponentImpl(ORB orb)
  {
    super( (short)0,(short)0 );
    _orb = orb;
    _port = 0;
  }

  public SSLComponentImpl(ORB orb, int port, short supports, short requires)
  {
    super(supports,requires);
    _orb = orb;
    // Signed values map back into 0..65535; for example, a port received as -25536 is stored as
    // 40000, and nonnegative values are kept as they are.
    _port = port >= 0 ? port : port+65536;
  }

  public SSLComponentImpl(ORB orb, org.omg.SSLIOP.SSL comp)
  {
    super( comp.target_supports, comp.target_requires );
    _orb = orb;
    _port = comp.port >= 0 ? comp.port : comp.port+65536;
  }

  public SSLComponentImpl(ORB orb, EntityRegistry er, TaggedComponent component)
  {
    super((short)0,(short)0);
    // Only a non-null component carrying the SSL tag is accepted; anything else raises BAD_PARAM
    // before parsing.
    if (null == component || component.tag != TAG_SSL_SEC_TRANS.value)
      throw new BAD_PARAM("Invalid TAG_SSL_SEC_TRANS component: "+component);
    _orb = orb;
    parse(component);
  }


  public int  port()
  {
    return _port;
  }

  public int tag()
  {
    return TAG_SSL_SEC_TRANS.value;
  }

  /**
   * Matches only another SSL component whose port, supports and requires are all equal to this
   * one's.
   */
  public boolean matchesTemplate(ComponentValue val)
  {
    if (!(val instanceof SSLComponentValue))
      return false;

    SSLComponentValue v = (SSLComponentValue)val;
    if (v.port() == _port
      && v.target_supports() == target_supports()
      && v.target_requires() == target_requires()) return true;
    return false;
  }

  public TaggedComponent toTaggedComponent()
  {
    OutputStream out = (OutputStream)_orb.create_output_stream();

    // false marks the encapsulation as big-endian. The cast to short wraps ports above 32767, so
    // 40000 is written as -25536, and parse undoes this.
    out.write_boolean(false);
    SSLHelper.write(out, new SSL(this.target_supports(),this.target_requires(),(short)_port));
    TaggedComponent component = new TaggedComponent( TAG_SSL_SEC_TRANS.value, out.toByteArray() );
    out.destroy();

    return component;
  }

  public String prettyPrint()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("TAG_SSL_SEC_TRANS {");
    buf.append( " Supports = "+this.target_supports() );
    buf.append( " Requires = "+this.target_requires() );
    buf.append(" Port = "+_port);
    buf.append("}\n");
    return buf.toString();
  }

  public String toString()
  {
    return prettyPrint();
  }          

  private void parse( TaggedComponent tc )
  {
    InputStream in = _orb.create_input_stream( tc.component_data );

    // The first boolean of the encapsulation sets the byte order for reading the rest of the
    // struct.
    in.byteOrder( in.read_boolean() );

    org.omg.SSLIOP.SSL ssl = org.omg.SSLIOP.SSLHelper.read(in);
    target_supports(ssl.target_supports);
    target_requires(ssl.target_requires);
    _port = ssl.port >= 0 ? ssl.port : ssl.port+65536;

    in.destroy();
    in = null;
  }


  public ComponentValue copy()
  {
    return this;
  }

  public String[] _truncatable_ids() {
    return new String[] { "IDL:borland.com/csiv2/SSLComponentValue:1.0" };
  }

}
