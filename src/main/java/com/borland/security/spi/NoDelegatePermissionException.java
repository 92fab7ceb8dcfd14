package com.borland.security.spi;

/**
 * The client may not delegate the given privileges.
 */
public class NoDelegatePermissionException extends Exception {
}
