// Stand-in for the host ORB's collection of client engine bids for a target
// (com.mivotro.vbroker.ProtocolEngine.ClientEngineBidPortfolio), which no registry serves: it keeps
// the bids added and hands them back.
package com.mivotro.vbroker.ProtocolEngine;

import java.util.ArrayList;
import java.util.List;

public class ClientEngineBidPortfolio {

    private final List _bids = new ArrayList();

    public void addBid(ManagedClientEngineBid bid) {
        _bids.add(bid);
    }

    /** The bids added, in order. */
    public List getBids() {
        return _bids;
    }
}
