/*
 * Represents a CSIv2 TLS_SEC_TRANS IOR component: the supported and required association options
 * plus a list of transport addresses. It is built either from explicit values or by decoding a
 * TaggedComponent's CDR encapsulation, and toTaggedComponent re-encodes it the other way.
 * Equality, hashing and template matching all compare that re-encoded byte array, so two values
 * match only if the options and every address, in order, encode identically.
 */
package com.borland.security.csiv2;

import com.mivotro.vbroker.CORBA.portable.InputStream;
import com.mivotro.vbroker.CORBA.portable.OutputStream;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.IOP.EntityRegistry;
import com.mivotro.vbroker.IOP.TaggedComponent;
import com.mivotro.vbroker.orb.ORB;

import java.util.Arrays;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;

public class TLSCompImpl extends MechanismImpl implements TLSComponentValue
{
	/**
	 * Assigned by reference from the caller or from the decoded struct, not copied; contains and
	 * prettyPrint walk it in order.
	 */
	private TransportAddress[] _addresses = null;
	/**
	 * Needed to create the CDR streams used for both decoding and encoding.
	 */
	private ORB _orb = null;

	public TLSCompImpl(ORB orb, short supports, short requires, TransportAddress[] addresses)
	{
		super(supports, requires);
		_addresses = addresses;
		_orb = orb;
	}

	public TLSCompImpl(ORB orb, EntityRegistry registry, TaggedComponent comp)
	{
		super((short)0, (short)0);
		_orb		   = orb;

		// The tag is checked before any bytes are decoded, so a component of another type is
		// rejected with BAD_PARAM instead of being misread.
		if ( comp.tag != tag() )
		{
			throw new BAD_PARAM("Component is not a TLS_SEC_TRANS component");
		}

		InputStream istream = orb.create_input_stream(comp.component_data);
		// The first octet of the encapsulation is the byte-order flag; it must be consumed and
		// applied before the struct itself is read.
		istream.byteOrder(istream.read_boolean());

		TLS_SEC_TRANS tls = TLS_SEC_TRANSHelper.read(istream);
		// These overwrite the zero options passed to super above.
		this.target_supports(tls.target_supports);
		this.target_requires(tls.target_requires);
		istream.destroy();

		_addresses = tls.addresses;
	}

	public String[] _truncatable_ids()
    {
        return new String[] { "IDL:borland.com/csiv2/TLSComponentValue:1.0" };
    }

	public TransportAddress[] addresses()
	{
		return _addresses;
	}

	public int tag()
	{
		return TAG_TLS_SEC_TRANS.value;
	}

	public String prettyPrint()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("TAG_TLS_SEC_TRANS {");

		buf.append(" Supports = " + target_supports());
		buf.append(" Requires = " + target_requires());		

		buf.append("\n Addresses = {\n");
		for (int i = 0; i < _addresses.length; i++)
		{
			buf.append("   " + _addresses[i].host_name + ":" + unsignedPort(_addresses[i].port) + " \n");
		}
		buf.append("}\n");

		return buf.toString();	
	}

	public TaggedComponent toTaggedComponent()
	{
		OutputStream stream = _orb.create_cdr_output_stream();   
		// Writes the byte-order flag as false (big-endian) as the encapsulation's first octet,
		// which is what the decoding constructor reads first.
		stream.write_boolean(false);
		TLS_SEC_TRANSHelper.write(
			stream, new TLS_SEC_TRANS(target_supports(), target_requires(), _addresses));
		try
		{
			return new TaggedComponent(tag(), stream.toByteArray());
		}
		finally
		{
			stream.destroy();
		}
	}

	public ComponentValue copy()
	{
		// Returns this same instance rather than a new object.
		return this;
	}

	public boolean matchesTemplate(ComponentValue template)
	{
		if (template.tag() != this.tag())
			return false;

		if (!(template instanceof TLSCompImpl))
			return false;

		// Ok this isn't *great* but at least its correct

		return Arrays.equals(
			toTaggedComponent().component_data,
			((TLSCompImpl)template).toTaggedComponent().component_data);
	}

	public int hashCode()
	{
		int code = 0;
		TaggedComponent comp = toTaggedComponent();
		for (int i = 0; i < comp.component_data.length; i++)
		{
			// XOR of the sign-extended bytes; for example data {1, 3} gives 2. Equal encodings
			// give equal codes, which keeps hashCode consistent with equals.
			code = code ^ comp.component_data[i];
		}
		return code;
	}

	public boolean equals(java.lang.Object obj)
	{
		if ((obj == null) || (!(obj instanceof TLSCompImpl)))
		{
			return false;
		}
		else
		{
			return Arrays.equals(
				toTaggedComponent().component_data,
				((TLSCompImpl)obj).toTaggedComponent().component_data);
		}


	}

	/**
	 * Does this TLS component contain the endpoint?
	 */
	public boolean contains(String host, int port)
	{
		// Host names compare case-sensitively and ports as unsigned values, so a stored short of
		// -25536 matches port 40000.
		for (int i = 0; i < _addresses.length; i++)
		{
			if (_addresses[i].host_name.equals(host) && 
				(port == unsignedPort(_addresses[i].port)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Convert a port short, read as unsigned, to an int
	 */
	private static int unsignedPort(short port)
	{
		// Ports above 32767 are stored as negative shorts; adding 65536 restores the range
		// 0..65535, for example -1 becomes 65535.
		if (port < 0)
		{
			return port + 65536;
		}
		else
		{
			return port;
		}
	}
}
