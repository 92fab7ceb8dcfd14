package com.mivotro.security.trust;

import com.mivotro.security.CORBAsec.X509Cert;
import com.mivotro.security.CORBAsec.X509CertWrapper;
import com.mivotro.vbroker.Logging.SimpleLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.TrustManager;

/**
 * Trust points come from two sources: local calls and files in _dir. The dir lists record what the
 * next refresh must remove. A locally added entry moves out of the dir lists and is never removed
 * by refresh.
 */
public class TrustpointsWrapper
    extends org.omg.CORBA.LocalObject
    implements Trustpoints
{
    private TrustRepository _rep;
    private ArrayList _dirCertList;
    private ArrayList _localCertList;
    private ArrayList _localCRLList;
    private ArrayList _dirCRLList;

    private SimpleLogger _logger;
    private CertificateFactory _cf;
    private int _logLevel;
    private String _dir;

    public TrustpointsWrapper(TrustManager mgr, String dir, SimpleLogger logger, int logLevel) {
	// Any other TrustManager leaves _rep unset.
	if (mgr instanceof TrustRepository)
	    _rep = (TrustRepository)mgr;
	_dir = dir;
	_logger = logger;
	_logLevel = logLevel;
	_dirCertList = new ArrayList();
	_dirCRLList = new ArrayList();
	_localCertList = new ArrayList();
	_localCRLList = new ArrayList();
	try {
	    // If no X.509 factory is available, _cf stays null and addTrustPoint accepts nothing.
	    _cf = CertificateFactory.getInstance("X.509");
	} catch (Exception e) { /* shouldn't happen */ }
    }

    public void addLocalTrustpoints(byte[][] certs) {
	addTrustPoints(certs);
    }

    public void addLocalCRL(byte[][] crls) {
	// addTrustPoint falls back to CRL parsing when certificate parsing fails, so CRL bytes take
	// the same path.
	addTrustPoints(crls); // it will handle the CRL type internally
    }

    public X509Cert[] list() {
	// Over another TrustManager there is nothing to list, as for an empty repository.
	if (_rep == null) {
	    return null;
	}

	X509CertWrapper[] ret = null;
	X509Certificate[] certs = _rep.listCertificates();
	if (certs.length > 0) {
	    ret = new X509CertWrapper[certs.length];
	    for (int i = 0; i<certs.length; i++)
		ret[i] = new X509CertWrapper(certs[i], true);
	    return ret;
	}
	else
	    return ret;
    }

    public X509Cert[] listRoots() {
	if (_rep == null) {
	    return null;
	}

	X509CertWrapper[] ret = null;
	X509Certificate[] certs = _rep.listRoots();
	if (certs.length > 0) {
	    ret = new X509CertWrapper[certs.length];
	    for (int i = 0; i<certs.length; i++)
		ret[i] = new X509CertWrapper(certs[i], true);
	    return ret;
	}
	else
	    return ret;
    }

    public void refresh() {
	// With no directory, nothing is reloaded and earlier directory entries stay in the repository.
	if (_dir == null)
	    return;

	// remove all the certs that were previously added from the file dir
	if (_dirCertList != null && _dirCertList.size() > 0) {
	    // Earlier directory entries are removed first, so files deleted since the last refresh
	    // stop counting as trusted.
	    for (int idx = 0; idx < _dirCertList.size(); idx++)
		_rep.remove((Certificate)_dirCertList.get(idx));
	    
	    _dirCertList.clear();
	}

	// remove all the CRLs that were previously added from the file dir
	if (_dirCRLList != null && _dirCRLList.size() > 0) {
	    for (int idx = 0; idx < _dirCRLList.size(); idx++)
		_rep.remove((CRL)_dirCRLList.get(idx));
	    
	    _dirCRLList.clear();
	}

	// The dir lists are filled only past this check, so without a repository the removals above
	// found nothing to remove.
	if (_rep == null) {
	    return;
	}

	File f = new File(_dir);

	// The removal has already happened, so a path that is no longer a directory leaves no
	// directory entries at all.
	if (!f.isDirectory()) {
	    if (_logLevel >= 5) {
		_logger.info(null, _dir + " is Not a Directory");
		_logger.info(null, "Unable to support " +
			     "vbroker.security.trustpointsRepository property");
	    }
	    return;
	}

	byte[] caCertContents = null;
	FileInputStream inputStream = null;

	// read from the directory
	String[] fileNames = f.list();
	if (fileNames == null) {
	    if (_logLevel >= 5)
		_logger.info(null, "No trusted files found in Trustpoints Directory " + f);
	    return;
	}

	// read all the certs/CRLs in the specified directory
	for (int i=0; i<fileNames.length ; i++) {		
	    try	{
		// Each file is handled inside its own try block, so one unreadable or unparsable file does
		// not stop the rest. Subdirectories fail the isFile test and are skipped.
		File file = new File(_dir + File.separatorChar + fileNames[i]);

		if (file.isFile()) {
		    inputStream = new FileInputStream(file);
		
                    caCertContents = new byte[inputStream.available()];
                        
		    inputStream.read(caCertContents);
		    inputStream.close();

		    if (!addTrustPoint(caCertContents, true)) {
			// TBD log
		    }
		}
	    }
	    catch (Exception e) { /* should not happen */}
	}
	// The repository is refreshed once, after all files have been added.
	_rep.refresh();
    }

    private void addTrustPoints(byte[][] certs) {
	if (_rep == null) {
	    // TBD - throw exception?
	    return;
	}

	for (int i=0; i<certs.length; i++) {
	    // TBD handle false return??
	    addTrustPoint(certs[i], false);
	}
	// One repository refresh covers the whole batch.
	_rep.refresh();
    }

    /**
     * Tries, in order, a single certificate, a certificate collection, a single CRL and a CRL
     * list. Returns false only when none of them parses or no factory exists.
     */
    private boolean addTrustPoint(byte[] certs, boolean fromFile) {
	if (_cf == null)
	    return false;
	
	ByteArrayInputStream bais = new ByteArrayInputStream(certs);

	try {
	    Certificate c = _cf.generateCertificate(bais);
	    // more after the first certificate: a bundle, which the collection parse takes whole
	    if (bais.available() > 0)
		throw new CertificateException("more than one certificate");
	    if (canAddCertToList(c, fromFile))
		_rep.add(c);
	}
	catch (CertificateException ce1) {
	    // maybe this is a chain
	    try {
		// A ByteArrayInputStream resets to its start, so each parse attempt reads from the first
		// byte.
		bais.reset();
		Iterator certIterator
		    = _cf.generateCertificates(bais).iterator();

		Certificate c = null;
		while (certIterator.hasNext()) {
		    c = (Certificate) certIterator.next();
		    if (canAddCertToList(c, fromFile))
			_rep.add(c);
		}
		return true;
	    } catch (CertificateException ce2) {
		//maybe it's a CRL
		try {
		    bais.reset();
		    CRL crl = _cf.generateCRL(bais);
		    // more after the first CRL: a list, which the list parse takes whole
		    if (bais.available() > 0)
			throw new CRLException("more than one CRL");
		    if (canAddCRLToList(crl, fromFile))
			_rep.add(crl);
		} catch (CRLException crle1) {
		    // maybe it's a list of CRLs
		    try {
			bais.reset();
			Iterator crlIterator = _cf.generateCRLs(bais)
			    .iterator();

			CRL crl = null;
			while (crlIterator.hasNext()) {
			    crl = (CRL) crlIterator.next();
			    if (canAddCRLToList(crl, fromFile))
				_rep.add(crl);
			}
			return true;
		    } catch (CRLException crle2) {
			// just go and forget it
			return false;
		    }
		}
	    }
	}
	return true;
    }
    /**
     * From a file, a cert already added locally returns false; otherwise it is tracked for removal
     * on the next refresh. From a local call, the cert leaves the dir list so refresh keeps it,
     * and false is returned because the repository already holds it.
     */
    public boolean canAddCertToList(Certificate cert, boolean fromFile) {
	int idx = -1;
	boolean ret = true;
	if (fromFile) {
	    // make sure it's not in the localList
	    if (_localCertList.contains(cert))
		ret = false;
	    else _dirCertList.add(cert);
	} else {
	    // make sure to take it out of the dirList
	    idx = _dirCertList.indexOf(cert);
	    if (idx >= 0) {
		_dirCertList.remove(idx);
		ret = false;
	    }
	    _localCertList.add(cert);
	}
	return ret;
    }

    /**
     * Applies the same source rules as canAddCertToList, but to CRLs.
     */
    public boolean canAddCRLToList(CRL crl, boolean fromFile) {
	int idx = -1;
	boolean ret = true;
	if (fromFile) {
	    // make sure it's not in the localList
	    if (_localCRLList.contains(crl))
		ret = false;
	    else _dirCRLList.add(crl);
	} else {
	    // make sure to take it out of the dirList
	    idx = _dirCRLList.indexOf(crl);
	    if (idx >= 0) {
		_dirCRLList.remove(idx);
		ret = false;
	    }
	    _localCRLList.add(crl);
	}
	return ret;
    }
}
