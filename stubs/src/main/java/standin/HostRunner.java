/*
 * Stand-in for the receipt host: does the host's part for one task. It registers the storage
 * services, creates a PROCESSING task for a bank login, account and date, calls doBiz on the
 * handler whose match accepts it, stores the returned entries, then moves the task to DOWNLOADING,
 * calls the matching handler again and prints what comes back and the files in the backup folder.
 * Start: HostRunner <bankLoginId> <accNo> <yyyy-MM-dd>
 */
package standin;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.pab.dc.constants.PABDCConstants;
import kd.ebg.receipt.banks.pab.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.pab.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.services.receipt.EBCReceiptInfoJsonService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class HostRunner {
    private final DownloadTaskService taskService = new DownloadTaskService();
    public final DownloadListDetailService detailService = new DownloadListDetailService();
    private final List<IBankReceiptHandle> handlers = List.of(new BankReceiptFetchListImpl(), new BankReceiptDownloadImpl());

    public HostRunner() {
        SpringContextUtil.registerBean(DownloadTaskService.class, taskService);
        SpringContextUtil.registerBean(DownloadListDetailService.class, detailService);
        SpringContextUtil.registerBean(EBCReceiptInfoJsonService.class, new EBCReceiptInfoJsonService());
    }

    public static void main(String[] args) {
        HostRunner host = new HostRunner();
        DownloadListTask task = host.createTask(args[0], args[1], LocalDate.parse(args[2]));
        System.out.println("Listed: " + host.fetchList(task));
        List<DownloadListDetail> downloaded = host.handle(task, TaskStatus.DOWNLOADING);
        System.out.println("Downloaded entries:");
        downloaded.forEach(detail -> System.out.println("  " + detail.getFileName()));
        File dir = new File(FileStorageUtil.getFileBakPathByAccNoAndDate(PABDCConstants.BANKVERSION, task.getAccNo(), LocalDateUtil.formatDate(task.getTransDate())));
        System.out.println("Files in " + dir + ":");
        for (String name : dir.list()) {
            System.out.println("  " + name);
        }
    }

    public DownloadListTask createTask(String bankLoginId, String accNo, LocalDate transDate) {
        EBContext.getContext().setBankLoginID(bankLoginId);
        DownloadListTask task = new DownloadListTask();
        task.setBankLoginId(bankLoginId);
        task.setAccNo(accNo);
        task.setTransDate(transDate);
        taskService.save(task);
        return task;
    }

    /**
     * Calls doBiz on the handler whose match accepts the task in the given status.
     */
    public List<DownloadListDetail> handle(DownloadListTask task, TaskStatus status) {
        BankReceiptHandleRequest request = new BankReceiptHandleRequest();
        request.setTaskId(task.getId());
        request.setTaskStatus(status.getId());
        request.setTransDate(task.getTransDate());
        request.setAccNo(task.getAccNo());
        request.setBankLoginId(task.getBankLoginId());
        for (IBankReceiptHandle handler : handlers) {
            if (handler.match(request)) {
                System.out.println(handler.getBizCode() + ": " + handler.getBizDesc());
                return handler.doBiz(request).getDetails();
            }
        }
        throw new IllegalStateException("No handler matches status " + status);
    }

    /**
     * Runs the PROCESSING task and stores each returned entry under the task.
     */
    public List<DownloadListDetail> fetchList(DownloadListTask task) {
        List<DownloadListDetail> details = handle(task, TaskStatus.PROCESSING);
        for (DownloadListDetail detail : details) {
            detail.setRefId(task.getId());
            detail.setAccNo(task.getAccNo());
            detail.setTransDate(task.getTransDate());
            detail.setBankVersionId(PABDCConstants.BANKVERSION);
            detailService.save(detail);
        }
        return details;
    }
}
