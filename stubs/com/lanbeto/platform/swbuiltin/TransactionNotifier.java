// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.swbuiltin;

import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Managed;

/** Told how the transaction in which it was created ends. */
@Managed
public abstract class TransactionNotifier {
    protected TransactionNotifier() {
        StandIn.register(this);
        Transaction.addNotifier(this);
    }

    public void onPrepare() {
    }

    public void onCommit() {
    }

    public void onRollback() {
    }
}
