/*
 * Stand-in for the host's base class of receipt handlers.
 */
package kd.ebg.receipt.business.receipt.atom;

public abstract class AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
}
