package com.borland.security.provider.authn;

import java.security.Principal;
import java.util.Map;

/**
 * A principal with distinguished-name attributes.
 */
public interface VisiPrincipal extends Principal {

    /**
     * The distinguished-name attributes by lower-case attribute type.
     */
    Map getAsMap();
}
