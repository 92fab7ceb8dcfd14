package com.borland.security;

import com.borland.security.shared.SecurityServiceProvider;

import java.util.LinkedList;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.omg.CORBA.LocalObject;

/**
 * The security Current (initial reference "VBSharedSecurityCurrent"): the caller of the request a
 * thread serves, and the identities asserted on that thread over it.
 */
public class Current extends LocalObject implements com.borland.security.shared.Current {

    private SecurityServiceProvider _provider;
    private ThreadLocal _caller = new ThreadLocal();
    private ThreadLocal _assertions = new ThreadLocal() {
        protected Object initialValue() {
            return new LinkedList();
        }
    };

    public Current(SecurityServiceProvider provider) {
        _provider = provider;
    }

    public SecurityServiceProvider getProvider() {
        return _provider;
    }

    /**
     * The handler that prompts for an identity when a target needs one: none, identities are
     * logged in beforehand (IdentityServicesProvider.login).
     */
    public CallbackHandler getCallbackHandler() {
        return null;
    }

    /**
     * Sets the caller of the request this thread serves; null when it has none.
     */
    public void setCallerSubject(Subject caller) {
        _caller.set(caller);
    }

    /**
     * The identity last asserted on this thread, else the caller of its request.
     */
    public Subject getCallerSubject() {
        LinkedList stack = (LinkedList) _assertions.get();
        return (Subject) (stack.isEmpty() ? _caller.get() : stack.getLast());
    }

    /**
     * Asserts the subject on this thread.
     */
    public void assert_(Subject subject) {
        ((LinkedList) _assertions.get()).addLast(subject);
    }

    /**
     * A mark of this thread's assertions, for clearAssertionsToMark.
     */
    public Object markAssertionStack() {
        return Integer.valueOf(((LinkedList) _assertions.get()).size());
    }

    /**
     * Removes the assertions made on this thread since the mark.
     */
    public void clearAssertionsToMark(Object mark) {
        LinkedList stack = (LinkedList) _assertions.get();
        while (stack.size() > ((Integer) mark).intValue())
            stack.removeLast();
    }
}
