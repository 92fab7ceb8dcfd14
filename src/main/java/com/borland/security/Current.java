package com.borland.security;

import com.borland.security.core.AuthenticationContext;
import com.borland.security.shared.SecurityServiceProvider;

import java.security.Principal;
import java.util.Iterator;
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
    private CallbackHandler _handler;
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
     * The handler that prompts for an identity when a target needs one; null if none is set.
     */
    public CallbackHandler getCallbackHandler() {
        return _handler;
    }

    public void setCallbackHandler(CallbackHandler handler) {
        _handler = handler;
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
        if (stack.isEmpty())
            return (Subject) _caller.get();
        Object top = stack.getLast();
        if (top instanceof Subject)
            return (Subject) top;
        Subject s = new Subject();
        s.getPrincipals().add((Principal) top);
        return s;
    }

    /**
     * The principal of getCallerSubject(), as its authentication context gives it; else its first
     * principal, or null.
     */
    public Principal getCallerPrincipal() {
        LinkedList stack = (LinkedList) _assertions.get();
        if (!stack.isEmpty() && stack.getLast() instanceof Principal)
            return (Principal) stack.getLast();
        Subject s = getCallerSubject();
        if (s == null)
            return null;
        AuthenticationContext ctx = AuthenticationContext.get(s);
        if (ctx != null && ctx.getAdapter() != null)
            return ctx.getAdapter().getPrincipal(s);
        Iterator i = s.getPrincipals().iterator();
        return i.hasNext() ? (Principal) i.next() : null;
    }

    /**
     * Asserts the principal on this thread.
     */
    public void assert_(Principal principal) {
        ((LinkedList) _assertions.get()).addLast(principal);
    }

    /**
     * Asserts the subject on this thread.
     */
    public void assert__2(Subject subject) {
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
