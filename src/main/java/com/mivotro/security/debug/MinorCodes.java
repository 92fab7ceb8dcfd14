/*
 * Defines integer minor codes for security errors in four numeric ranges and turns a code into a
 * fixed English message for reporting. Each public constant is a base plus a small offset, and
 * getMinorCodeDescription switches on those same constants, so adding a code means adding both a
 * constant and a matching case.
 */
package com.mivotro.security.debug;

public class MinorCodes
{
  /**
   * General certificate, key and handshake codes use offsets 1 to 4, 21 to 27 and 41, giving 9001
   * to 9004, 9021 to 9027 and 9041.
   */
  private static final int BASE = 9000;
  public static final int ERROR_PARSING_CERTIFICATE	= BASE + 1;
  public static final int ERROR_PARSING_PRIVATE_KEY	= BASE + 2;
  public static final int KEY_PAIR_NO_MATCH		= BASE + 3;
  public static final int INCORRECT_PRIVATE_KEY_PASSWORD	= BASE + 4;
  public static final int UNKNOWN_CERTIFICATE		= BASE + 21;
  public static final int UNSUPPORTED_CERTIFICATE	= BASE + 22;
  public static final int BAD_CERTIFICATE		= BASE + 23;
  public static final int CERTIFICATE_REVOKED		= BASE + 24;
  public static final int CERTIFICATE_EXPIRED		= BASE + 25;
  public static final int BAD_RECORD_MAC		= BASE + 26;
  public static final int HANDSHAKE_FAILURE		= BASE + 27;
  public static final int CERTIFICATE_PARSING_ERROR	= BASE + 41;

  /**
   * PKCS12 codes start at 9050, so offsets from BASE must stay below 50; an offset of 51 would
   * give 9051, equal to P12_GENERAL_ERROR, and the switch below would fail to compile on the
   * duplicate case label.
   */
  private static final int PKCS_BASE = 9050;
  public static final int P12_GENERAL_ERROR		= PKCS_BASE + 1;
  public static final int P12_INVALID_DATA_FORMAT	= PKCS_BASE + 2;
  public static final int P12_INVALID_PK_FORMAT	= PKCS_BASE + 3;
  public static final int P12_INVALID_CERTS_FORMAT	= PKCS_BASE + 4;
  public static final int P12_MISSING_DATA		= PKCS_BASE + 5;
  public static final int P12_BAD_PASSWORD		= PKCS_BASE + 6;

  /**
   * X509 codes are 9061 and 9062; the GSP codes below are 9071 and 9072.
   */
  private static final int X509_BASE = 9060;
  public static final int X509_INVALID_HASH_ALGORITHM_TYPE = X509_BASE+1;
  public static final int X509_MESSAGE_DIGEST_ERROR	= X509_BASE+2;

  private static final int GSP_BASE = 9070;
  public static final int SERVER_REQUIRES_SECURE_CONNECTIONS = GSP_BASE+1;
  public static final int SECURITY_CURRENT_UNAVAILABLE	= GSP_BASE+2;

  /**
   * Returns the message for a minor code by matching it against the constants above, e.g. 9056
   * (P12_BAD_PASSWORD) gives the bad-password message; zero has its own case, and any code with no
   * case, including negative ones, falls to the default unknown-error text, so the result is never
   * null.
   */
  public static String getMinorCodeDescription(int minorCode)
  {
    switch(minorCode)
    {
      case ERROR_PARSING_CERTIFICATE:
        return "There was an error parsing the certificate chain.";
      case ERROR_PARSING_PRIVATE_KEY:
        return "There was an error parsing the private key.";
      case KEY_PAIR_NO_MATCH:
        return "The private key does not match the public key.";
      case INCORRECT_PRIVATE_KEY_PASSWORD:
        return "The private key password was incorrect.";
      case UNKNOWN_CERTIFICATE:
        return "Unknown certificate error.";
      case UNSUPPORTED_CERTIFICATE:
        return "unsupported certificate.";
      case BAD_CERTIFICATE:
        return "Invalid certificate signatures.";
      case CERTIFICATE_REVOKED:
        return "Certificate was revoked by issuer.";
      case CERTIFICATE_EXPIRED:
        return "The certificate has expired.";
      case BAD_RECORD_MAC:
        return "Bad Record MAC.";
      case HANDSHAKE_FAILURE:
        return "Handshake Failure.";
      case CERTIFICATE_PARSING_ERROR:
        return "An error occurred parsing a certificate.";
      case P12_GENERAL_ERROR:
        return "Processing of the PKCS12 file failed.";
      case P12_INVALID_DATA_FORMAT:
        return "Problem with file, this may not be a PKCS12 file.";
      case P12_INVALID_PK_FORMAT:
        return "An error occurred trying to interpret the Private Key.";
      case P12_INVALID_CERTS_FORMAT:
        return "An error occurred trying to interpret the Certificates.";
      case P12_MISSING_DATA:
        return "Invalid PKCS12 format. Unexpected data encoutered.";
      case P12_BAD_PASSWORD:
        return "Password is not valid for this PKCS12 file.";
      case X509_INVALID_HASH_ALGORITHM_TYPE:
        return "Invalid hash algorithm type encoutered.";
      case X509_MESSAGE_DIGEST_ERROR:
        return "Problem with the message digest encoutered.";
      case SERVER_REQUIRES_SECURE_CONNECTIONS:
        return "The server requires secure(SSL) connections.";
      case SECURITY_CURRENT_UNAVAILABLE:
        return "The current instance of security is not available.";
      case 0:
        return "Unknown Error";
      default:
        return "Unkown Error";
    }
  }

}
