package com.borland.security;

import com.mivotro.security.CORBAsec.PeerAuthenticationPolicy;
import com.mivotro.security.trust.TrustRepository;
import com.mivotro.vbroker.properties.PropertyManager;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;

/**
 * The SSL material: one SSLContext from the settings javax.net.ssl.keyStore, keyStorePassword,
 * keyStoreType, trustStore, trustStorePassword and trustStoreType, read from the ORB properties
 * and else from the system properties. Without a trust store the JDK's default trust applies.
 * The trust manager is a TrustRepository of the certificates so trusted.
 */
public class Context extends LocalObject implements com.borland.security.shared.Context {

    private SSLContext _ssl;
    private TrustManager _trustManager;
    private PeerAuthenticationPolicy _peerAuthPolicy;
    private final Map _peerSessions = new WeakHashMap();

    public Context(PropertyManager props) {
        try {
            KeyManager[] kms = null;
            KeyStore ks = load(props, "javax.net.ssl.keyStore");
            if (ks != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, setting(props, "javax.net.ssl.keyStorePassword", "").toCharArray());
                kms = kmf.getKeyManagers();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(props, "javax.net.ssl.trustStore"));
            // what the trust store trusts, in a repository that takes trust points
            TrustRepository rep = new TrustRepository();
            TrustManager[] tms = tmf.getTrustManagers();
            for (int i = 0; i < tms.length; i++) {
                if (tms[i] instanceof X509TrustManager) {
                    X509Certificate[] issuers = ((X509TrustManager) tms[i]).getAcceptedIssuers();
                    for (int j = 0; j < issuers.length; j++)
                        rep.add(issuers[j]);
                }
            }
            rep.refresh();
            _trustManager = rep;
            _ssl = SSLContext.getInstance("TLS");
            _ssl.init(kms, new TrustManager[] {rep}, null);
        } catch (Exception e) {
            throw new INITIALIZE("SSL context: " + e);
        }
    }

    private static String setting(PropertyManager props, String key, String def) {
        return props.getString(key, System.getProperty(key, def));
    }

    /** The key store named by the setting, or null when it is not set. */
    private static KeyStore load(PropertyManager props, String key) throws Exception {
        String file = setting(props, key, null);
        if (file == null || file.equals(""))
            return null;
        KeyStore ks = KeyStore.getInstance(setting(props, key + "Type", KeyStore.getDefaultType()));
        String pass = setting(props, key + "Password", null);
        FileInputStream in = new FileInputStream(file);
        try {
            ks.load(in, pass == null ? null : pass.toCharArray());
        } finally {
            in.close();
        }
        return ks;
    }

    public SSLContext getSSLContext() {
        return _ssl;
    }

    public SSLContext getServerSSLContext() {
        return _ssl;
    }

    public void setPeerAuthPolicy(PeerAuthenticationPolicy policy) {
        _peerAuthPolicy = policy;
    }

    /** The suites enabled by default for the context's sockets. */
    public String[] getEnabledCipherSuites() {
        return _ssl.getDefaultSSLParameters().getCipherSuites();
    }

    /** The suites the context supports. */
    public String[] listAvailableCipherSuites() {
        return _ssl.getSupportedSSLParameters().getCipherSuites();
    }

    public TrustManager getTrustManager() {
        return _trustManager;
    }

    /** The session of the SSL connection to the object, or null. */
    public SSLSession getPeerSession(org.omg.CORBA.Object obj) {
        synchronized (_peerSessions) {
            return (SSLSession) _peerSessions.get(obj);
        }
    }

    /** Records the session of the SSL connection made to the object. */
    public void setPeerSession(org.omg.CORBA.Object obj, SSLSession session) {
        synchronized (_peerSessions) {
            _peerSessions.put(obj, session);
        }
    }
}
