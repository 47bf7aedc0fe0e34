/*
 * Callbacks for the three stages of a transaction: begin, commit and rollback.
 */
package app.transaction;

public interface TransactionListener {
    void onBegin();

    void onCommit();

    void onRollback();
}
