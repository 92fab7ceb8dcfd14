/*
 * Opens an SSL server socket for one protocol engine and publishes it in an IIOP profile. The
 * socket is configured from properties under optionPrefix, the security context's trust manager,
 * the server identity and any peer authentication policy override. The constructor builds the
 * _supports/_requires CSIv2 bitmasks in steps: defaults, client-trust rules, then cipher-derived
 * bits from updateCipherParams before the socket is created. It then binds the socket, reads back
 * the real port and registers SSL and TLS components under the published host and port. accept
 * wraps each incoming socket in an SSLConnection that carries the same masks and hands it to a
 * ServerProtocolAdapter bound to the same connection manager.
 */
package com.borland.security.csiv2;

import com.borland.security.shared.Context;
import com.borland.security.shared.Current;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.spi.NoCredentialsException;
import com.borland.security.util.CipherUtil;
import com.mivotro.security.CORBAsec.PeerAuthenticationPolicy;
import com.mivotro.vbroker.GIOP.Version;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IIOP.ProfileImpl;
import com.mivotro.vbroker.IIOP.ServerProtocolAdapter;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.Logging.LogUtil;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.ProtocolEngine.Connection;
import com.mivotro.vbroker.ProtocolEngine.GenericSCM;
import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.ProtocolEngine.SocketListener;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.orb.SocketSCM;
import com.mivotro.vbroker.properties.PropertyManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CORBA.PolicyManagerOperations;
import org.omg.CSIIOP.Confidentiality;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.EstablishTrustInTarget;
import org.omg.CSIIOP.Integrity;
import org.omg.CSIIOP.TransportAddress;

public class SSLListener implements SocketListener, SSLTransport {

    /**
     * Set only by the public constructor; accept, getSocket and destroy rely on it being bound.
     */
    protected ServerSocket _serverSocket;
    protected ORB _orb;
    /**
     * Starts as the configured port, where 0 lets the system pick, and is then replaced by the
     * port actually bound.
     */
    protected int _port = 0;
    protected int _proxyPort = 0;
    protected ServerConnectionManager _scm;
    /**
     * Association options offered, starting with EstablishTrustInClient; updateCipherParams ORs in
     * Integrity, Confidentiality and EstablishTrustInTarget as the ciphers allow.
     */
    protected short _supports = EstablishTrustInClient.value;
    /**
     * Options demanded of clients; both masks are copied into the published components and into
     * every accepted connection.
     */
    protected short _requires = 0;
    protected SimpleLogger _logger = null;
    /**
     * Overwritten from the property in the constructor; only level 6 or higher logs the startup
     * line.
     */
    protected int _logLevel = 4;

    protected SSLListener(ORB orb) {
        _orb = orb;
        try {
            _logger = (SimpleLogger)_orb.resolve_initial_references("VBLogger");
        } catch(InvalidName in) {
            // Without the logger no listener can be built, so construction fails with INTERNAL.
            throw new INTERNAL("Couldn not resolve VBLogger");
        }

        _logLevel = LogUtil.StringToNumber(_orb.getPropertyManager().getString("vbroker.security.logLevel","WARNING"));
    }

