package com.borland.security.provider;

import com.borland.security.Wallet;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.Subject;

/**
 * An identity given by a certificate chain, either as such or as an alias of a keystore file.
 */
public class CertificateWallet implements Wallet {

    private X509Certificate[] _chain;
    private String _fileName;
    private char[] _filePassword;
    private String _alias;

    public CertificateWallet(X509Certificate[] chain) {
        _chain = chain;
    }

    /**
     * @param fileName the keystore file
     * @param filePassword the password of the keystore file
     * @param alias the alias of the key entry
     * @param password the password of the key entry (the chain needs none)
     */
    public CertificateWallet(String fileName, char[] filePassword, String alias, char[] password) {
        _fileName = fileName;
        _filePassword = filePassword;
        _alias = alias;
    }

    /**
     * The keystore read from the file, of the JDK's default type (PKCS12 and JKS are both read).
     */
    public KeyStore getKeyStore() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(_fileName);
        try {
            ks.load(in, _filePassword);
        } finally {
            in.close();
        }
        return ks;
    }

    /**
     * The chain, from the keystore entry for a keystore wallet; null if there is none.
     */
    public X509Certificate[] getCertificateChain() {
        if (_chain == null && _fileName != null) {
            try {
                Certificate[] c = getKeyStore().getCertificateChain(_alias);
                if (c != null) {
                    X509Certificate[] chain = new X509Certificate[c.length];
                    System.arraycopy(c, 0, chain, 0, c.length);
                    return chain;
                }
            } catch (GeneralSecurityException e) {
                // an unreadable keystore holds no chain
            } catch (IOException e) {
                // an unreadable keystore holds no chain
            } catch (ArrayStoreException e) {
                // a chain of other than X.509 certificates is none
            }
        }
        return _chain;
    }

    /**
     * Adds the X509Principal of the chain.
     */
    public void populateSubject(Subject s) {
        X509Certificate[] chain = getCertificateChain();
        if (chain != null)
            s.getPrincipals().add(new X509Principal(chain));
    }
}
