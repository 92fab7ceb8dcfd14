package com.borland.security.shared;

/**
 *
 * <p>Title: Resource</p>
 *
 * <p>Description: An object with protected access which is protected by an AccessControlContext's permissions.
 * {@link com.borland.security.shared.AccessControlContext AccessControlContext} object is passed to every method which
 * has protected access. Each {@link com.borland.security.shared.AccessControlContext AccessControlContext} is then checked for authorization to do the operation.</p>
 * <p>For example, the permission "read" should be denied for this operation. Whatever code is in the context is not allowed to perform that operation on that resource.</p>
 *
 */

public interface Resource {

}
