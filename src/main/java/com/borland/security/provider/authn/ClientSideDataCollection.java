/*
 * Collects a user name and password on the client side without checking them; they are passed on
 * as a Password credential in commit. login takes the first source that applies: an IdentityWallet
 * for the configured realm through the inherited checkWallet; when no realm is configured, a
 * RealmChoice credential that lets the user pick a realm; otherwise the base Login prompt for the
 * configured realm. commit sets CN and AuthMode on the principal, stores the Password and reports
 * it to the RealmChoice if one was used.
 */
package com.borland.security.provider.authn;

import com.borland.security.provider.IdentityWallet;
import com.borland.security.provider.Password;
import com.borland.security.provider.RealmChoice;

import java.util.HashMap;
import java.util.Iterator;

import javax.security.auth.login.LoginException;

public class ClientSideDataCollection extends GeneralLogin
{
	/**
	 * Kept so that commit can report the resulting Password back to the RealmChoice.
	 */
	RealmChoice _realm_choice = null;
	public ClientSideDataCollection()
	{
		super();
	}

	public boolean login() throws LoginException
	{
		try
		{
		        super.checkWallet();
			if ( _userPrincipal != null)
			{
			        // _isWallet tells commit to add the principal to the subject; the prompt paths
			        // do not add it.
			        _isWallet = true;
			        _succeeded = true;
			        return true;
		        }
			if ( _callbackHandler == null)
				throw new LoginException("callback handler is null");

			if (_realm == null || _realm.equals("")) 
			{
				Object val=null;
				// Each RealmChoice met is removed, and the scan stops at the first one with
				// non-null choices; if none has choices, the last one seen is still used.
				Iterator ite = _subject.getPrivateCredentials().iterator();
				IdentityWallet upw = null;
				while(ite.hasNext())
				{
					val = ite.next();
					if ( val != null && val instanceof RealmChoice)
					{
						_realm_choice = (RealmChoice)val;
						ite.remove();
						if(_realm_choice.getChoices() != null)
							break;
					}
				}
				
			        if ((_realm_choice != null)) 
			        {
				    upw = new DataCollection(_callbackHandler).getRealmChoice(_realm_choice.getChoices());
				}
				else
				{
					throw new LoginException("Unable to find a valid realm for which to collect the data for");
				}
				// Mode 0 means user name and password data.
				_authMode = 0;
				if ( upw != null )
				{
					_userName = upw.getUser();
					_password = upw.getPassword();
					_realm = upw.getRealm();
					_userPrincipal = _visiex.getVisiPrincipal(_realm,
						         new HashMap(),
							       new HashMap(),
						         new HashMap());
				}
			        else
			        {
			    		    throw new LoginException("Data Collection Object returned null Identity Wallet");
			        }
            		}
			else
				super.Login();

		}
		catch(Exception e)
		{
			if ( _debug )
				e.printStackTrace();
			_succeeded = false;
			throw new LoginException(e.getMessage());
		}

		_succeeded = true;
		return true;

	}
	
	public boolean commit() throws LoginException
	{
		try
		{
                    // AuthMode is always 0 here, whatever _authMode holds.
                    _userPrincipal.setAttribute("AuthMode", "0", true);
                    _userPrincipal.setDNAttribute("CN", _userName);
					Password _password_cred_ = new Password(new String(_password).getBytes("UTF-8"),_userPrincipal);
			if(_realm_choice != null)
				_realm_choice.chosen(_password_cred_);
			_subject.getPrivateCredentials().add(_password_cred_);
			// The principal is added only on the wallet path, and _committedPrincipal is never set
			// in this class, so logout removes nothing for this module.
			if (_isWallet)
			   	_subject.getPrincipals().add(_userPrincipal);
		}
		catch(Exception e)
		{
			throw new LoginException(e.getMessage());
		}
		cleanup();
		return true;
		
	}
}
