/*
 * Provides an SSL transport connection for the ORB protocol engine, in a client role that dials
 * out and a server role that wraps an accepted SSLSocket. Each client constructor opens a plain
 * TCP socket, with a helper thread when a timeout is given. It then layers a client-mode SSLSocket
 * over it, narrows its cipher suites against the target's transport QoP, and caches the socket
 * streams. read and write move bytes with per-call timeouts and turn SSL and I/O failures into
 * CORBA system exceptions through interpretSSLException. Handshake completion arrives through
 * handshakeCompleted, which records the session and peer chain and wakes threads blocked on this
 * object's monitor in read or checkConnectionState.
 */
package com.borland.security.csiv2;

import com.borland.security.shared.Context;
import com.borland.security.shared.Current;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.spi.NoCredentialsException;
import com.borland.security.util.CertUtil;
import com.borland.security.util.CipherUtil;
import com.mivotro.security.CORBAsec.PeerAuthenticationPolicy;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IIOP.ProfileImpl;
import com.mivotro.vbroker.IOP.ProfileValue;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.ProtocolEngine.QoSTimeInfo;
import com.mivotro.vbroker.ProtocolEngine.SocketConnection;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.orb.TcpConnectionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.Subject;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyManager;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CORBA.TIMEOUT;
import org.omg.CSIIOP.Confidentiality;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.EstablishTrustInTarget;
import org.omg.CSIIOP.Integrity;
import org.omg.CSIIOP.TransportAddress;

/**
 * One instance serves one socket for its whole life; the handshake listener, the connection state
 * and the peer subject all synchronize on the instance itself.
 */
