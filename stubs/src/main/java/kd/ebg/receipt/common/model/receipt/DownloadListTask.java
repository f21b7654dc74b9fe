/*
 * Stand-in for the host's download task: one account and date of one bank login.
 */
package kd.ebg.receipt.common.model.receipt;

import java.time.LocalDate;

public class DownloadListTask {
    private long id;
    private String accNo;
    private LocalDate transDate;
    private String bankLoginId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }
}
