package com.borland.security.provider.authz;

/**
 * A rolemap rule, reference or alias that cannot be added, or a rolemap that cannot be parsed.
 */
public class IllegalRuleException extends Exception {
    public IllegalRuleException(String msg) {
        super(msg);
    }
}
