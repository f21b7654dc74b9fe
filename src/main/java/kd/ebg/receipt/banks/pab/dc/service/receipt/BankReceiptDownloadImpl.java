/*
 * Downloads the receipt files listed for a DOWNLOADING task into a backup folder for each account
 * and date, over SFTP or through the bank-login API. doBiz loads the task's list entries and
 * decides once whether the date uses zip mode. It then opens one SFTP channel and passes it to
 * download for every entry, replacing it first if it has dropped; download closes it on the last
 * entry, and doBiz closes it after the loop for when that entry is skipped. download either
 * fetches one file and renames it, or fetches an archive and returns one entry per extracted file.
 * Failed or redundant entries are deleted in one batch at the end.
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.pab.dc.constants.PABDCConstants;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.ErrorMsgUtil;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);
    /**
     * Looked up from the Spring context by init at the start of every doBiz call, so they are null
     * until doBiz runs.
     */
    public DownloadListDetailService downloadListDetailService;
    public EBCReceiptInfoJsonService receiptInfoJsonService;

    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        receiptInfoJsonService = SpringContextUtil.getBean(EBCReceiptInfoJsonService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        long taskId = request.getTaskId();
        String bankLogin = EBContext.getContext().getBankLoginID();
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        List<DownloadListDetail> result = new ArrayList<>(16);

        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);
        PABDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(PABDCCommConfig.class, bankLogin);
        String transCode = config.getQueryReceiptInt();
        boolean isZipMode = false;     //是否是zip模式
        List<Long> deleteId = new ArrayList<>(1);
        // Zip mode needs a query interface other than ELC009 and ELC009+4013 and a transaction
        // date earlier than today.
        if (!Objects.equals(transCode, PABDCConstants.TRANSCODE_ELC009_4013) && !Objects.equals(transCode, PABDCConstants.TRANSCODE_ELC009)) {
            if (request.getTransDate().isBefore(LocalDate.now())) {
                isZipMode = true;
            }
        }
        // Zip mode is off for dates more than 15 days back. A date 20 days ago plus 15 is 5 days
        // ago, which is before today, so zip mode is off. A date exactly 15 days ago gives today,
        // so zip mode stays on.
        if (request.getTransDate().plusDays(15).isBefore(LocalDate.now())) {
            isZipMode = false;
        }

        // One channel is shared by every download call in the loop; it stays null for other
        // achieve ways.
        ChannelSftp sftp = null;
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            sftp = SFTPUtils.getInstance().getSftp(bankLogin);
        }
        boolean isLastFile = false;
        for (int i = 0; i < downloadListDetails.size(); i++) {
            // Marks the final entry so that download closes the shared channel in its finally
            // block.
            if (i == downloadListDetails.size() - 1) {
                isLastFile = true;
            }
            DownloadListDetail downloadListDetail = downloadListDetails.get(i);
            // Entries that are already uploaded are not fetched again: in zip mode their records
            // are dropped, otherwise they pass through unchanged.
            if (downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
                if (isZipMode) {
                    deleteId.add(downloadListDetail.getId());
                } else {
                    result.add(downloadListDetail);
                }
                continue;
            }
            // In zip mode single PDF entries are dropped, because the receipts come from the
            // unpacked archives.
            if (isZipMode && downloadListDetail.getFileName().contains(".pdf")) {
                deleteId.add(downloadListDetail.getId());
                continue;
            }

            // Entries whose name has no zip, rar or pdf extension are neither returned nor
            // deleted.
            if (!downloadListDetail.getFileName().contains(".zip") && !downloadListDetail.getFileName().contains(".rar") && !downloadListDetail.getFileName().contains(".pdf")) {
                continue;
            }
            // A dropped channel is replaced here, so that later entries and the final close use the
            // new one.
            if (sftp != null && SFTPUtils.getInstance().isAbort(sftp)) {
                SFTPUtils.getInstance().close(sftp);
                sftp = SFTPUtils.getInstance().getSftp(bankLogin);
            }
            try {
                List<DownloadListDetail> details = download(downloadListDetail, bankFtpProperties, sftp, isLastFile, transCode);
                result.addAll(details);
            } catch (Throwable e) {
                deleteId.add(downloadListDetail.getId());
            }
        }
        // The final entry is not downloaded when it is uploaded, a PDF in zip mode or not a
        // receipt file, or when the list is empty, so the channel is closed here as well.
        SFTPUtils.getInstance().close(sftp);
        // The response is a success even when some entries failed; it carries only the entries
        // that were collected.
        downloadListDetailService.deleteById(deleteId);
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Returns the given entry for a single-file download, one new entry per extracted file for an
     * archive, or an empty list when the file already exists locally. Every failure is rethrown as
     * a ReceiptException.
     */
    public List<DownloadListDetail> download(DownloadListDetail detail, BankFtpProperties bankFtpProperties, ChannelSftp sftp, boolean isLastFile, String transCode) {
        List<DownloadListDetail> result = new ArrayList<>(16);
        String bankLogin = EBContext.getContext().getBankLoginID();
        String accNo = detail.getAccNo();
        String bankVersionId = detail.getBankVersionId();
        LocalDate transDate = detail.getTransDate();
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
        detail.setBankFilePath(bakFilePath);
        String ftpPath = bankFtpProperties.getFtpPath();
        String filePath = bakFilePath + File.separator + detail.getFileName();

        boolean flag = false;

        try {
            File file = FileCommonUtils.getFileByPath(filePath);
            if (file.exists() && !file.isDirectory()) {
                return result;
            }

            boolean isToday = detail.getTransDate().equals(LocalDate.now());
            String fileName = detail.getFileName();
            // These are the same cases in which doBiz leaves zip mode off (today, an ELC009
            // interface, or more than 15 days back); the remote file is then fetched by its link
            // instead of its list name.
            if (isToday || Objects.equals(transCode, PABDCConstants.TRANSCODE_ELC009) || Objects.equals(transCode, PABDCConstants.TRANSCODE_ELC009_4013) || detail.getTransDate().plusDays(15).isBefore(LocalDate.now())) {
                fileName = detail.getFileLink();
            }

            if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                // doBiz replaces a dropped channel before each call, so this catches one that drops
                // in between; the replacement stays local to this call. On reconnect an empty FTP
                // path defaults to the root.
                if (SFTPUtils.getInstance().isAbort(sftp)) {
                    sftp = SFTPUtils.getInstance().getSftp(bankLogin);
                    ftpPath = bankFtpProperties.getFtpPath();
                    ftpPath = EBGStringUtils.isEmpty(ftpPath) ? "/" : ftpPath;
                }
                flag = SFTPUtils.getInstance().downloadSingleFile(ftpPath, fileName, bakFilePath, sftp);
            } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
                flag = bankReceiptApiUtil.downloadReceiptFile(fileName, bakFilePath);
            }

            if (!flag) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单文件下载失败：", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-pab-dc", new Object[0]), detail.getFileName()));
            }

            // The file was saved under its link name, so it is renamed to the list name in the
            // same folder and the entry is returned.
            if (isToday || Objects.equals(transCode, PABDCConstants.TRANSCODE_ELC009) || Objects.equals(transCode, PABDCConstants.TRANSCODE_ELC009_4013) || detail.getTransDate().plusDays(15).isBefore(LocalDate.now())) {
                File sourceFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + fileName);
                FileCommonUtils.moveFile(sourceFile, bakFilePath, detail.getFileName());
                result.add(detail);
                return result;
            }
            // Archive path: the file saved under its list name is unpacked into a temp subfolder.
            String unZipDir = bakFilePath + File.separator + "temp";
            if (!GZFileUtils.unZipFiles(bakFilePath + File.separator + detail.getFileName(), unZipDir)) {
                throw new ReceiptException(String.format(ResManager.loadKDString("回单压缩文件[%s]解压缩失败。", "BankReceiptDownloadImpl_5", "ebg-receipt-banks-pab-dc", new Object[0]), detail.getFileName()));
            }
            RequestContextUtils.setZipName(detail.getFileName());
            File unZipFile = FileCommonUtils.getFileByPath(unZipDir);
            if (!unZipFile.isDirectory() || !unZipFile.exists()) {
                throw new ReceiptException(ResManager.loadKDString("回单文件不存在。", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-pab-dc", new Object[0]));
            }

            // Each extracted file becomes a new entry with only its name and link set. It is moved
            // into the backup folder, which leaves the temp folder empty so it can be deleted.
            for (File receiptFile : unZipFile.listFiles()) {
                DownloadListDetail downloadListDetail = new DownloadListDetail();
                downloadListDetail.setFileLink(receiptFile.getName());
                downloadListDetail.setFileName(receiptFile.getName());
                result.add(downloadListDetail);
                FileCommonUtils.moveFile(receiptFile, bakFilePath, receiptFile.getName());
            }

            FileCommonUtils.getFileByPath(unZipDir).delete();
            FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileName()).delete();
        } catch (Exception e) {
            // Every failure, including the ReceiptExceptions above, is rewrapped with an SFTP
            // error message that names the list file.
            String msg = ErrorMsgUtil.getSFTPErrorMSG(detail.getFileName(), e.getMessage());
            throw new ReceiptException(msg, e);
        } finally {
            // Runs on failure too, so the channel is closed after the last entry whether or not
            // that entry downloaded.
            if (isLastFile) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        return result;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "PAB_DC_BankReceiptDownload";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("平安银行直连版回单文件下载", "BankReceiptDownloadImpl_4", "ebg-receipt-banks-pab-dc", new Object[0]);
    }
}
