package com.borland.security.provider.authn;

import java.security.Principal;
import java.util.List;
import java.util.Map;

/**
 * This interface should be implemented by all login modules that need
 * to be used with VisiSecure's GetUserData style delegation. 
 */
public interface LoginModuleEx
{ 
	/**
	 * Will get called by the VisiSecure API to return a particular user 
	 * @param 
	 * userName - this will be the name of user who needs to be returned
	 * options - these will be the options passed to the VisiSecureAPI
	 * realm - the realm of the user
	 * @return the user corresponding to the userName
	 * @throws Exception
	 */
	public Principal getUser(String userName, Map options,String realm) throws Exception;	
	/**
	 * Will get called by the VisiSecure API to return all the users 
	 * @param 
	 * options - these will be the options passed to the VisiSecureAPI
	 * @return the list of all users
	 * @throws Exception
	 */
	public List getAllUsers(Map options)throws Exception;
}
