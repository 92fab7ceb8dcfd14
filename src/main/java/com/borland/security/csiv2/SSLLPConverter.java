/*
 * Translates between the SSL listen addresses of bidirectional profiles and a BI_DIR_IIOP service
 * context. Going out, each profile's host and SSL port become a ListenPoint in the encoded
 * context. Coming in, each ListenPoint becomes a profile whose own port is 0 and whose SSL
 * component carries the port.
 */
package com.borland.security.csiv2;

import com.mivotro.vbroker.CORBA.portable.InputStream;
import com.mivotro.vbroker.CORBA.portable.OutputStream;
import com.mivotro.vbroker.IIOP.BiDirListenpointTable;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IIOP.ProfileImpl;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.IOP.ServiceContext;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.orb.ORB;

import java.util.ArrayList;

import org.omg.CORBA.INTERNAL;
import org.omg.IIOP.BiDirIIOPServiceContext;
import org.omg.IIOP.BiDirIIOPServiceContextHelper;
import org.omg.IIOP.ListenPoint;
import org.omg.IOP.BI_DIR_IIOP;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;

public class SSLLPConverter implements BiDirListenpointTable.ListenPointConverter
{

  private ORB _orb;
  private SimpleLogger _logger;
  private int _logLevel;

  public SSLLPConverter( ORB orb, int logLevel, SimpleLogger logger )
  {
    _orb = orb;
    _logger = logger;
    _logLevel = logLevel;
  }

  public ServiceContext convert( ProfileBodyValue[] values )
  {
    ArrayList   lp  = new ArrayList();
    for (int i=0; i < values.length; i++)
    {
      int port = 0;
      // Only the first SSL component counts. A profile with no SSL component, or with port 0 in
      // it, keeps port 0 and aborts the whole conversion with INTERNAL.
      for (int j=0; j < values[i].components.length; j++)
      {
        if (values[i].components[j].tag() == TAG_SSL_SEC_TRANS.value)
        {
          SSLComponentValue comp = (SSLComponentValue)values[i].components[j];
          if (comp.port() != 0)
          {
            port = comp.port();
          }
          break;
        }
      }
      if (port == 0) throw new INTERNAL("Non Listenpoint published for SSL Transport");
      // Ports above 32767 wrap to negative shorts here, and unsignedPort restores them on the
      // receiving side.
      lp.add( new ListenPoint( values[i].host, (short)port ));
    }

    OutputStream out = _orb.create_cdr_output_stream();
    // The leading false is the encapsulation's byte-order flag, which the other convert reads
    // back.
    out.write_boolean( false );
    ListenPoint[] lpArray = (ListenPoint[])lp.toArray(new ListenPoint[lp.size()] );
    BiDirIIOPServiceContext biDirSC = new BiDirIIOPServiceContext(lpArray);
    BiDirIIOPServiceContextHelper.write( out, biDirSC );

    ServiceContext sc = new ServiceContext( BI_DIR_IIOP.value, out.toByteArray() );
    out.destroy();

    return sc;
  }

  public ProfileBodyValue[] convert( ServiceContext sc )
  {
    InputStream   in = _orb.create_cdr_input_stream( sc.context_data );
    in.byteOrder( in.read_boolean() );

    BiDirIIOPServiceContext biDirSC = BiDirIIOPServiceContextHelper.read(in);
    ListenPoint[]   lp = biDirSC.listen_points;
    in.destroy();
    in = null;
    ProfileBodyValue[]  pc = new ProfileBodyValue[lp.length];

    for (int i=0; i < lp.length; i++) {
      // The rebuilt component has no supports or requires bits, so only the host and port survive
      // the round trip.
      SSLComponentImpl sslComp = new SSLComponentImpl(_orb, unsignedPort(lp[i].port),(short)0,(short)0 );
      ComponentValue[] vals = new ComponentValue[] { sslComp };
      pc[i] = new ProfileImpl( _orb, lp[i].host, 0, vals );
    }

    return pc;
  }


  private static int unsignedPort( short port ) { return port >= 0 ? port : port+65536; }
}
