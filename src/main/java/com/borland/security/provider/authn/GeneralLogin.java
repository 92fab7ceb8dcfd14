/*
 * Shared base for the login modules in this package. It holds the subject, the callback handler,
 * the options and the state of each attempt, and it supplies steps that subclasses combine in
 * login and commit. Credentials come from an IdentityWallet for the realm (checkWallet), an
 * existing Password credential (getData) or a callback prompt (Login). serverCommit swaps in an
 * authenticated principal and drops its Password, while clientCommit attaches the principal and
 * stores a new Password. initialize must run first; cleanup blanks the password and resets flags
 * after each commit, abort or logout.
 */
package com.borland.security.provider.authn;

import com.borland.security.Wallet;
import com.borland.security.provider.IdentityWallet;
import com.borland.security.provider.Password;
import com.borland.security.provider.VisiPrincipal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public abstract class GeneralLogin implements LoginModule
{
	protected Subject 			_subject 			= null;
	protected CallbackHandler 	_callbackHandler 	= null;
	protected Map	 			_sharedState		= null;
	protected Map 				_options		 	= null;
	protected boolean 			_isWallet  			= false;
	protected boolean			_debug				= false;
	protected String 			_realm				= null;
	protected boolean			_succeeded			= false;
	protected boolean 			_commitSucceeded	= false;
	/**
	 * -1 means not set; 0 means user name and password; CertLoginModule writes 1 into the
	 * principal's attribute.
	 */
	protected int				_authMode			= -1;
	
	// UPW Data
	protected String 			_userName			= null;
	/**
	 * A char array, so that cleanup can overwrite the characters.
	 */
	protected char[] 			_password			;
	protected IdentityWallet 	_upw				= null;
	
	// PKCS Data
	protected String 			_alias				= null;
	protected IdentityWallet    _pkw				= null;

 	protected VisiPrincipal 	_userPrincipal		= null;
	// the principal that commit added to the subject, which logout removes
	protected VisiPrincipal 	_committedPrincipal	= null;
    /**
     * This stays null if construction fails in initialize, and later calls on it then fail.
     */
    protected VisiFactoryEx 	_visiex             = null;
	/**
	 * _passwordCredsFound means a Password credential matched this module's realm, and
	 * _passwordFound means one belonged to another realm.
	 */
	protected boolean 			_passwordCredsFound	= false;
	protected boolean			_passwordFound		= false;
	
	public void initialize(
		Subject user,
		CallbackHandler callbackHandler,
		Map sharedState,
		Map options)
	{
		// Resets any state left from an earlier use of this instance before the new values are
		// stored; the options map must be non-null.
		cleanup();
		_subject			= user;
		_callbackHandler	= callbackHandler;
		_sharedState		= sharedState;
		_options 			= options;		
		_realm 				= (String)_options.get("REALM");	
		String val			= (String)_options.get("DEBUG"); // for debug purposes only
		if ( val != null && !val.equals("") )
			_debug = new Boolean( val ).booleanValue();
		try
		{
            _visiex = new VisiFactoryEx();
		}
		catch(Exception e)
		{
			if ( _debug )
				e.printStackTrace();
		}
	}
	
	public abstract boolean login() throws LoginException;
	public abstract boolean commit() throws LoginException;
		
	/**
	 * This method checks the subject's private credentials for UPW data if found stores
	 * it's contents in the corresponding variables
	 * @throws LoginException
	 */
	protected void checkWallet() throws LoginException
	{
		try
		{
			int i =0;
			boolean found=false;
			IdentityWallet upw = null;
			_isWallet = false;
            Iterator iterator; 
			// A wallet of another type or realm sets found. With _realm null, nothing matches, so
			// any Wallet present makes the method fail.
			iterator = _subject.getPrivateCredentials().iterator();
			Object object = null;
			while (iterator.hasNext()) {
				object = iterator.next();	
				if (object != null && object instanceof Wallet) {
				    found=true;
				    if (object instanceof IdentityWallet) {
				        upw = (IdentityWallet) object;
				        if (_realm != null && upw != null)
				            if (_realm.equals(upw.getRealm())) {
				                _isWallet = true;
					            iterator.remove();
					                _authMode = 0;
	           		            _userName = upw.getUser();		
				                _password = upw.getPassword();
								_userPrincipal = new VisiPrincipal(_realm,new HashMap(),new HashMap(),new HashMap());
				                _userPrincipal.setAttribute("AuthMode", _authMode + "", true);
					            _userPrincipal.setDNAttribute("CN",_userName);
				                break;
				            }				
                    }
                }
            }
			if (found && !_isWallet) {
                // The catch below replaces this message with its own fixed one.
                throw new LoginException(
					" Wallet found but not for the current realm");
			}
		}
		catch(Exception e)
		{
			if ( _debug )
				e.printStackTrace();
			throw new LoginException(
				"No password stored in private credentials of the subject");
		}
	}
	
	protected void getData() throws LoginException
	{
		Password  _password_cred_ = null;
		try
		{
			if ( _userPrincipal == null)
			{
				Object val=null;				
                // Only the first Password credential is examined.
                Iterator ite = _subject.getPrivateCredentials(Password.class).iterator();
				if (ite.hasNext()) { 					
					val = ite.next();
				} else {
                    return;
                }
				
				_password_cred_ = (Password)val;
				_userPrincipal = _password_cred_.getPrincipal();
				if ( _userPrincipal == null )
				{
					throw new LoginException(
						"VisiPrincipal object was not stored in Password object");
				}
				_userName = _userPrincipal.getDNAttribute("CN");
				// The bytes are decoded as UTF-8, matching how the commit methods encode the
				// password.
				String un = new String(_password_cred_.toByteArray(), "UTF-8");
				_password = un.toCharArray();
				_userPrincipal = _password_cred_.getPrincipal();
				// A missing or empty AuthMode gives 0, and non-numeric text fails as a
				// LoginException.
				String val_mode = (String)_userPrincipal.getAttribute("AuthMode");
				if ( val_mode != null && !val_mode.equals(""))
					_authMode = (new Integer(val_mode)).intValue(); 
				else
					_authMode = 0;
				// For example, _realm CERTIFICATE and a principal realm of certificate set
				// _passwordCredsFound; a null _realm always sets _passwordFound.
				if ( _realm != null && _realm.equalsIgnoreCase( _userPrincipal.getRealm().getName()) )
					_passwordCredsFound = true;
				else
					_passwordFound = true;
			}
		}
		catch(Exception e)
		{
			if ( _debug )
				e.printStackTrace();
			throw new LoginException(e.getMessage());
		}
		
	}
	
	protected void Login() throws LoginException
	{
		try
		{

			// A null identity counts as failure, and every exception is rethrown keeping only its
			// message.
			_upw = new DataCollection(_callbackHandler).UPGetInfo(_realm);
			if ( _upw != null )
			{
				_authMode = 0;
                _userName = _upw.getUser();
                _password = _upw.getPassword();
                _userPrincipal = _visiex.getVisiPrincipal(_realm,
                        new HashMap(), new HashMap(), new HashMap());
			}
			else
				throw new LoginException(" Data collection object returned " +
					                     "null Identity");
		}			
		catch(IOException e)
		{
			throw new LoginException(e.getMessage());
		}
		catch(UnsupportedCallbackException e)
		{
			throw new LoginException(e.getMessage());
		}
		catch(Exception e)
		{
			throw new LoginException(e.getMessage());
		}
	}

	protected boolean serverCommit() throws LoginException
	{
		_userPrincipal = _visiex.getAuthenticatedVisiPrincipal(_userPrincipal);
		// The principal is added only once, even if commit runs again for the same principal.
		if ( !_subject.getPrincipals().contains(_userPrincipal)) {
			_subject.getPrincipals().add(_userPrincipal);
        }
		try
		{
			
			Iterator iterator = _subject.getPrivateCredentials().iterator();
			Object object = null;
			Password t = null;
			while(iterator.hasNext())
			{
				object = iterator.next();
				if(object instanceof Password)
				{
					t = (Password)object;
                    // Each Password whose principal equals the authenticated one is removed, not
                    // only the first.
                    if (t.getPrincipal().equals(_userPrincipal))
                        // Remove the credential from the private credential list since
                        // it has already been converted to an authenticated principal
						iterator.remove();
				}
            }
        }
		catch(Exception e)
		{
			if ( _debug )
				e.printStackTrace();
			throw new LoginException(e.getMessage());
		}
		_committedPrincipal = _userPrincipal;
		cleanup();
		_succeeded = true;
		_commitSucceeded = true;
		return true;		
	}	
	protected boolean clientCommit() throws LoginException
	{

		try
		{
			_userPrincipal.setAttribute("AuthMode", _authMode + "",true);
			// CN uses the user name in mode 0 and the inherited _alias in any other mode.
			if ( _authMode == 0 ) {
					_userPrincipal.setDNAttribute("CN",_userName);
            } else {
				_userPrincipal.setDNAttribute("CN",_alias);
            }
			// The principal is added only when it came from a wallet or from a Password credential
			// of another realm.
			if ((_passwordFound || _isWallet) && 
                !_subject.getPrincipals().contains(_userPrincipal)) {
				_subject.getPrincipals().add(_userPrincipal);
            }
		}
		catch(Exception e)
		{
			throw new LoginException(e.getMessage());
		}
		Password  _password_cred_ = null;
		try
		{
			// Store the password in private credentials
			_password_cred_ = new Password(
						new String(_password).getBytes("UTF-8"),_userPrincipal);
			_subject.getPrivateCredentials().add(_password_cred_);
		}
		catch(Exception e)
		{
			if ( _debug )
                e.printStackTrace();
            throw new LoginException(e.getMessage());
        }
		_committedPrincipal = _userPrincipal;
		cleanup();
		// These flags are set after cleanup has cleared them, so a later abort sees a successful
		// commit and logs out.
		_succeeded = true;		
		_commitSucceeded = true;
		return true;
	}
        	
        public boolean abort() throws LoginException
        {
            // Returns false when login did not succeed, and does no cleanup in that case.
            if (!_succeeded) {
                return false;
            } 

            if (_commitSucceeded) {

                // overall authentication succeeded and commit succeeded,
                // but someone else's commit failed
                logout();
            }
       
            cleanup();
            return true;
        }
	
	protected void cleanup()
	{
		_userName			= null;
		// This is done instead of setting it to null to minimize
		// the risk of leaving the data in memory
		if ( _password != null )
		{
			// Overwrites the array in place; any other holder of this same array also sees the
			// blanks.
			for(int i=0;i<_password.length;i++)
				_password[i] = ' ';
			_password		= null;

		}
		_userPrincipal		= null;
		// _debug and _realm are cleared as well, and only initialize reads them from the options
		// again; _isWallet, _passwordFound and _alias are left unchanged.
		_debug        		= false;
		_succeeded			= false;
		_commitSucceeded	= false;
		_authMode			= -1;
		_realm				= null;
		_passwordCredsFound	= false;
	}
        
	public boolean logout() throws LoginException
	{
		// Only the committed principal is removed; Password credentials and keystores added by
		// commit remain in the subject.
		if (_committedPrincipal != null)
			_subject.getPrincipals().remove(_committedPrincipal);
		_committedPrincipal = null;
		cleanup();
		return true; 
	}

    }
