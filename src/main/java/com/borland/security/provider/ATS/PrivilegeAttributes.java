package com.borland.security.provider.ATS;

/**
 * IDL struct ATS::PrivilegeAttributes { sequence&lt;octet&gt; magic; short version; string subject;
 * sequence&lt;Assertion&gt; assertions; }: the privilege attributes asserted for one subject.
 */
public final class PrivilegeAttributes implements org.omg.CORBA.portable.IDLEntity
{
    public byte[] magic;

    public short version;

    public String subject;

    public com.borland.security.provider.ATS.Assertion[] assertions;

    public PrivilegeAttributes ()
    {
    }

    public PrivilegeAttributes (byte[] _magic,
                  short _version,
                  String _subject,
                  com.borland.security.provider.ATS.Assertion[] _assertions)
    {
        magic = _magic;
        version = _version;
        subject = _subject;
        assertions = _assertions;
    }
}
