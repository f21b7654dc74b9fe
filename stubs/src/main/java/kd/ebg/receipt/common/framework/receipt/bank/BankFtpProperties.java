/*
 * Stand-in for the host's per-login file transfer settings, filled by EBConfigBuilder.
 */
package kd.ebg.receipt.common.framework.receipt.bank;

public class BankFtpProperties {
    private String receiptAchieveWay;
    private String ftpPath;
    private String ftpIp;
    private int ftpPort;
    private String ftpUser;
    private String ftpPassword;

    public String getReceiptAchieveWay() {
        return receiptAchieveWay;
    }

    public String getFtpPath() {
        return ftpPath;
    }

    public String getFtpIp() {
        return ftpIp;
    }

    public int getFtpPort() {
        return ftpPort;
    }

    public String getFtpUser() {
        return ftpUser;
    }

    public String getFtpPassword() {
        return ftpPassword;
    }
}
