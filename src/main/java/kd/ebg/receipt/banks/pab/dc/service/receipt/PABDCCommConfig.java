/*
 * The PAB_DC settings of one bank login: the configured receipt query code and the address of the
 * bank's front-end machine.
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt;

public class PABDCCommConfig {
    /**
     * ELC009, ELC009+4013, or a list-query code such as ELC002 or F00101.
     */
    private String queryReceiptInt;
    private String ip;
    private int port;

    public String getQueryReceiptInt() {
        return queryReceiptInt;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
