/*
 * The file of one of today's receipts, as ELC008 answers it.
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt;

import kd.ebg.receipt.banks.pab.dc.service.receipt.util.HistoryReceiptInfo;

public class TodayReceiptInfo extends HistoryReceiptInfo {
}
