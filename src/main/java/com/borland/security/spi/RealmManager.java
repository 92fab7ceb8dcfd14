package com.borland.security.spi;

import java.security.Principal;
import java.util.List;
import java.util.Map;

/**
 *
 * <p>Title: RealmManager</p>
 *
 * <p>Description: Interface that defines methods to retrieve information about a
 * realm from a repository.</p>
 *
 */

public interface RealmManager {

    /**
     *
     * @return The name of the realm.
     */
    public String getName();

    /**
     * Retrieves the configuration options
     * for this realm - this allows the RealmManager to do his job.
     * @return The options that were passed for this realm in the boot.config
     */
    public Map getOptions();

    /**
     * Retrieves a list of users in this realm.
     * NOTE: This method might not do anything in some
     * RealmManager objects. In that case this method will return null.
     * @return A list of users.
     */
    public List getUsers();

    /**
     * Retrieves a specific user.
     * @param username The username to return.
     * @return The username or null if not found.
     */
    public Principal getUser(String username);
}
