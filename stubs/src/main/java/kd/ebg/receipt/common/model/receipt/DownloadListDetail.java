/*
 * Stand-in for the host's list entry: one receipt file of a task.
 */
package kd.ebg.receipt.common.model.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.constant.UploadStatusEnum;

public class DownloadListDetail {
    private Long id;
    private long refId;
    private String accNo;
    private String bankVersionId;
    private LocalDate transDate;
    private String fileName;
    private String fileLink;
    private String bankFilePath;
    private int uploadFlag = UploadStatusEnum.NOT_UPLOAD.getId();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getRefId() {
        return refId;
    }

    public void setRefId(long refId) {
        this.refId = refId;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileLink() {
        return fileLink;
    }

    public void setFileLink(String fileLink) {
        this.fileLink = fileLink;
    }

    public String getBankFilePath() {
        return bankFilePath;
    }

    public void setBankFilePath(String bankFilePath) {
        this.bankFilePath = bankFilePath;
    }

    public int getUploadFlag() {
        return uploadFlag;
    }

    public void setUploadFlag(int uploadFlag) {
        this.uploadFlag = uploadFlag;
    }

    @Override
    public String toString() {
        return fileName + " <- " + fileLink;
    }
}
