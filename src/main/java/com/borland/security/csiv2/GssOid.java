/*
 * Pairs a display name with an ASN.1 object identifier and offers four shared instances built from
 * fixed integer arcs. getCanonical maps a parsed identifier back to one of those instances by
 * comparing identifiers. getEncoded turns the identifier into DER bytes through DerOutputStream.
 * Equality uses the identifier only, so a GssOid also compares equal to a bare ObjectIdentifier
 * with the same arcs.
 */
package com.borland.security.csiv2;

import com.borland.security.util.CharacterEncoder;
import com.borland.security.util.DerOutputStream;
import com.borland.security.util.HexDumpEncoder;
import com.borland.security.util.ObjectIdentifier;

import java.io.IOException;

public class GssOid {


  private String     _name;
  private ObjectIdentifier  _id;

  private GssOid( String name, ObjectIdentifier id )
  {
    _name = name;
    _id = id;
  }

  /**
   * Returns the shared constant whose identifier equals oid, or null when none of the four match,
   * so a GssOid built elsewhere is never returned.
   */
  public static GssOid getCanonical( ObjectIdentifier oid )
  {
    if (oid.equals( GSSUP._id  )) return GSSUP;
    if (oid.equals( KRB5._id   )) return KRB5;
    if (oid.equals( GSS_C_NT_EXPORTED_NAME._id   )) return GSS_C_NT_EXPORTED_NAME;
    if (oid.equals( GSS_SCOPED_USER_NAME._id   )) return GSS_SCOPED_USER_NAME;
    return null;
  }

  public String getName()
  {
    return _name;
  }

  public ObjectIdentifier id()
  {
    return _id;
  }

  public String toString()
  {
    return new StringBuffer().append("oid:").append( _id.toString() ).toString();
  }

  public byte[] getEncoded() throws IOException
  {
    DerOutputStream out = new DerOutputStream();
    out.putOID( _id );
    return( out.toByteArray() );
  }

  /**
   * Names are ignored, so two instances with different names but the same arcs are equal. An
   * ObjectIdentifier argument is compared directly against _id, and any other type yields false.
   */
  public boolean equals( Object oid )
  {
    if (null == oid) return false;

    if (this == oid) return true;

    if (oid instanceof ObjectIdentifier) {
      if (_id.equals( oid )) return true;
    } else if (oid instanceof GssOid) {
      if (_id.equals( ((GssOid)oid)._id)) return true;
    }

    return false;
  }



  private static int[] gssup_data = {2,23,130,1, 1,1};
  public static final GssOid    GSSUP = new GssOid( "GSSUP", new ObjectIdentifier( gssup_data) );

  private static int[] krb5_data = {1,2,840,113554, 1,2,2};
  public static final GssOid    KRB5 = new GssOid( "KRB5", new ObjectIdentifier( krb5_data) );

  private static int[] gssnt_exp_name = {1,3,6,1,5,6,4};
  public static final GssOid	GSS_C_NT_EXPORTED_NAME = new GssOid( "GSS_C_NT_EXPORTED_NAME", new ObjectIdentifier( gssnt_exp_name));

  private static int[] gss_scoped_user_name = {2,23,130,1,2,1};
  public static final GssOid	GSS_SCOPED_USER_NAME =  new GssOid("GSS_SCOPED_USER_NAME", new ObjectIdentifier( gss_scoped_user_name));


  /**
   * Prints a hex dump of the DER encoding of two of the constants.
   */
  public static void main(String[] args) throws IOException
  {
    CharacterEncoder ce = new HexDumpEncoder();

    System.out.println("Encoded bytes for "+GSSUP.getName()+" = "+ce.encodeBuffer( GSSUP.getEncoded() ));
    System.out.println("Encoded bytes for "+KRB5.getName()+" = "+ce.encodeBuffer( KRB5.getEncoded() ));
  }



}
