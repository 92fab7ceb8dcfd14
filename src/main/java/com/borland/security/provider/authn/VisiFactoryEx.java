package com.borland.security.provider.authn;

import com.borland.security.provider.VisiFactory;
import com.borland.security.provider.VisiPrincipal;

import java.util.Map;

/**
 * This class extends the VisiFactory class to expose a few public methods that are needed
 * by the Login Modules.
 */
 
class VisiFactoryEx extends VisiFactory
{
	/**
	 * Public pass-throughs, so the login modules in this package can call the superclass's
	 * principal factory methods.
	 */
	public VisiPrincipal getVisiPrincipal(String realm,Map secondary,Map dnattr,Map dnspecsec) 
	{
		return super.getVisiPrincipal(realm, secondary, dnattr, dnspecsec);
	}
	public VisiPrincipal getAuthenticatedVisiPrincipal(VisiPrincipal up )
	{
		return super.getAuthenticatedVisiPrincipal(up);
	}	
}
