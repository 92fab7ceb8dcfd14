package com.borland.security.spi;

import java.security.Principal;

/**
 *
 * <p>Title: SSOProvider</p>
 *
 */

public interface SSOProvider {
    // registers a Principal with this security service so that it can be associated
    // with a session id and then acquired for that session id
    public byte[] register(Principal user);

    // retrieves the Principal for the specified agentId.  Returns null if none
    // exists
    public Principal get(byte[] agentId);
}
