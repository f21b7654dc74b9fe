/*
 * One record of a 4013 detail page or of an ELC009 receipt page. A 4013 record carries the trace,
 * flag and abstract, and on the today path also the accounting date that ELC008 is built from; an
 * ELC009 record carries the trace, flag, sequence number and receipt type.
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt.util;

public class DetailInfo {
    private String hostTrace;
    private String dcFlag;
    private String abstractStr;
    private String acctDate;
    private String seqNo;
    private String receiptType;

    public String getHostTrace() {
        return hostTrace;
    }

    public void setHostTrace(String hostTrace) {
        this.hostTrace = hostTrace;
    }

    public String getDcFlag() {
        return dcFlag;
    }

    public void setDcFlag(String dcFlag) {
        this.dcFlag = dcFlag;
    }

    public String getAbstractStr() {
        return abstractStr;
    }

    public void setAbstractStr(String abstractStr) {
        this.abstractStr = abstractStr;
    }

    public String getAcctDate() {
        return acctDate;
    }

    public void setAcctDate(String acctDate) {
        this.acctDate = acctDate;
    }

    public String getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(String seqNo) {
        this.seqNo = seqNo;
    }

    public String getReceiptType() {
        return receiptType;
    }

    public void setReceiptType(String receiptType) {
        this.receiptType = receiptType;
    }
}
