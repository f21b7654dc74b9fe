/*
 * Stand-in for the host's receipt info service; the download handler only looks it up.
 */
package kd.ebg.receipt.common.framework.services.receipt;

public class EBCReceiptInfoJsonService {
}
