// Stand-in for the host ORB's client policy entry (com.mivotro.vbroker.ProtocolEngine.NameValuePair),
// which no registry serves; the project only passes it on.
package com.mivotro.vbroker.ProtocolEngine;

public class NameValuePair {
}
