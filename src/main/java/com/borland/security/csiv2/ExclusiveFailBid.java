package com.borland.security.csiv2;

import com.mivotro.vbroker.ProtocolEngine.ManagedClientEngineBid;

/**
 * Bid of the SSL client engine that marks a target as reachable only securely: the host does not
 * fall back to a non-secure engine for it.
 */
public class ExclusiveFailBid implements ManagedClientEngineBid {
}