public class SSLConnection implements SocketConnection, TcpConnectionInfo,
      HandshakeCompletedListener, QoSTimeInfo
{
    /**
     * Set by initOptions or the server constructor, and it must be set before initBootstrapInfo,
     * which resolves every shared service from it.
     */
    private ORB _orb;

    /**
     * Client constructor that connects to the host and port carried by the bid; the bid also
     * supplies the QoP values later read by updateClientCipherParams.
     */
    protected SSLConnection(ORB orb, boolean tcpNoDelay,long tcpTimeout,
                            org.omg.CORBA.Object bindTarget,Bid bid, int logLevel) {
        _protocolSide = CLIENT_ROLE;
        _bindTarget = bindTarget;
        _bid = bid;
        _logLevel = logLevel;
        // initOptions must run first because initBootstrapInfo reads _orb, and the policy lookup
        // and factory below need the policy managers and context that bootstrap resolves.
        initOptions(orb,tcpNoDelay,tcpTimeout);
        initBootstrapInfo();
        try {
            // The peer authentication policy is resolved before the factory is fetched because
            // getSSLSocketFactory installs it on the context.
            PeerAuthenticationPolicy pap = checkPolicyOverrides(bindTarget);
            SSLSocketFactory sf = getSSLSocketFactory(pap);
            if (sf != null) {
                final String host = _bid.host();
                final int port = _bid.port();
                doSocketConnect(tcpTimeout, host, port, null, 0);
                // A linger time of zero makes close drop unsent data and reset the connection
                // instead of waiting.
                _socket.setSoLinger(true,0);
                // With autoClose true, closing the SSL socket also closes _socket, which is why
                // close only needs to close one of them.
                _sslSocket = (SSLSocket) sf.createSocket(_socket,host,port, true);
                // The listener is registered before any data moves, so the handshake that the
                // first I/O triggers reports to handshakeCompleted.
                _sslSocket.addHandshakeCompletedListener(this);
                _sslSocket.setUseClientMode(true);
                updateClientCipherParams(_sslSocket,pap);
                // The streams cached here are the ones read and write use; the handshake itself
                // begins on the first data transfer, not here.
                initSSLSocket();
            }
            else {
                throw new COMM_FAILURE("No Default SSL Socket Factory found");
            }
        }
        catch (SSLException se) {
            // interpretSSLException always throws NO_PERMISSION, a runtime exception, so the catch
            // below turns it into a COMM_FAILURE carrying its text.
            close();
            try {
                interpretSSLException(se);
            }
            catch (Exception e) {
                throw new COMM_FAILURE(e.toString());
            }
        }
        catch (IOException e) {
            close();
            throw new COMM_FAILURE(e.toString());
        }
        catch (TIMEOUT t) {
            // TIMEOUT is rethrown before the generic catch can wrap it; no socket exists yet on
            // that path, so there is nothing to close.
            throw t;
        }
        catch (Exception e) {
            close();
            throw new COMM_FAILURE(e.toString());
        }
    }

    /**
     * With a positive tcpTimeout, connects on a daemon thread and waits tcpTimeout/10000
     * milliseconds, for example 30000000 gives 3000 ms. Values from 1 to 9999 divide to 0, and
     * wait(0) waits with no limit until the thread notifies.
     */
    private void doSocketConnect(long tcpTimeout, final String host, final int port, final InetAddress localhost, final int localport) throws Exception
    {
        if (tcpTimeout > 0){
            final SSLConnection self = this;
            Thread th = new Thread(new Runnable(){
                public void run()
                {
                    try {
                          try {
                                if (localhost != null) {
                                      _socket = new Socket(host,port,localhost,localport);
                                }
                                else {
                                      _socket = new Socket(host,port);
                                }
                          }
                          catch (Exception ex) {
                                // Stored for the waiting caller, which rethrows it after wait
                                // returns, because the thread itself cannot throw into the caller.
                                SSLConnection.this._connectException = ex;
                          }
                    }
                    catch (Throwable th){
                          synchronized (self) {
                                self.notify();
                          }
                          throw th;
                    } //this is just to ensure thread certainly completes
                    finally {
                          synchronized (self) {
                                // Notifying in finally wakes the caller as soon as the connect
                                // ends, successful or not, so a refused connection does not sit
                                // out the whole timeout.
                                self.notify();
                          }
                    }
                }
            },"SSLConnect Thread");
            // A daemon thread keeps a connect that is still pending from holding the JVM open.
            th.setDaemon(true);
            try {
                synchronized (self) {
                    // Starting the thread while holding the monitor means its notify cannot run
                    // before wait has released the monitor, so the wake-up is never lost.
                    th.start();
                    self.wait(tcpTimeout/10000);
                }
            }
            catch (InterruptedException ie)	{
            }
            // A null socket here means the wait ended without a connection: either the thread
            // recorded its failure in _connectException, or the time ran out.
            if (_socket == null){
                if (_connectException != null){ //the connect thread failed
                    throw _connectException;
                }
                // On timeout the thread is interrupted and TIMEOUT is raised; the constructors
                // pass TIMEOUT on unchanged.
                th.interrupt();
                throw new TIMEOUT();
            }
        }
        else {
            // With no timeout the connect blocks on the calling thread for as long as the socket
            // layer allows.
            if (localhost != null) {
                _socket = new Socket(host,port,localhost,localport);
            }
            else {
                _socket = new Socket(host,port);
            }
        }
    }

    /**
     * Client constructor for a CSIv2 transport address; it leaves _bid null, so
     * updateClientCipherParams skips every QoP check, and _logLevel keeps its default of 1.
     */
    protected SSLConnection(ORB orb, TransportAddress addr, boolean tcpNoDelay,
                            long tcpTimeout, short profileVersion, org.omg.CORBA.Object bindTarget)
    {
        _protocolSide = CLIENT_ROLE;
        _bindTarget = bindTarget;
        initOptions(orb,tcpNoDelay,tcpTimeout);

        initBootstrapInfo();
        try {
            PeerAuthenticationPolicy pap = checkPolicyOverrides(bindTarget);
            SSLSocketFactory sf = getSSLSocketFactory(pap);
            if (sf != null) {
                final String host = addr.host_name;
                // The IDL unsigned short port arrives as a signed Java short, so negative values
                // are shifted up, for example -1 becomes 65535 while 443 stays 443.
                final int port = addr.port >= 0 ? addr.port : addr.port + 65536;
                doSocketConnect(tcpTimeout, host, port, null, 0);
                _socket.setSoLinger(true,0);
                _sslSocket = (SSLSocket) sf.createSocket(_socket,host,port, true);
                _sslSocket.addHandshakeCompletedListener(this);
                _sslSocket.setUseClientMode(true);
                updateClientCipherParams(_sslSocket,pap);
                initSSLSocket();
            }
            else {
                throw new COMM_FAILURE("No Default SSL Socket Factory found");
            }
        }
        catch (SSLException se) {
            close();
            try {
                interpretSSLException(se);
            }
            catch (Exception e) {
                throw new COMM_FAILURE(e.toString());
            }

        }
        catch (TIMEOUT t) {
            throw t;
        }
        catch (IOException e) {
            close();
            throw new COMM_FAILURE(e.toString());
        }
        catch (Exception e) {
            close();
            throw new COMM_FAILURE(e.toString());
        }
    }

    /**
     * Client constructor that binds the local end to the given host and port, while the remote
     * host and port still come from the bid.
     */
    protected SSLConnection(ORB orb,String host,int port,boolean tcpNoDelay,
                            long tcpTimeout,org.omg.CORBA.Object bindTarget,Bid bid, int logLevel)
    {

        _protocolSide = CLIENT_ROLE;
        _bindTarget = bindTarget;
        _bid = bid;
        _logLevel = logLevel;

        initOptions(orb,tcpNoDelay,tcpTimeout);

        initBootstrapInfo();

        try {
            PeerAuthenticationPolicy pap = checkPolicyOverrides(bindTarget);
            SSLSocketFactory sf = getSSLSocketFactory(pap);
            if (sf != null) {
                String peerHost = _bid.host();
                int peerPort = _bid.port();
                // The local host name is resolved here, so an unknown name fails inside the try
                // and surfaces as COMM_FAILURE.
                doSocketConnect(tcpTimeout, peerHost, peerPort,
                      InetAddress.getByName(host) ,port);
                _socket.setSoLinger(true,0);
                _sslSocket = (SSLSocket) sf.createSocket(_socket,peerHost,peerPort, true);
                _sslSocket.setUseClientMode(true);
                updateClientCipherParams(_sslSocket,pap);
                _sslSocket.addHandshakeCompletedListener(this);
                initSSLSocket();
            }
            else {
                throw new COMM_FAILURE("No Default SSL Socket Factory found");
            }
        }
        catch (SSLException se) {
            close();
            try {
                interpretSSLException(se);
            }
            catch (Exception e) {
                throw new COMM_FAILURE(e.toString());
            }
        }
        catch (TIMEOUT t) {
            throw t;
        }
        catch (IOException e) {
            close();
            throw new COMM_FAILURE(e.toString());
        }
        catch (Exception e) {
            close();
            throw new COMM_FAILURE(e.toString());
        }
    }

    /**
     * Server constructor for an already-accepted socket, which must be an SSLSocket; a different
     * type fails the cast with ClassCastException, which is not caught here. initOptions is not
     * called, so no-delay stays false until setTcpNoDelay is used.
     */
    public SSLConnection(ORB orb, Socket socket, short supportsOpts, short requiresOpts, int logLevel)
    {
        _protocolSide = SERVER_ROLE;
        _orb = orb;
        _socket = socket;
        _logLevel = logLevel;
        initBootstrapInfo();
        try {
            _sslSocket = (SSLSocket) socket;
            _sslSocket.setUseClientMode(false);
            _sslSocket.addHandshakeCompletedListener(this);
            initSSLSocket();
        }
        catch (IOException e) {
            throw new COMM_FAILURE(e.toString());
        }
    }

    /**
     * Any missing or wrongly typed initial reference becomes INITIALIZE, so a connection is never
     * built without its context, logger and policy managers.
     */
    private void initBootstrapInfo()
    {
        try {
            _context = (Context) _orb.resolve_initial_references("VBSharedSecurityContext");
            _current = (Current) _orb.resolve_initial_references("VBSharedSecurityCurrent");
            _logger = (SimpleLogger) _orb.resolve_initial_references("VBLogger");
            _policyManager = PolicyManagerHelper.narrow(_orb.resolve_initial_references("ORBPolicyManager"));
            _policyCurrent = PolicyManagerHelper.narrow(_orb.resolve_initial_references("PolicyCurrent"));
        }
        catch (Exception e) {
            throw new INITIALIZE(e.toString());
        }
    }

    /**
     * The flag is kept for initSSLSocket and is applied at once when the SSL socket already
     * exists.
     */
    public void setTcpNoDelay(boolean noDelay)
    {
        _noDelay = noDelay;
        if (_sslSocket != null) {
            try {
                _sslSocket.setTcpNoDelay(_noDelay);
            }
            catch (SocketException se) {
                throw new COMM_FAILURE(se.toString());
            }
        }
    }

    /**
     * Holds the duration of the last write that had a positive timeout, and 0 otherwise.
     */
    public long getActualSendTime() {
        return _actualSendTime;
    }

    public void setActualSendTime(long actualSendTime) {
        _actualSendTime = actualSendTime;
    }

    /**
     * read resets the socket timeout on every call, and write does so when given a positive
     * timeout, so this value holds only until the next such call.
     */
    public void setTcpTimeout(int tcpTimeout)
    {
        _timeout = tcpTimeout;
        if (_sslSocket != null) {
            try {
                _sslSocket.setSoTimeout((int) _timeout);
            }
            catch (SocketException e) {
                throw new COMM_FAILURE(e.toString());
            }
        }
    }

    private void initOptions(ORB orb, boolean tcpNoDelay, long tcpTimeout) {
        _orb = orb;
        _noDelay = tcpNoDelay;
        _timeout = tcpTimeout;
    }

    /**
     * Caches the SSL streams that read, write, flush and isPeerAlive use, after applying the
     * stored no-delay flag.
     */
    private void initSSLSocket() throws SocketException, IOException
    {
        _sslSocket.setTcpNoDelay(_noDelay);
        _input = _sslSocket.getInputStream();
        _output = _sslSocket.getOutputStream();
    }

    /**
     * Starts from the context's enabled suites, or all available ones when none are enabled. It
     * rejects the connection when the target's required QoP cannot be met, and may narrow the list
     * to non-anonymous suites before applying it to the socket. For example, a target that
     * requires integrity while no enabled suite has a MAC fails with COMM_FAILURE.
     */
    public void updateClientCipherParams(SSLSocket sslSock, PeerAuthenticationPolicy pap)
    {
        IdentityServicesProvider isp = _current.getProvider().getIdentityServicesProvider();
        boolean haveClientCert = false;
        try {
            // A client certificate counts as present only when the provider returns a subject for
            // that name; NoCredentialsException leaves the flag false.
            haveClientCert = (isp.getSubject("Certificate#CLIENT") != null);
        }
        catch (NoCredentialsException nce) {
            //haveClientCert false
        }

        // if we are using certs then we should check that there is at least
        // one non-anon cipher suite allowed.
        com.borland.security.Context scntx = (com.borland.security.Context)_context;
        String[] certSpecific = scntx.getEnabledCipherSuites();
        if (certSpecific == null) {
            certSpecific = scntx.listAvailableCipherSuites();
        }
        CipherUtil cph = new CipherUtil(certSpecific);

        // -1 means the target gave no transport information
        short targetSupportsQop = -1;
        short targetRequiresQop = -1;
        // Without a bid, both values stay -1 and the transport checks below are skipped.
        if (_bid != null) {
            targetRequiresQop = _bid.targetTransportRequiresQop();
            targetSupportsQop = _bid.targetTransportSupportsQop();
        }

        //TRANSPORT INTERACTION
        if (targetRequiresQop != -1) {
            // 2 = integrity
            if ((targetRequiresQop & Integrity.value) == Integrity.value &&
                !cph.hasMAC()) {
                // Required bits are tested one at a time, so a target that requires several
                // features fails on the first one the enabled suites cannot provide.
                throw new COMM_FAILURE("Target requires Data Integrity" +
                                       "MAC ciphers must be enabled");
            }

            // 4 = confidentiality
            if ((targetRequiresQop & Confidentiality.value) ==  Confidentiality.value
                && !cph.hasEncryption()) {
                throw new COMM_FAILURE("Target requires Data Confidentiality" +
                                       "Bulk Encryption based ciphers must be enabled");
            }

            // 64 = establish trust in client
            if ((targetRequiresQop & EstablishTrustInClient.value) ==  EstablishTrustInClient.value) {
                if (!haveClientCert) {
                    throw new COMM_FAILURE("Target requires Trust in Client" +
                                            "Certificates are required");
                }
                if (!cph.hasNonAnonCipher()) {
                    throw new COMM_FAILURE("Target requires Trust in Client" +
                                           "Non-anonymous ciphers must be enabled");
                }
            }
        }

        // These checks use what the target supports, as opposed to what it requires.
        if (targetSupportsQop != -1) {

            // 32 = establish trust in target
            boolean targetHasCert = (targetSupportsQop & EstablishTrustInTarget.value)
                == EstablishTrustInTarget.value;

            // With no anonymous suite enabled and no target certificate, no handshake could
            // succeed, so the connection is rejected before it starts.
            if (!cph.hasAnonCipher() && !targetHasCert) {
                throw new COMM_FAILURE("Anonymous Ciphers must be enabled" +
                                       "Target does not support certificates");
            }

            if (pap != null) {
                short papv = pap.value();
                // When the target advertises no certificate, policy values 3 and 4 are rejected
                // here, before any data is sent.
                if (!targetHasCert && (papv == 3 ||
                                        papv == 4)) {
                    throw new COMM_FAILURE("PeerAuthenticationPolicy " +
                          pap.toString() +
                          " requires target to support certificates");
                }
            }

            // The list is narrowed only when both sides have certificates; when no non-anonymous
            // suite exists the full list is kept and, at log level 4 or higher, a notice is
            // logged.
            if (targetHasCert && haveClientCert) {
                //only care about non-anon
                String[] onlyNoAnon = cph.getNonAnonCiphers();
                if (onlyNoAnon != null) {
                    certSpecific = onlyNoAnon;
                }
                else {
                    if (_logLevel >= 4) {
                        _logger.log(1, null,
                                    "Only anonymous ciphers found. Certificates will not get sent",
                                    null, null);
                    }
                }
            }
        }

        //for invocation on this transport
        short qop = -1;
        if (_bid != null) {
            qop = _bid.qop();
        }
        // The invocation's own QoP overrides any earlier narrowing: if it demands trust in the
        // target, only non-anonymous suites are allowed, and having none is fatal.
        if (_bid != null && ((qop & EstablishTrustInTarget.value)
             ==  EstablishTrustInTarget.value)) {
            String[] onlyNoAnon = cph.getNonAnonCiphers();
            if (onlyNoAnon == null) {
                throw new COMM_FAILURE("Non-Anonymous Ciphers must be enabled" +
                                       "Client requires trust in Target");
            }
            certSpecific = onlyNoAnon;
        }

        // A null list leaves the socket's default suites in place.
        if (certSpecific != null) {
            sslSock.setEnabledCipherSuites(certSpecific);
        }
    }



    /**
     * The policy, which may be null, is set on the context before the factory is taken from its
     * SSL context, so sockets from that factory see it.
     */
    public SSLSocketFactory getSSLSocketFactory(PeerAuthenticationPolicy pap)
    {
        _context.setPeerAuthPolicy(pap);
        return _context.getSSLContext().getSocketFactory();
    }

    /**
     * With a target, returns that object's policy of this type and treats any failure as no
     * policy; it does not then fall back to overrides. Without a target, thread-level overrides
     * from PolicyCurrent come first, then ORB-level overrides, and the first element wins. null
     * means no policy applies.
     */
    private PeerAuthenticationPolicy checkPolicyOverrides(org.omg.CORBA.Object target)
    {

        Policy policy = null;

        if (target != null) {
            try {
                policy =  target._get_policy(1447646096);
                if (policy != null) {
                    return (PeerAuthenticationPolicy) policy;
                }
            }
            catch (Exception e) {}
        }
        else {
            Policy[] overrides =
                  _policyCurrent.get_policy_overrides(
                        new int[] {1447646096 });
            if (overrides != null && overrides.length > 0) {
                return (PeerAuthenticationPolicy) overrides[0];
            }

            // There were no thread overrides so look for implicit overrides
            overrides =
                  _policyManager.get_policy_overrides(
                        new int[] {1447646096 });
            if (overrides != null && overrides.length > 0) {
                return (PeerAuthenticationPolicy) overrides[0];
            }
        }
        return null;
    }

    /**
     * Fills dest from destOffset with exactly amountToRead bytes, looping over partial reads. A
     * client waits first for its handshake to finish.
     */
    public void read(boolean messageProcessingStarted,
                           boolean readingHeader,
                           byte[] dest,
                           int destOffset,
                           int amountToRead,
                           long timeout)
    {
        _connectionState = CONNECTION_STARTED;

        //if we are a server then we see if the trust policy has changed
        if (_protocolSide == SERVER_ROLE && !_handshakeCompleted) {
            // On the server, the peer authentication policy is refreshed from the current
            // overrides on every read until the handshake completes.
            PeerAuthenticationPolicy pap = checkPolicyOverrides(null);
            _context.setPeerAuthPolicy(pap);
        }
        //if we are a client session then see if the handshake completed
        //otherwise we could read the next session's data

        if (_protocolSide == CLIENT_ROLE && !_handshakeCompleted) {
            if (_logLevel >= 7) {
                _logger.debug("Client read: Waiting for handshake");
            }
            if (!_handshakeCompleted) {
                synchronized (this) {
                    // Nothing in this wait drives the handshake; it ends only when I/O done by
                    // another call, such as write, completes the handshake and handshakeCompleted
                    // notifies.
                    while (!_handshakeCompleted) {
                        try {
                            wait();
                        }
                        catch (InterruptedException ie)	{}
                    }
                }
            }
            if (_logLevel >= 7) {
                _logger.debug("Client read: handshake complete");
            }
        }

        try {
            if (timeout > 0) {
                // The timeout is divided by 10000 to get milliseconds, for example 20000000
                // becomes 2000 ms.
                timeout /= 10000;
            }
            if (!messageProcessingStarted) {
                // Before a message has started, the timeout is forced to 0, so waiting for a new
                // message never times out.
                timeout = 0;
            }
            int numRead = amountToRead;
            while (amountToRead > 0) {
                long startTimeOut = 0;
                if (timeout > 0) {
                    startTimeOut = System.currentTimeMillis() + timeout;
                }
                // A socket timeout of 0 means block without limit, which is what every read after
                // the first gets.
                _socket.setSoTimeout((int) timeout);
                int  c = _input.read(dest,destOffset,amountToRead);
                // End of stream closes and clears both sockets so isConnected turns false. If the
                // deadline has passed, the failure is reported as a timeout instead of a
                // disconnect.
                if (c == -1) {
                    _sslSocket.close();
                    _sslSocket = null;
                    _socket = null;
                    if (timeout > 0 && System.currentTimeMillis() >= startTimeOut) {
                        throw new InterruptedIOException("timed out");
                    }
                    throw new IOException("Peer disconnected socket");
                }
                destOffset += c;
                amountToRead -= c;
                timeout = 0; //timeout only applies to the first read
            }
            // Bytes are counted only once the whole request has been read.
            _readBytes += numRead;
        }
        catch (SSLException se) {
            _connectionState = CONNECTION_FAILED;
            close();
            interpretSSLException(se);
        }
        catch (IOException e) {
            // A socket timeout is an InterruptedIOException, so it becomes TIMEOUT with
            // COMPLETED_MAYBE and the connection stays open; other I/O errors close it.
            if (timeout > 0 && e instanceof InterruptedIOException) {
                throw new TIMEOUT(1330446336, CompletionStatus.COMPLETED_MAYBE);
            }
            close();
            throw new COMM_FAILURE(e.toString());
        }
    }

    public void write(boolean setReply,
                            boolean sendingHeader,
                            byte[] buffer,
                            int offset,
                            int length,
                            long timeout)
    {
        // A connection already closed by close or by end of stream fails at once.
        if (_sslSocket == null) {
            throw new COMM_FAILURE();
        }
        this._connectionState = CONNECTION_STARTED;
        try {
            long startTime = 0;
            long startTimeOut = 0;
            if (timeout > 0) {
                timeout /= 10000;
            }
            _actualSendTime = 0;
            if (timeout > 0) {
                // The socket timeout is changed only for a positive timeout, so otherwise any
                // value left by an earlier read or setTcpTimeout still applies.
                _socket.setSoTimeout((int) timeout);
                startTime = System.currentTimeMillis();
            }
            _output.write(buffer,offset,length);
            _output.flush();
            if (timeout > 0) {
                _actualSendTime = System.currentTimeMillis() - startTime;
            }
            _writeBytes += length;
        }
        catch (SSLException se) {
            _connectionState = CONNECTION_FAILED;
            close();
            interpretSSLException(se);
        }
        catch (IOException e) {       
            // A client whose write fails before any handshake has completed gets NO_PERMISSION,
            // and the socket is left open.
            if (!_handshakeCompleted &&
                _protocolSide == CLIENT_ROLE) {
                throw new NO_PERMISSION("Possible Handshake failure",
                                        1447174695,CompletionStatus.COMPLETED_NO );
            }
            _actualSendTime = 0;
            // A timed-out write raises TIMEOUT with COMPLETED_NO and does not close the
            // connection.
            if (timeout > 0 && e instanceof InterruptedIOException) {
                throw new TIMEOUT(1330446336, CompletionStatus.COMPLETED_NO);
            }
            close();   
            throw new COMM_FAILURE(e.toString());
        }
    }  
    
    /**
     * Always throws. Known SSLException subtypes are mapped first; otherwise the message text is
     * searched for fixed phrases in order, and the first match picks the minor code. Text matching
     * depends on the provider's wording, and an unmatched message gives a bare NO_PERMISSION. The
     * log calls here run whatever _logLevel is.
     */
    private void interpretSSLException(SSLException se)
    {
        // Check type first
        if (se instanceof SSLHandshakeException) {
            throw new NO_PERMISSION(1447174695,
                                    CompletionStatus.COMPLETED_NO);
        }
        else if (se instanceof  SSLProtocolException) {
            throw new NO_PERMISSION(1447174694,
                                    CompletionStatus.COMPLETED_NO);
        }
        else if (se instanceof  SSLPeerUnverifiedException) {
            throw new NO_PERMISSION(1447174690,
                                    CompletionStatus.COMPLETED_NO);
        }
        else {
            // Last resort: look at the exception's text to try to interpret
            String errmsg = se.toString();
            if (errmsg.indexOf("untrusted") != -1) {
                //trust error
                _logger.log(5, null,
                            "Peer " + _socket + " untrusted", null, null);
                _logger.log(5, null,
                            "Closing connection", null, null);

                throw new NO_PERMISSION(errmsg,
                                        1447174690,
                                        CompletionStatus.COMPLETED_NO);
            }
            else if (errmsg.indexOf("null cert chain") != -1) {
                _logger.log(5, null,
                            "No peer certificate received when trust policy is " +
                            "set to require peer Certificates", null, null);
                _logger.log(5, null,
                            "Closing connection", null, null);
                throw new NO_PERMISSION(errmsg,
                                        1447174695,
                                        CompletionStatus.COMPLETED_NO);
            }
            else if (errmsg.indexOf("handshake_failure") != -1) {
                _logger.log(5, null, errmsg, null, null);
                throw new NO_PERMISSION(errmsg,
                                        1447174695,
                                        CompletionStatus.COMPLETED_NO);
            }
            else if (errmsg.indexOf("no cipher suites in common") != -1) {
                _logger.log(5, null, errmsg, null, null);
                throw new NO_PERMISSION(errmsg,
                                        1447174695,
                                        CompletionStatus.COMPLETED_NO);
            }
            else if (errmsg.indexOf("certificate_unknown") != -1) {
                _logger.log(5, null,
                            "Peer " + _socket +
                            "did not trust local Certificate", null, null);
                _logger.log(5, null,
                            "Closing connection", null, null);

                throw new NO_PERMISSION(errmsg,
                                        1447174690,
                                        CompletionStatus.COMPLETED_NO);
            }
            else if (errmsg.indexOf("bad_certificate") != -1) {
                _logger.log(5, null, errmsg, null, null);
                throw new NO_PERMISSION(errmsg,
                                        1447174691,
                                        CompletionStatus.COMPLETED_NO);
            }
            else {
                throw new NO_PERMISSION();
            }
        }
    }

    // connection interface
    
    
    public void flush() {
      // Any IOException from flushing is ignored, so a broken stream goes unnoticed until the next
      // write.
      try {
        this._output.flush();
      }
      catch (IOException ex) {
      }
    }


    /**
     * Stays true until close succeeds or read meets end of stream.
     */
    public boolean isConnected() {
        return _sslSocket != null;
    }

    public void close()
    {
        // Both references are cleared only when close succeeds; on failure they stay set and
        // COMM_FAILURE is thrown. Before the SSL socket exists, the plain socket is closed.
        if (_sslSocket != null || _socket != null) {
            try {
                (_sslSocket != null ? _sslSocket : _socket).close();
                _sslSocket = null;
                _socket = null;
            }
            catch (IOException e) {
                throw new COMM_FAILURE(e.toString());
            }
        }
    }

    /**
     * Only an available call that throws counts as a dead peer; a quiet open connection reports
     * alive.
     */
    public boolean isPeerAlive()
    {
        try {
            _input.available();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Built once from the SSL socket's remote address and port, and then returned from the cache
     * on later calls.
     */
    public ProfileValue getPeerProfile()
    {
        if (_endpoint == null) {
            _endpoint = new ProfileImpl(_orb);
            _endpoint.host = getHostName();
            _endpoint.port = getPortNumber();
        }
        return _endpoint;
    }


    public OutputStream getOutputStream()
    {
        return _output;
    }

    public InputStream getInputStream()
    {
        return _input;
    }

    public Socket getSocket()
    {
        return _sslSocket;
    }

    /**
     * Before handshakeCompleted has run, this either blocks until it does or throws INITIALIZE, as
     * checkConnectionState decides.
     */
    public String getNegotiatedCipher() {
        if (_connectionState != CONNECTION_FINISHED) {
            this.checkConnectionState();
        }
        return _session.getCipherSuite();
    }

    public SSLSession getPeerSession()	{
        if (_connectionState != CONNECTION_FINISHED) {
            this.checkConnectionState();
        }
        return _session;
    }

    public X509Certificate[] getPeerCertificateChain() {
        if (_connectionState != CONNECTION_FINISHED) {
            this.checkConnectionState();
        }
        // May be null when the negotiated suite gives no peer certificates.
        return _peerCertChain;
    }

    /**
     * Waits for the handshake if the connection has started; fails if it has not.
     */
    public void checkConnectionState() {
        // CONNECTION_STARTED is set only by read and write, so a connection with no I/O yet, or
        // one marked failed by an SSL error, throws.
        if (_connectionState == CONNECTION_STARTED) {
            if (!_handshakeCompleted) {
                synchronized (this) {
                    while (!_handshakeCompleted) {
                        try	{
                            wait();
                        }
                        catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                }
            }
        }
        else {
            throw new INITIALIZE("An SSL connection has not been established yet");
        }
    }

    /**
     * Called by the SSL layer after each handshake. _peer is cleared every time, so a subject
     * stored through setPeerSubject is dropped when a new session is negotiated.
     */
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        try	{
            synchronized (this)	{
                _peer = null;
                _session = event.getSession();
                try {
                    _peerCertChain = CertUtil.convert(_session.getPeerCertificates());
                }
                catch (SSLPeerUnverifiedException spe) {}	// anonymous cipher suites give no peer certificates
                // Only the client constructors set _bindTarget, so the session is linked to the
                // target in the context only for outbound connections that have one.
                if (_bindTarget != null)
                    ((com.borland.security.Context) _context).setPeerSession(_bindTarget, _session);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            // Set even when the above fails, so waiting reads and state checks wake.
            synchronized (this)	{
                _handshakeCompleted = true;
                _connectionState = CONNECTION_FINISHED;
                this.notifyAll();
            }
        }
    }

    public String toString()
    {
        // The cipher suite appears only once a handshake has recorded a session.
        if (_session != null)
            return "SSLConnection (" + _session.getCipherSuite() + ")[" + _socket + "]";
        return "SSLConnection (null)[" + _socket + "]";
    }

    /**
     * These socket queries dereference _sslSocket, so after close they throw NullPointerException.
     */
    public String getLocalHostName()
    {
        return _sslSocket.getLocalAddress().getHostAddress();
    }

    public int getLocalPortNumber()
    {
        return _sslSocket.getLocalPort();
    }

    public String getHostName()
    {
        return _sslSocket.getInetAddress().getHostAddress();
    }

    public int getPortNumber()
    {
        return _sslSocket.getPort();
    }

    /**
     * Formats the endpoints as local address:port --> remote address:port.
     */
    public String name()
    {
        return getLocalHostName() + ":" + getLocalPortNumber() + " --> " +
            getHostName() + ":" + getPortNumber();
    }

    /**
     * Totals grow by the full requested length of each completed read, and by each buffer length
     * handed to the stream by write.
     */
    public long getTotalBytesRead()
    {
        return _readBytes;
    }

    public long getTotalBytesWrote()
    {
        return _writeBytes;
    }

    /**
     * Always answers false, whatever data is buffered.
     */
    public boolean isDataAvailable()
    {
        return false;
    }

    protected SimpleLogger _logger = null;
    private ProfileBodyValue _endpoint;
    private long _actualSendTime;
    private Object _handshakeLock = new Object();
    private Socket _socket;
    private SSLSocket _sslSocket;
    private Context _context;
    private Current _current;
    private InputStream _input;
    private OutputStream _output;
    private long _readBytes;
    private long _writeBytes;
    private boolean _noDelay;
    private long _timeout;
    /**
     * Written by the connect thread and read by the waiting caller after wait returns.
     */
    private Exception _connectException;

    /**
     * States move from NO_CONNECTION to STARTED on read or write, to FINISHED in
     * handshakeCompleted, and to FAILED on an SSLException in read or write.
     */
    public static int NO_CONNECTION = 0;
    public static int CONNECTION_STARTED = 1;
    public static int CONNECTION_FINISHED = 2;
    public static int CONNECTION_FAILED = 3;

    private int _connectionState = NO_CONNECTION;
    /**
     * Read and changed under this object's monitor by the waiters in read and checkConnectionState
     * and by handshakeCompleted.
     */
    private boolean _handshakeCompleted = false;
    private SSLSession _session;
    private X509Certificate[] _peerCertChain;
    private org.omg.CORBA.Object _bindTarget;
    private Bid _bid;
    private static int CLIENT_ROLE = 0;
    private static int SERVER_ROLE = 1;

    /**
     * Set by every constructor to CLIENT_ROLE or SERVER_ROLE; read and write branch on it.
     */
    private int _protocolSide = -1;

    /**
     * Compared with 4 for the cipher notice and with 7 for handshake debug messages.
     */
    private int _logLevel = 1;
    /**
     * Thread-level overrides; checkPolicyOverrides consults them before the ORB-level
     * _policyManager when no target is given.
     */
    private PolicyManager _policyCurrent;
    private PolicyManager _policyManager;

    //Peer info if there is any

    private javax.security.auth.Subject _peer = null;


    /**
     * Uses the same monitor as handshakeCompleted, so a reader never sees a subject in the middle
     * of its reset.
     */
    public javax.security.auth.Subject getPeerSubject() {
      synchronized (this) {
        return _peer;
      }
    }

    /**
     * The stored subject lasts only until the next handshake completes and clears it.
     */
    public void setPeerSubject(javax.security.auth.Subject peer) {
      synchronized (this) {
        _peer = peer;
      }
    }


}