    public SSLListener(ORB orb, ServerConnectionManager scm, String optionPrefix) {
        this(orb);
        _scm = scm;
        Current cur = null;
        Context ctx = null;
        IdentityServicesProvider idProvider = null;
        ListenPointRegistrar regRef = null;
        try {
            // All three lookups must succeed or construction stops with INTERNAL.
            cur = (Current)orb.resolve_initial_references("VBSharedSecurityCurrent");
            ctx = (Context)orb.resolve_initial_references("VBSharedSecurityContext");
            idProvider = cur.getProvider().getIdentityServicesProvider();
            //check if we can register profile
            regRef = (ListenPointRegistrar)_orb.resolve_initial_references("VBListenPointRegistrar");
        }catch (InvalidName in) {
            throw new INTERNAL("Could not resolve VBSharedSecurityCurrent, VBSharedSecurityContext or VBListenPointRegistrar");
        }
        PropertyManager pm = orb.getPropertyManager();
        boolean haveServerCert = false;
        boolean needClientAuth = false;
        boolean wantClientAuth = false;
        boolean haveCACerts = false;
        // Null when no policy override is set.
        PeerAuthenticationPolicy peerPolicy = getPeerAuthenticationPolicy();

        _port = pm.getInt(optionPrefix + "port" );
        _proxyPort = pm.getInt(optionPrefix + "proxyPort", 0);
        TrustManager tm = null;
        tm = ((com.borland.security.Context)ctx).getTrustManager();
        // CA certificates count as present only for an X509 trust manager whose accepted-issuer
        // array is non-null, even if it is empty.
        if (tm instanceof X509TrustManager){
            if(((X509TrustManager)tm).getAcceptedIssuers() != null)
                haveCACerts = true;
        }
        try {
            // A missing server credential is treated the same as a null subject.
            haveServerCert = (idProvider.getSubject("Certificate#SERVER")) != null;
        }
        catch(NoCredentialsException nce){
            haveServerCert = false;
        }
        if(pm.getBoolean(optionPrefix + "wantClientAuth",false)) {
            wantClientAuth = true;
        }
        // The trustInClient property takes precedence over the peer policy: client certificates
        // are then always demanded, but EstablishTrustInClient is required only when CA
        // certificates exist.
        if(pm.getBoolean(optionPrefix + "trustInClient",false)) {
            if(haveCACerts)
                _requires |= EstablishTrustInClient.value;
            needClientAuth = true;
        }
        else if (peerPolicy != null) {
            // Policy values 3 and 4 both force a client certificate and both need a server
            // certificate; only value 4 (with CA certificates) also adds EstablishTrustInClient to
            // _requires.
            if(peerPolicy.value() == 3 ||
               peerPolicy.value() == 4)
                needClientAuth = true;
            if(!haveServerCert && (peerPolicy.value() == 4 ||
                   peerPolicy.value() == 3)) {
                throw new BAD_PARAM("PeerAuthenticationPolicy " + peerPolicy.toString()+
                                    " requires Server Certificate");
             }
             if(haveCACerts && peerPolicy.value() == 4)
                 _requires |= EstablishTrustInClient.value;
         }


        String hostName = scm.getEngine().getHostName();
        String proxyHost = scm.getEngine().getProxyHostName();
        String protocolEngine = scm.getEngine().getName();
        // Stored even when null, so the context sees the absence of an override.
        ctx.setPeerAuthPolicy(peerPolicy);

        SSLServerSocketFactory ssf = ctx.getServerSSLContext().getServerSocketFactory();
        String[] ciphers = ((com.borland.security.Context)ctx).getEnabledCipherSuites();
        // With no enabled list, every suite the factory supports is enabled.
        if (ciphers == null)
            ciphers = ssf.getSupportedCipherSuites();

        try {
            // see if the properties corresponding to the enabled ciphers can be met
            updateCipherParams(ciphers,haveServerCert);
            if( ((hostName != null) && (!hostName.equals(""))) ) {
                InetAddress addr = InetAddress.getByName(hostName);
                // Backlog 50 on the named address; otherwise the socket listens on all local
                // addresses and the ORB's local host name is published instead.
                _serverSocket = ssf.createServerSocket(_port, 50, addr);
            } else {
                hostName = _orb.getLocalHost();
                _serverSocket = ssf.createServerSocket(_port);
            }
            ((SSLServerSocket)_serverSocket).setEnabledCipherSuites(ciphers);
            ((SSLServerSocket)_serverSocket).setWantClientAuth(wantClientAuth);
            // setNeedClientAuth is only called with true, so otherwise the wantClientAuth setting
            // stays in effect.
            if(needClientAuth){
                ((SSLServerSocket)_serverSocket).setNeedClientAuth(true);
            }

        } catch (Exception e) {
            throw new COMM_FAILURE(e.toString());
        }
        // Picks up the system-chosen port when 0 was configured, e.g. 0 becomes 40123.
        _port = _serverSocket.getLocalPort();
        //publish the proxy host and port if they are set
        String newhost = hostName;
        if((proxyHost != null) &&  (!proxyHost.equals(""))){
            newhost = proxyHost;
        }
        // With a bound port of 40123 and proxyPort 9000, 9000 is published; with proxyPort 0,
        // 40123 is.
        int newport = _proxyPort != 0 ? _proxyPort : _port;

        TransportAddress [] addr = new TransportAddress[1];
        // The cast keeps the low 16 bits, so 40123 is stored as the short -25413 with the same bit
        // pattern.
        addr[0] = new TransportAddress(newhost,(short)newport);
        SSLComponentImpl comp =
            new SSLComponentImpl(orb,  newport, _supports,_requires );

        TLSCompImpl tlscomp =
                    new TLSCompImpl(orb, _supports,_requires, addr);

        ComponentValue [] components = {comp, tlscomp};

        // When the engine has no profile, a component-less GIOP 1.2 profile with port 0 is
        // installed first. Otherwise the existing profile's port is reused.
        ProfileBodyValue pbv = (ProfileBodyValue)scm.getEngine().profile();
        // Stays 0 when the engine has no profile yet; the SSL port travels in the components, not
        // the profile.
        int profilePort = 0;
        if(pbv != null) {
            profilePort = (pbv).port;
        } else {
            ProfileImpl defaultProfile =
                new ProfileImpl(orb, newhost, profilePort,null);
            ((com.mivotro.vbroker.GIOP.ProfileBodyValue)defaultProfile).version = new  Version((byte)1, (byte)2);
            scm.getEngine().profile(defaultProfile);
        }
        ProfileImpl pbval =
            new ProfileImpl(orb, newhost, profilePort, components);
        regRef.registerProfile(protocolEngine,pbval);
        ((com.mivotro.vbroker.GIOP.ProfileBodyValue)pbval).version = new  Version((byte)1, (byte)2);
        // Assumes the manager is a GenericSCM; bidirectional export also records the profile under
        // the "ssl" transport.
        if(((GenericSCM)scm).exportBiDir()){
            _orb.listenpointTable().updateEndPoints(transport(),scm,pbval);
        }

        if ( _logLevel >= 6 ) {
           _logger.info(null,optionPrefix +
                             " has been started at " +
                             hostName + ":" + _port +
                             "[published as " +
                             newhost  + ":" + newport + "]");
        }


    }

