/*
 * Opens an SSL server socket for callback connections and advertises it by adding an SSL component
 * to the profile held by the callback connection manager. The constructor does all setup in this
 * order: register the port properties, get the socket factory from the shared security context,
 * bind, pick cipher suites and masks, require client certificates when configured, then build and
 * publish the component. accept writes the request id on each incoming socket and then hands it to
 * the GIOP layer. destroy closes the listening socket.
 */
package com.borland.security.csiv2;

import com.borland.security.shared.Context;
import com.borland.security.shared.Current;
import com.borland.security.spi.NoCredentialsException;
import com.mivotro.vbroker.GIOP.GiopConnection;
import com.mivotro.vbroker.GIOP.Version;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IIOP.ProfileImpl;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.ProtocolEngine.ProtocolConnection;
import com.mivotro.vbroker.gatekeeper.CallbackConnectionManager;
import com.mivotro.vbroker.gatekeeper.CallbackListener;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.properties.PropertyManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CSIIOP.EstablishTrustInClient;

public class SSLCallbackListener extends SSLListener implements CallbackListener
{

  public SSLCallbackListener( ORB orb, CallbackConnectionManager cmgr, String optionPrefix )
  {
    super(orb);

    PropertyManager pm = orb.getPropertyManager();
    pm.registerOwner( this, optionPrefix+"port", (short)1 );
    pm.registerOwner( this, optionPrefix+"proxyPort", (short)1 );

    Context      ctx = null;
    SSLServerSocketFactory factory = null;

    try {
      // Without the shared security context there is no socket factory, so the listener cannot
      // start and INTERNAL is raised.
      ctx = (Context)orb.resolve_initial_references("VBSharedSecurityContext");

      factory = ctx.getServerSSLContext().getServerSocketFactory();
    } catch (InvalidName ex) {
       throw new INTERNAL( "Couldnt get SSL socket factory" );
    }

    String hostName = cmgr.getHostName();

    try {
      // With no host configured, the socket listens on all local addresses and the ORB's local
      // host name is published. Otherwise it binds only to the resolved address, with a backlog of
      // 50.
      if (null == hostName || hostName.equals(""))
      {
        hostName = _orb.getLocalHost();
        _serverSocket = factory.createServerSocket(_port);
      } else {
        InetAddress bindAddr = InetAddress.getByName( hostName );
        _serverSocket = factory.createServerSocket(_port,50,bindAddr);
      }
    } catch (IOException ex) {
      throw new COMM_FAILURE(ex.toString());
    }

    String[] cipherSuites = ((com.borland.security.Context)ctx).getEnabledCipherSuites();
    // When the security context gives no list, every suite the factory supports is enabled.
    if( cipherSuites == null ) {
       cipherSuites = factory.getSupportedCipherSuites();
    }

    ((SSLServerSocket)_serverSocket).setEnabledCipherSuites( cipherSuites );

    // the masks follow the ciphers and the SSL identity, as the listener's do
    boolean haveServerCert = false;
    try {
      // Either exception leaves haveServerCert false, so the masks are computed as if no server
      // certificate were present.
      haveServerCert = ((Current)orb.resolve_initial_references("VBSharedSecurityCurrent")).getProvider()
          .getIdentityServicesProvider().getSubject("Certificate#SERVER") != null;
    } catch (InvalidName ex) {
      // no security service: no certificate
    } catch (NoCredentialsException ex) {
      // no SSL identity logged in
    }
    updateCipherParams(cipherSuites, haveServerCert);

    // client authentication required
    if ((_requires & EstablishTrustInClient.value) == EstablishTrustInClient.value)
    {
      ((SSLServerSocket)_serverSocket).setNeedClientAuth(true);
    }

    // Read back from the socket so that a configured port of 0 publishes the port the system
    // actually assigned.
    _port   = _serverSocket.getLocalPort();

    // A nonzero proxy port is advertised in place of the real listening port.
    SSLComponentImpl sslComp = new SSLComponentImpl(_orb, _proxyPort != 0 ? _proxyPort : _port, _supports, _requires );


    ProfileBodyValue ptcp = (ProfileBodyValue)cmgr.profile();

    if (null == ptcp)
    {
      ptcp = new ProfileImpl(orb);
      ((ProfileImpl)ptcp).version = new Version((byte)1, (byte)2);

      // add default components to the profile
      ptcp.components = new ComponentValue[] { sslComp };
    } else {
      // Existing components are kept, and the SSL component is appended to them in a new array one
      // element longer.
      ComponentValue[] newComps = new ComponentValue[ptcp.components.length+1];
      System.arraycopy( ptcp.components, 0,newComps,0, ptcp.components.length );
      newComps[ ptcp.components.length ] = sslComp;
      ptcp.components = newComps;
    }

    // set host in ptcp
    if (null == ptcp.host || ptcp.host.equals("")) { ptcp.host    = hostName; }

    cmgr.profile(ptcp);

    if (_logLevel >= 6) {
            _logger.info(null, optionPrefix+"(Gatekeeper Callback Listener) has been started at "+hostName+":"+_port+"]" );
    }
  }


  public ProtocolConnection accept(int requestId)
  {
    try {
      Socket    sock    = _serverSocket.accept();
      SSLConnection     conn  = new SSLConnection(_orb,sock,_supports,_requires,_logLevel);

      DataOutputStream stream = new DataOutputStream(conn.getOutputStream());

      // The request id goes out first as a 4-byte big-endian int, ahead of any GIOP traffic. After
      // that the GIOP connection wraps the same SSL connection.
      stream.writeInt(requestId);
      stream.flush();

      return new GiopConnection(_orb,conn);
    } catch (IOException ex) {
      throw new COMM_FAILURE(ex.toString());
    }
  }

  public void destroy()
  {
    // make sure to CLOSE the server socket
    try {
      _serverSocket.close();
    } catch (Exception e) {
            throw new COMM_FAILURE(e.toString());
    }
  }
}
