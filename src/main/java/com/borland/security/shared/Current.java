package com.borland.security.shared;

import javax.security.auth.callback.CallbackHandler;

/**
 * Initial reference "VBSharedSecurityCurrent": the security state of the calling thread.
 */
public interface Current extends org.omg.CORBA.Object {

    CallbackHandler getCallbackHandler();

    SecurityServiceProvider getProvider();

    /** Marks the assertion stack; the handle goes to clearAssertionsToMark. */
    Object markAssertionStack();

    /** Pops the assertions made since the mark. */
    void clearAssertionsToMark(Object mark);
}
