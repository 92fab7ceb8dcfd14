/*
 * A named role holds rules, references to other roles and an optional run-as alias. finish
 * flattens the rules of this role and of all referenced roles into one sorted array, and matches
 * then accepts an attribute map when any of those rules matches it. write prints the role with its
 * rules, references and alias nested in braces.
 */
package com.borland.security.provider.authz;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Role extends Element {
    public String _name;
    private Rule[] _rs;
    private RunAsAlias _alias;//optional alias for runAs role

    public Role(String name) {
        _name = name;
    }

    /**
     * Returns null rather than an empty array when there are no direct rules; rules of referenced
     * roles are not included.
     */
    public Rule[] listRules() {
        if (_rules.size()==0)
            return null;
        return (Rule[])_rules.toArray(new Rule[_rules.size()]);
    }

    public RoleRef[] listRoleRefs() {
        if (_rolerefs.size()==0)
            return null;
        return (RoleRef[])_rolerefs.toArray(new RoleRef[_rolerefs.size()]);
    }

    /**
     * A rule equal to one already present is rejected with IllegalRuleException.
     */
    public void add(Rule r)  throws IllegalRuleException {
        if (_rules.contains(r))
            throw new IllegalRuleException("Duplicate rule added to role "+_name);
        _rules.add(r);
    }

    public void remove(Rule r) {
        _rules.remove(r);
    }

    public void add(RoleRef r)  throws IllegalRuleException {
        if (_rolerefs.contains(r))
            throw new IllegalRuleException("Duplicate role reference to role "+r._role._name+" added to role "+_name);
        _rolerefs.add(r);
    }

    /**
     * A role holds one alias at most: a second is rejected until remove clears it, whichever alias
     * is passed to remove.
     */
    public void add(RunAsAlias r)  throws IllegalRuleException {
        if (_alias!= null)
            throw new IllegalRuleException("Duplicate Run-As alias "+r+" for role "+_name);
        _alias = r;
    }


    public void remove(RunAsAlias r) {
        _alias=null;
    }

    public String getAlias() {
        return (_alias!=null)?(_alias._alias):null;
    }

    public void remove(RoleRef r) {
        _rolerefs.remove(r);
    }

    public void remove(Role r) {
        _rolerefs.remove(new RoleRef(r));
    }

    /**
     * Clears the cycle mark, which stays set on each role along the current path when finish
     * throws.
     */
    public synchronized void reset() {
        _mark = false;
    }

    /**
     * Must run before matches, because _rs is set only here. Since _rs is a snapshot, it has to
     * run again after this role or any role it references changes.
     */
    public synchronized void finish() throws IllegalRuleException {

        ArrayList rules = new ArrayList();
        finish(new ArrayList(), rules);

        _rs = (Rule[])rules.toArray(new Rule[rules.size()]);
        Arrays.sort(_rs);

    }

    // Collects the rules of this role and of all referenced roles, rejecting cyclic references
    private synchronized void finish(List path, List rules) throws IllegalRuleException {

        // _mark is set only while this role is on the current path. So if A references B and B
        // references A, the call throws with path [A, B]. A shared role reached twice through
        // separate branches is not an error, and its rules are added twice.
        if (_mark)
            throw new IllegalRuleException("Role "+_name+" definition contains cycle along path "+path);
        _mark = true;

        path.add(_name);

        if (_rules != null)  {
            _rules.trimToSize();
            rules.addAll(_rules);
        }
        for (int i=0; i<_rolerefs.size(); i++)
            ((RoleRef)_rolerefs.get(i))._role.finish(path, rules);

        _mark=false;
    }

    /**
     * True when any flattened rule matches; a role with no rules matches nothing.
     */
    public boolean matches(Map attrs) {
        for (int i=0; i<_rs.length; i++)
            if (_rs[i].matches(attrs))
                return true;
        return false;
    }

    public void write(PrintWriter outs) throws IOException {
        super.write(outs);
        outs.println(_name + " {");
        for (Iterator i = _rules.iterator(); i.hasNext(); )
            ((Rule)i.next()).write(outs);
        for (Iterator i = _rolerefs.iterator(); i.hasNext(); )
            ((RoleRef)i.next()).write(outs);
        if (_alias!=null)
            _alias.write(outs);
        outs.println("}");
    }

    private boolean _mark = false;
    private ArrayList _rules = new ArrayList();
    private ArrayList _rolerefs = new ArrayList();


}
