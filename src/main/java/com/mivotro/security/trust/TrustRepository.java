package com.mivotro.security.trust;

import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509TrustManager over a set of trusted certificates and CRLs. add and remove change the set;
 * refresh makes the trust manager check against the set as it then is. Every certificate held
 * is a trust anchor; a peer certificate listed in a CRL held is refused.
 */
public class TrustRepository implements X509TrustManager {

    private Set _certs = new LinkedHashSet();
    private Set _crls = new LinkedHashSet();
    private X509TrustManager _tm;

    public synchronized X509Certificate[] listCertificates() {
        return (X509Certificate[]) _certs.toArray(new X509Certificate[_certs.size()]);
    }

    /** The self-signed certificates held. */
    public synchronized X509Certificate[] listRoots() {
        ArrayList roots = new ArrayList();
        for (Iterator i = _certs.iterator(); i.hasNext(); ) {
            X509Certificate c = (X509Certificate) i.next();
            if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                try {
                    c.verify(c.getPublicKey());
                    roots.add(c);
                } catch (Exception e) {
                    // not signed by its own key: no root
                }
            }
        }
        return (X509Certificate[]) roots.toArray(new X509Certificate[roots.size()]);
    }

    public synchronized void add(Certificate cert) {
        _certs.add(cert);
    }

    public synchronized void add(CRL crl) {
        _crls.add(crl);
    }

    public synchronized void remove(Certificate cert) {
        _certs.remove(cert);
    }

    public synchronized void remove(CRL crl) {
        _crls.remove(crl);
    }

    /**
     * Rebuilds the trust manager from the certificates and CRLs now held. With no certificate,
     * nothing is trusted.
     */
    public synchronized void refresh() {
        if (_certs.isEmpty()) {
            _tm = null;
            return;
        }
        try {
            KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
            anchors.load(null, null);
            int n = 0;
            for (Iterator i = _certs.iterator(); i.hasNext(); )
                anchors.setCertificateEntry("trustpoint" + n++, (Certificate) i.next());
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, null);
            params.addCertStore(CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(new ArrayList(_crls))));
            // CRLs held are checked; a certificate no CRL held covers is not refused for that
            PKIXRevocationChecker rc =
                    (PKIXRevocationChecker) CertPathBuilder.getInstance("PKIX").getRevocationChecker();
            rc.setOptions(EnumSet.of(PKIXRevocationChecker.Option.PREFER_CRLS,
                    PKIXRevocationChecker.Option.NO_FALLBACK, PKIXRevocationChecker.Option.SOFT_FAIL));
            params.addCertPathChecker(rc);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(new CertPathTrustManagerParameters(params));
            TrustManager[] tms = tmf.getTrustManagers();
            for (int j = 0; j < tms.length; j++)
                if (tms[j] instanceof X509TrustManager)
                    _tm = (X509TrustManager) tms[j];
        } catch (Exception e) {
            throw new IllegalStateException("Cannot build the trust manager: " + e, e);
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        trustManager().checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        trustManager().checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return listCertificates();
    }

    private synchronized X509TrustManager trustManager() throws CertificateException {
        if (_tm == null)
            throw new CertificateException("No trust points");
        return _tm;
    }
}
