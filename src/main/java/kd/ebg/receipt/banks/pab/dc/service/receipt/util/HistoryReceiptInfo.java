/*
 * A receipt file held by the bank: its name and the random password FILE03 needs for it.
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt.util;

public class HistoryReceiptInfo {
    private String fileName;
    private String randomPwd;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getRandomPwd() {
        return randomPwd;
    }

    public void setRandomPwd(String randomPwd) {
        this.randomPwd = randomPwd;
    }
}
