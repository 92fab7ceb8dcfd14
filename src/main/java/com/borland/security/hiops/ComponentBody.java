/*
 * Carries the five fields of an IDL struct as public mutable fields, with value-based equality and
 * a multi-line text dump. ComponentBodyHelper reads and writes these fields in declaration order.
 */
package com.borland.security.hiops;

public final class ComponentBody implements org.omg.CORBA.portable.IDLEntity
{

    /**
     * Marshalled as IDL unsigned short into a signed Java short, so wire values above 32767 appear
     * negative; the same holds for target_requires and port, where 65535 reads as -1.
     */
    public short target_supports;

    public short target_requires;

    public short port;

    public String path;

    /**
     * Marshalled as IDL unsigned long into a signed int, so wire values of 2^31 or more appear
     * negative.
     */
    public int reserved;

    public ComponentBody ()
    {
    }

    public ComponentBody (short _target_supports,
                  short _target_requires,
                  short _port,
                  String _path,
                  int _reserved)
    {
        target_supports = _target_supports;
        target_requires = _target_requires;
        port = _port;
        path = _path;
        reserved = _reserved;
    }

    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      final String NL = "\n";
      buf.append("struct com.borland.security.hiops.ComponentBody {"+NL);
      buf.append("short target_supports="+target_supports+","+NL);
      buf.append("short target_requires="+target_requires+","+NL);
      buf.append("short port="+port+","+NL);
      // A null path prints as the bare word null while a non-null one is quoted, so the two cases
      // stay distinguishable.
      buf.append("java.lang.String path="+((path!=null)?'"'+path+'"':null)+","+NL);
      buf.append("int reserved="+reserved+NL);
      buf.append("}");
      return buf.toString();
    }

    public boolean equals( Object that )
    {
      if ( this==that ) return true;
      if ( that==null ) return false;
      if ( that instanceof ComponentBody )
      {
        ComponentBody that1 = (ComponentBody)that;
        boolean eq = true;
        if ( eq )  eq = this.target_supports == that1.target_supports;
        if ( eq )  eq = this.target_requires == that1.target_requires;
        if ( eq )  eq = this.port == that1.port;
        // Two null paths compare equal; a null and a non-null path never do.
        if ( eq )  eq = (this.path==that1.path) || (this.path!=null&& that1.path!=null&&this.path.equals(that1.path));
        if ( eq )  eq = this.reserved == that1.reserved;
        return eq;
      }
      return false;
    }
}