    /**
     * Derives CSIv2 bits from the enabled suites. Integrity is supported if any suite has a MAC
     * and required unless some suite has a null MAC; Confidentiality follows the same rule for
     * encryption. For example, suites that all encrypt and MAC both support and require both bits.
     * EstablishTrustInTarget is offered only with a server certificate plus a non-anonymous suite.
     * BAD_PARAM is thrown when there is neither a server certificate nor an anonymous suite.
     */
    protected void updateCipherParams(String[] ciphers, boolean haveServerCert) {
        CipherUtil cipherUtil = new CipherUtil(ciphers);

        //cipher side
        if (cipherUtil.hasMAC())
            _supports |= Integrity.value;
        if (!cipherUtil.hasNullMAC())
            _requires |= Integrity.value;
        if (cipherUtil.hasEncryption())
            _supports |= Confidentiality.value;
        if (!cipherUtil.hasNullEncryption())
            _requires |= Confidentiality.value;
        if(cipherUtil.hasAnonCipher() || haveServerCert ){
            if(cipherUtil.hasNonAnonCipher() && haveServerCert)
                _supports |= EstablishTrustInTarget.value;
        } else {
            throw new BAD_PARAM("Anonymous Ciphers must be enabledif No certificates are present");
        }

    }

    private PeerAuthenticationPolicy getPeerAuthenticationPolicy()
    {
        try {
            PolicyManagerOperations mgr = PolicyManagerHelper.narrow(
                    _orb.resolve_initial_references("ORBPolicyManager"));

            // Only the first policy returned for this single policy type is used.
            int[] list = { 1447646096 };
            Policy[] pol = mgr.get_policy_overrides(list);
            if (pol != null && pol.length != 0)
                return (PeerAuthenticationPolicy)pol[0];
        }
        catch (InvalidName in){
            // swallow, return default
        }
        // Reached when there is no override or when the policy manager cannot be resolved.
        return null;
    }

    /**
     * Returns tag in string format. (i.e. ssl)
     */
    public String protocol() {
        return transport();
    }

    /**
     * Returns tag in string format. (i.e. ssl)
     */
    public String transport() {
        return "ssl";
    }

    /**
     * Blocking Method waiting until a connection arrives.
     */
    public ProtocolAdapter accept(long timeout) {
        try {
            // Blocks until a client connects.
            Socket s = _serverSocket.accept();
            try{
                // After an exiting SocketSCM wakes this call, null is returned without wrapping
                // the socket; managers of other types skip this check through the ignored
                // ClassCastException.
                if(((SocketSCM)_scm).exit())
                    return null;
            } catch (ClassCastException cc){}
            Connection conn = new SSLConnection(_orb, s,
                                                _supports,
                                                _requires,
                                                _logLevel );
            return createPA(conn);
        } catch (IOException e) {
            // I/O failures, including accept on a socket closed by destroy, surface as
            // COMM_FAILURE.
            throw new COMM_FAILURE(e.toString());
        }
    }

    /**
     * Creates a ProtocolAdapter.
     */
    ProtocolAdapter createPA(Connection conn) {
        // Each adapter shares this listener's ORB and connection manager.
        return (ProtocolAdapter)new ServerProtocolAdapter(_orb, conn, _scm);
    }

    public ServerSocket getSocket(){
        return _serverSocket;
    }

    public void destroy() {
        try {
            // Closing makes a blocked accept throw, which accept reports as COMM_FAILURE.
            _serverSocket.close();
        } catch(Exception e) {
            throw new COMM_FAILURE(e.toString());
        }
    }

    /**
     * Only changes the stored value; the socket keeps the port it was bound to.
     */
    public void setPort(int port) { _port = port; }
    public int getPort() { return _port; }
    public void setProxyPort(int port) { _proxyPort = port; }
    public int getProxyPort() { return _proxyPort; }
}
