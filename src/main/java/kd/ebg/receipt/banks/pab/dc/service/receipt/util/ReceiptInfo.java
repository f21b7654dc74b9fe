/*
 * A bank reply split into its return code, return message and XML body.
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt.util;

public class ReceiptInfo {
    /**
     * Holds the six header characters exactly as sent, without trimming; a request carries 000000
     * here.
     */
    private String returnCode;
    /**
     * Trimmed of the header's space padding, so a blank message becomes an empty string.
     */
    private String returnMsg;
    /**
     * Holds exactly as many bytes as the header's length field declares.
     */
    private String xmlStr;

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getReturnMsg() {
        return returnMsg;
    }

    public void setReturnMsg(String returnMsg) {
        this.returnMsg = returnMsg;
    }

    public String getXmlStr() {
        return xmlStr;
    }

    public void setXmlStr(String xmlStr) {
        this.xmlStr = xmlStr;
    }
}
