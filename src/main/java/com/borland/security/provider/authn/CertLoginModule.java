/*
 * Authenticates a subject by proving it can recover a private key from a keystore, then records
 * that key's certificate identity on the subject. login first takes a CertificateWallet from the
 * subject's private credentials. If there is none, it accepts a Password credential for its realm
 * through getData. Otherwise it prompts through DataCollection for the keystore file, the file
 * password, an alias and, when needed, a separate alias password. verifyPassword does the key
 * check for the wallet and prompt paths. commit reads _ks, _alias, _fileName and _filePassword as
 * login left them, adds the credentials, and then resets the state through cleanup.
 */
package com.borland.security.provider.authn;

import com.borland.security.provider.CertificateWallet;
import com.borland.security.provider.IdentityWallet;
import com.borland.security.provider.Password;
import com.borland.security.provider.VisiPrincipal;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;

import javax.security.auth.login.LoginException;

public class CertLoginModule extends GeneralLogin
{
	//keep the data collected from the certificate wallet.
	private String _fileName				= null;
	/**
	 * This field hides GeneralLogin's _alias, so the methods of this class use this one while
	 * inherited methods such as clientCommit see the other.
	 */
	private String _alias  					= null;
	
	//certificate is authenticated using alias password.
	private char[] _aliasPassword 			= null;
	
	//keystore file password, from the wallet or the callback handler
	private char[] _filePassword  			= null;

	/**
	 * Comes either from the wallet or from the keystore loaded in login, and commit adds this same
	 * object to the subject's private credentials.
	 */
	private KeyStore _ks 					= null;
	
	
	public CertLoginModule()
	{
		super();
	}
	
	/**
	 * This method checks the subject's private credentials for a certificate 
	 * wallet. If found stores it's contents in the corresponding 
	 * variables.
	 * @throws LoginException
	 */

	protected void checkWallet() throws LoginException
	{
		try
		{
			CertificateWallet cw = null;
		
			// Every CertificateWallet met is removed and its fields copied, so if there are
			// several, the values of the last one win.
			Iterator iterator = _subject.getPrivateCredentials().iterator();
			Object object = null;
		
			while (iterator.hasNext())
			{
				object = iterator.next();
				if (object != null && object instanceof CertificateWallet)
				{
					iterator.remove();
					cw = (CertificateWallet)object;
					_ks = cw.getKeyStore();
					_password = cw.getPassword();
					_fileName = cw.getFileName();
					_filePassword = cw.getFilePassword();
					_alias = cw.alias();
					// The principal is only a marker with realm CERTIFICATE and empty maps; login
					// tests it for non-null to pick the wallet path.
					_userPrincipal = new VisiPrincipal( "CERTIFICATE", new HashMap(), new HashMap(), new HashMap()); 
				}
			}		
		}
		catch(Exception e)
		{

			e.printStackTrace();
			// Any failure during the scan ends up as this fixed message, and the underlying
			// exception is only printed.
			throw new LoginException(
				"No password stored in private credentials of the subject");
		}
	}

	public boolean login() throws LoginException
	{
		checkWallet();
		if ( _userPrincipal != null)
		{
			// On the wallet path, success depends only on whether the wallet password recovers the
			// key stored under the wallet's alias; _aliasPassword stays null.
			return verifyPassword(_password);
		}
		
		// The default realm lets getData match a Password credential whose principal realm is
		// CERTIFICATE, compared ignoring case.
		if (_realm == null)
                _realm = "CERTIFICATE";
		getData();

		// A Password credential for this realm ends login here with no keystore check, and commit
		// then also returns early.
		if ( _passwordCredsFound )
			return _passwordCredsFound ;

		try
		{
			if(_callbackHandler == null)
				throw
						new LoginException(
							"Callback handler is null, " +
							"Unable to collect the KeyStore Data");
			DataCollection dc = new DataCollection(_callbackHandler);
			_ks = KeyStore.getInstance(KeyStore.getDefaultType());
			IdentityWallet upw = dc.PKGetInfo();
			_fileName = upw.getUser();
			_filePassword = upw.getPassword();
            // An empty or null file name loads an empty in-memory keystore, so the alias choice is
            // offered no aliases.
            if (_fileName == null|| _fileName.equals("")) 
            {
			    _ks.load(null,null);
            } 
            else 
            {
                _ks.load(new FileInputStream(_fileName), _filePassword);
            }
			_alias = dc.getAliasChoice(_ks.aliases());
			boolean success=false;
			// The keystore password is tried first; a wrong one normally makes getKey throw, which
			// is caught here so that the user is asked for the alias password instead.
			try
			{
				// try using keystore password as the alias password
				success = verifyPassword(_filePassword);
				if(success)
					_aliasPassword = _filePassword;
			}
			catch(Exception e)
			{
				success = false;
			}
			if ( !success )
			{
				_aliasPassword = dc.getAPData(_alias);
				success = verifyPassword(_aliasPassword);
			}
			if ( success )
			{
				_userPrincipal = new VisiPrincipal( "CERTIFICATE", new HashMap(),
			                 new HashMap(), new HashMap());
								 // The password that recovered the key becomes _password, which
								 // commit stores as the Password credential.
								 _password = _aliasPassword;
			}
			return success;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new LoginException(e.getMessage());
		}

	}

	/**
	 * Returns true only when getKey yields a key. A null result, meaning the alias is missing or
	 * is not a key entry, gives false. Any exception, such as one for a wrong password, becomes a
	 * LoginException instead of false.
	 */
	private boolean verifyPassword(char[] keyPassword) throws LoginException
	{
        boolean success = false;
		try
		{
            if(null != _ks.getKey(_alias,keyPassword))
                success = true;	
		}
		catch(Exception e)
		{
			throw new LoginException(e.getMessage());
		}
		return success;
	}

	public boolean commit() throws LoginException
	{
		try
		{
			if ( _passwordCredsFound)
				return _passwordCredsFound;

  			// AuthMode 1 marks certificate login, where the user/password paths set 0.
  			_userPrincipal.setAttribute("AuthMode", "1",true);
			_userPrincipal.setAttribute("CN", _alias, true);
			_userPrincipal.setAttribute("KSFName", _fileName, true);

			// store a copy of the keystore file password
			char [] storepwd = new char[_filePassword.length];
			System.arraycopy(_filePassword,0,storepwd,0,_filePassword.length );
			_userPrincipal.setAttribute("KSFPwd", storepwd,true);
			Certificate peerCert =  _ks.getCertificate(_alias);
			// For an X.509 certificate, all DN attributes come from its subject DN; otherwise only
			// CN is set, to the alias.
			if ( peerCert instanceof X509Certificate )
			{
				Principal prin = ((X509Certificate)peerCert).getSubjectDN();
				_userPrincipal.setDNAttributes(prin.getName());
			}
			else
				_userPrincipal.setDNAttribute("CN", _alias);
			// The factory's authenticated principal replaces the working one, so the Password
			// credential and the subject's principals refer to it.
			_userPrincipal = _visiex.getAuthenticatedVisiPrincipal(_userPrincipal);
			// Store the password in private credentials
			Password _password_cred_ = new Password(
						new String(_password).getBytes("UTF-8"),_userPrincipal);

			_subject.getPrivateCredentials().add(_password_cred_);
			_subject.getPrivateCredentials().add(_ks);
			_subject.getPrincipals().add(_userPrincipal);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new LoginException(e.getMessage());
		}
		// This is saved before cleanup clears _userPrincipal, so that logout can still remove it.
		_committedPrincipal = _userPrincipal;
		cleanup();
		_succeeded = true;
		_commitSucceeded = true;
		return true;		
	}
}
