package com.borland.security.spi;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Destroyable;
import javax.security.auth.Subject;

/**
 * The privilege attributes of a subject (e.g. group, role), kept as a public credential.
 */
public class Privileges implements Destroyable {

    private String _subjectName;
    private Subject _subject;
    private Map _attributes = new HashMap();
    private Map _dnAttributes;
    private boolean _destroyed = false;

    public Privileges(String subjectName, Subject subject) {
        _subjectName = subjectName;
        _subject = subject;
    }

    public String getSubjectName() {
        return _subjectName;
    }

    public Subject getSubject() {
        return _subject;
    }

    /**
     * The attributes by lower-case name; a value is a String or a Set of Strings.
     */
    public Map getAttributes() {
        return _attributes;
    }

    /**
     * The distinguished-name attributes of the subject's principal, or null.
     */
    public Map getDNAttributes() {
        return _dnAttributes;
    }

    public void setDNAttributes(Map dnAttributes) {
        _dnAttributes = dnAttributes;
    }

    public void destroy() {
        _attributes.clear();
        _dnAttributes = null;
        _destroyed = true;
    }

    public boolean isDestroyed() {
        return _destroyed;
    }
}
