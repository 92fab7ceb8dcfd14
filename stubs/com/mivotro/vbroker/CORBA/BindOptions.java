// Stand-in for the host ORB's bind options (com.mivotro.vbroker.CORBA.BindOptions), which no
// registry serves. The project only passes them on.
package com.mivotro.vbroker.CORBA;

public class BindOptions {
}
