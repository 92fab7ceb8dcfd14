package com.borland.security.core;

import com.borland.security.spi.IdentityAdapter;

/**
 * What is configured for one target (realm).
 */
public class TargetInfo {

    /** The identity adapter of the target, or null for the mechanism's own. */
    public IdentityAdapter adapter;
}
