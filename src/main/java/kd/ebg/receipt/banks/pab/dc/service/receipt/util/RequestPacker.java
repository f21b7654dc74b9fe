/*
 * Builds the request messages sent to the bank's front-end machine. A message is a fixed-width
 * header followed by the XML body, counted in GBK bytes: the transaction code (6, space padded),
 * the body length (10, zero padded), the return code (6) and the return message (100, space
 * padded). A request carries 000000 and a blank message; a reply fills both.
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt.util;

import java.nio.charset.Charset;

import kd.ebg.receipt.banks.pab.dc.constants.PABDCConstants;

public class RequestPacker {
    static final Charset CHARSET = Charset.forName(PABDCConstants.ENCODING);
    static final int HEADER_LENGTH = 122;

    /**
     * 4013 detail page of an account for one yyyyMMdd date.
     */
    public static String detailRequest(String transCode, String accNo, String transDate, int page) {
        return pack(transCode, tag("AcctNo", accNo) + tag("BeginDate", transDate) + tag("EndDate", transDate) + tag("PageNo", String.valueOf(page)));
    }

    /**
     * ELC009 receipt page, asked in the same form as a 4013 page.
     */
    public static String elc009ReceiptRequest(String transCode, String accNo, String transDate, int page) {
        return detailRequest(transCode, accNo, transDate, page);
    }

    /**
     * ELC010: the file of one past receipt, by its sequence number and receipt type.
     */
    public static String elc010ReceiptRequest(String transCode, String accNo, String transDate, String seqNo, String receiptType) {
        return pack(transCode, tag("AcctNo", accNo) + tag("AcctDate", transDate) + tag("SeqNo", seqNo) + tag("ReceiptType", receiptType));
    }

    /**
     * ELC008: the file of one of today's entries, described by its 4013 record.
     */
    public static String todayReceiptRequest(String transCode, String accNo, DetailInfo info) {
        return pack(transCode, tag("AcctNo", accNo) + tag("AcctDate", info.getAcctDate()) + tag("HostTrace", info.getHostTrace()) + tag("DcFlag", info.getDcFlag()));
    }

    /**
     * The list query of the configured code: every receipt archive of the account for the date.
     */
    public static String receiptDetailRequest(String transCode, String accNo, String transDate) {
        return pack(transCode, tag("AcctNo", accNo) + tag("AcctDate", transDate));
    }

    /**
     * FILE03: has the bank deliver a file to its front-end machine.
     */
    public static String receiptDownloadRequest(String fileName, String randomPwd) {
        return pack(PABDCConstants.TRANSCODE_FILE03, tag("FileName", fileName) + tag("RandomPwd", randomPwd));
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String pack(String transCode, String fields) {
        String body = "<Result>" + fields + "</Result>";
        return String.format("%-6s%010d000000%100s", transCode, body.getBytes(CHARSET).length, "") + body;
    }
}
