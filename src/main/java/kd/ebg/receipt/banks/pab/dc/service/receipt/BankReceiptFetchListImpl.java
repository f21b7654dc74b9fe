/*
 * Builds the list of receipt files for one processing download task by querying the bank over
 * socket requests and downloading each receipt through FILE03. doBiz first collects already
 * uploaded records for the task, then picks a path by date and the configured query code. Today's
 * receipts go through 4013 paging plus ELC008. Older receipts go through ELC009 paging with ELC010
 * lookups, optionally paired with 4013 details, or through one generic list query. On the ELC
 * paths every remote call passes through a doQuest helper that resends when the response carries a
 * retry message, and every path numbers repeated file names with a four-digit counter so they can
 * be compared with stored records. The service fields are set only by init, which doBiz calls
 * first, so the other public methods depend on it having run.
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.banks.pab.dc.constants.PABDCConstants;
import kd.ebg.receipt.banks.pab.dc.service.receipt.util.DetailInfo;
import kd.ebg.receipt.banks.pab.dc.service.receipt.util.ErrorCodeEnum;
import kd.ebg.receipt.banks.pab.dc.service.receipt.util.HistoryReceiptInfo;
import kd.ebg.receipt.banks.pab.dc.service.receipt.util.ReceiptInfo;
import kd.ebg.receipt.banks.pab.dc.service.receipt.util.RequestPacker;
import kd.ebg.receipt.banks.pab.dc.service.receipt.util.ResponseParser;
import kd.ebg.receipt.banks.pab.dc.service.receipt.util.SocketUtils;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 电子回单文件列表获取
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {


    /**
     * Shared by all instances; every request and response on every path is logged through it
     * before being parsed.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    /**
     * Assigned from the Spring context in init on each doBiz call and null before that;
     * queryReceiptByELC009No4013 uses it to load and batch-delete the task's detail records.
     */
    public DownloadListDetailService downloadListDetailService;
    /**
     * Assigned in init; doBiz uses it only to load the task by id.
     */
    public DownloadTaskService downloadTaskService;

    /**
     * Looks up both services from the Spring context; the request argument is not read.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    /**
     * Accepts a request only when it is non-null, has a status, and that status equals the
     * PROCESSING id; anything else is left to other handlers.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }

    /**
     * Loads the task and the reusable records, then dispatches. A date other than today with code
     * ELC009 goes to queryReceiptByELC009No4013. A date other than today with code ELC009+4013, or
     * more than 15 days old, goes to queryReceiptByELC009. Any other past date uses one list query
     * plus FILE03 per file, and today uses doJob_today. Failures on the past-date paths are
     * rethrown as a ReceiptException.
     */
    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest bankReceiptHandleRequest) {
        init(bankReceiptHandleRequest);
        long taskId = bankReceiptHandleRequest.getTaskId();
        DownloadListTask task = downloadTaskService.findById(taskId);

        List<DownloadListDetail> detailList = new ArrayList<>(16);
        String accNo = task.getAccNo();
        // The task's trans date, as yyyyMMdd, goes into requests and file names; the today check
        // further down uses the request's own trans date instead.
        String transDate = task.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        String bankLoginId = EBContext.getContext().getBankLoginID();
        PABDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(PABDCCommConfig.class, bankLoginId);
        // The configured code decides both how stored names are rebuilt below and which remote
        // path is taken.
        String transCode = config.getQueryReceiptInt();
        // Maps rebuilt file names to stored records so uploaded receipts are reused instead of
        // downloaded again; it is filled only when the code is ELC009, so for other codes it
        // reaches queryReceiptByELC009 and doJob_today empty.
        Map<String, DownloadListDetail> existMap = Maps.newHashMapWithExpectedSize(1);
        // Counts repeats of a base name: the first occurrence stores 0 and keeps the plain name,
        // later ones get _0001, _0002 and so on, the same scheme the download methods use, so keys
        // line up.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(1);
        for (DownloadListDetail detail : downloadListDetails) {
            // Only records already uploaded successfully are considered; other records are left
            // untouched here.
            if (detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
                PABDCFileParser pabdcFileParser = new PABDCFileParser();
                String newFileName = detail.getFileName();
                pabdcFileParser.setFileName(newFileName);
                // Parts 2, 3 and 4 of the stored name are read as the trace, flag and abstract
                // for rebuilding the name.
                String hostTrace = pabdcFileParser.getParsedString(2);
                String dcFlag = pabdcFileParser.getParsedString(3);
                String abstractStr = pabdcFileParser.getParsedString(4);

                // Rebuilds the account_date_trace_flag_abstract.pdf form produced by doJob_today
                // and the nine-argument doELCReceiptDownload. Example: two stored records with the
                // same base a_d_t_f_x give keys a_d_t_f_x.pdf and a_d_t_f_x_0001.pdf, in list
                // order.
                if (Objects.equals(transCode, PABDCConstants.TRANSCODE_ELC009)) {
                    newFileName = accNo + "_" + transDate + "_" + hostTrace + "_" + dcFlag + "_" + abstractStr + ".pdf";

                    if (countMap.containsKey(newFileName)) {
                        int count = countMap.get(newFileName) + 1;
                        countMap.put(newFileName, count);
                        newFileName = accNo + "_" + transDate + "_" + hostTrace + "_" + dcFlag + "_" + abstractStr + "_" + String.format("%04d", count) + ".pdf";
                    } else {
                        countMap.put(newFileName, 0);
                    }
                    existMap.put(newFileName, detail);
                } else {
                    // For other codes, uploaded records whose name splits into fewer than 7 parts
                    // are deleted from storage and not reused.
                    if (pabdcFileParser.getFileSplitLength() < 7) {
                        downloadListDetailService.deleteById(detail.getId());
                    }
                }
            }
        }
        // Compares with the system date; any other day, future ones included, takes the history
        // branch.
        if (!bankReceiptHandleRequest.getTransDate().isEqual(LocalDate.now())) {
            try {
                //  历史回单
                if (Objects.equals(transCode, PABDCConstants.TRANSCODE_ELC009)) {
                    // Returns directly, so the empty-list check after the branch does not apply
                    // and an empty list counts as success; the existMap above is not passed,
                    // because that method builds its own from ELC009.pdf names.
                    return BankReceiptHandleResponseEB.success(queryReceiptByELC009No4013(bankReceiptHandleRequest));
                }

                // This fires when the trans date is more than 15 days before today. Example: a date
                // 20 days ago plus 15 is 5 days ago, before today, so the ELC009 path runs; a date 10
                // days ago plus 15 is 5 days ahead, so the generic query below runs.
                if (Objects.equals(transCode, PABDCConstants.TRANSCODE_ELC009_4013)
                        || (bankReceiptHandleRequest.getTransDate().plusDays(15).isBefore(LocalDate.now()))) {
                    return BankReceiptHandleResponseEB.success(queryReceiptByELC009(bankReceiptHandleRequest, existMap));
                }

                // Generic path: one request built from the configured code returns the whole file
                // list, and each file is then fetched with FILE03, with no resend on retry
                // messages.
                String request = RequestPacker.receiptDetailRequest(transCode, accNo, transDate);
                // The context type is switched to request before each send and to response after
                // it; it is cleared only at the end of doBiz.
                EBContext.getContext().setType("request");
                logger.info("平安银行直连版-回单文件接口[" + transCode + "]查询报文: \n" + request);
                String response = SocketUtils.sendRequest(request, task.getBankLoginId());
                EBContext.getContext().setType("response");
                logger.info(transCode + "的响应数据：" + response);
                ReceiptInfo receiptInfo = ResponseParser.responseParser(response);
                logger.info("回单文件接口[" + transCode + "]响应报文: \n" + receiptInfo.getXmlStr());
                // An empty XML body is treated as failure, with the return code and message as the
                // exception text.
                if (EBGStringUtils.isEmpty(receiptInfo.getXmlStr())) {
                    throw new ReceiptException(receiptInfo.getReturnCode() + ":" + receiptInfo.getReturnMsg());
                }
                List<HistoryReceiptInfo> historyReceiptInfos = ResponseParser.responseXMLParser(receiptInfo.getXmlStr(), transCode);
                // Thrown inside the try, so this and the exception above are rewrapped by the
                // catch below with the list-failure text prepended.
                if (historyReceiptInfos.size() <= 0) {
                    throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空。", "BankReceiptFetchListImpl_0",
                            "ebg-receipt-banks-pab-dc", new Object[0]));
                }
                for (HistoryReceiptInfo fileInfo : historyReceiptInfos) {
                    // Files whose name contains fzhhd are skipped and never downloaded.
                    if (fileInfo.getFileName().contains("fzhhd")) {
                        continue;
                    }
                    EBContext.getContext().setType("request");
                    String downFileRequest = RequestPacker.receiptDownloadRequest(fileInfo.getFileName(), fileInfo.getRandomPwd());
                    logger.info("文件下载接口[FILE03]查询报文: \n" + downFileRequest);
                    String downFileResponse = SocketUtils.sendRequest(downFileRequest, task.getBankLoginId());
                    EBContext.getContext().setType("response");
                    logger.info("FILE03的响应数据：" + downFileResponse);
                    ReceiptInfo downloadInfo = ResponseParser.responseParser(downFileResponse);
                    logger.info("文件下载接口[FILE03]响应结果: \n" + downloadInfo.getReturnCode() + " " + downloadInfo.getReturnMsg());
                    // Only a 000000 code adds the file, named by the bank's own file name with no
                    // file link, unlike the ELC paths; other codes drop the file and the loop goes
                    // on.
                    if ("000000".equals(downloadInfo.getReturnCode())) {
                        DownloadListDetail detail = new DownloadListDetail();
                        detail.setFileName(fileInfo.getFileName());
                        detail.setTransDate(task.getTransDate());
                        detailList.add(detail);
                    }
                }

            } catch (Exception e) {
                // Every exception here, including the ReceiptExceptions thrown above, is logged
                // and rethrown as a ReceiptException with its message appended to the localized
                // text and the cause kept.
                logger.error(e.getMessage());
                throw new ReceiptException(String.format(ResManager.loadKDString("获取回单列表失败:%s。", "BankReceiptFetchListImpl_6",
                        "ebg-receipt-banks-pab-dc", new Object[0]), e.getMessage()), e);
            }
        } else {
            //今日回单
            detailList = doJob_today(task, transDate, accNo, existMap);
        }

        // Only the generic and today paths reach this; if every download failed the task fails
        // here.
        if (detailList.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空。", "BankReceiptFetchListImpl_0",
                    "ebg-receipt-banks-pab-dc", new Object[0]));
        }
        // Clears the context type set during the exchanges before reporting success.
        EBContext.getContext().setType("");
        return BankReceiptHandleResponseEB.success(detailList);
    }

    /**
     * Collects all 4013 detail pages and all ELC009 receipt pages for the account and date, then
     * pairs them in doELCReceiptDownload to name and download each receipt. A failure on either
     * query only ends that query's paging, so whatever pages were read are still matched.
     */
    public List<DownloadListDetail> queryReceiptByELC009(BankReceiptHandleRequest handleRequest, Map<String, DownloadListDetail> existMap) throws Exception {

        List<DownloadListDetail> detailList = new ArrayList<>(16);
        String accNo = handleRequest.getAccNo();
        String transDateStr = handleRequest.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        // Paging starts at 1 and advances only after a non-empty response; detailParser appends
        // into detailInfoResult and returns whether another page follows.
        int page = 1;
        List<DetailInfo> detailInfoResult = new ArrayList<>(1);
        boolean hasNext;
        do {
            int sleepCount = 0;
            try {
                String detailRequest = RequestPacker.detailRequest("4013", accNo, transDateStr, page);
                logger.info("平安银行[4013接口]回单查询请求: \n" + detailRequest);
                // sleepCount is reset for every page, so each page gets its own resend budget; a
                // null result after exhausted resends ends paging.
                String detailResponse = doQuest4013(detailRequest, handleRequest.getBankLoginId(), sleepCount);
                if (EBGStringUtils.isNotEmpty(detailResponse)) {
                    logger.info("平安银行[4013接口]回单查询响应: \n" + detailResponse);
                    ReceiptInfo receiptInfo = ResponseParser.responseParser(detailResponse);
                    hasNext = ResponseParser.detailParser(detailInfoResult, receiptInfo.getXmlStr(), false);
                    page++;
                } else {
                    hasNext = false;
                }
            } catch (Throwable e) {
                // Any throwable, parse errors included, is logged and ends paging, keeping the
                // pages already collected.
                logger.error("4013-ERROR:" + e.getMessage(), e);
                hasNext = false;
            }
        } while (hasNext);

        logger.info("平安银行[4013接口]交易明细条数:" + detailInfoResult.size());

        // Same paging for ELC009 receipts.
        int elc009Page = 1;
        List<DetailInfo> elc009Result = new ArrayList<>(1);
        boolean elc009HasNext;
        do {
            String elc009Request = RequestPacker.elc009ReceiptRequest(PABDCConstants.TRANSCODE_ELC009, accNo, transDateStr, elc009Page);
            logger.info("平安银行[ELC009接口]回单查询请求: \n" + elc009Request);
            int sleepCount = 0;
            try {
                String elc009Response = doQuestELC009(elc009Request, handleRequest.getBankLoginId(), sleepCount);
                if (EBGStringUtils.isNotEmpty(elc009Response)) {
                    logger.info("平安银行[elc009接口]回单查询响应: \n" + elc009Response);
                    ReceiptInfo receiptInfo = ResponseParser.responseParser(elc009Response);
                    elc009HasNext = ResponseParser.elc009Parser(elc009Result, receiptInfo.getXmlStr());
                    logger.info("elc009Result size : " + elc009Result.size());
                    elc009Page++;
                } else {
                    elc009HasNext = false;
                }
            } catch (Throwable e) {
                logger.error("ELC009-ERROR:" + e.getMessage(), e);
                elc009HasNext = false;
            }
        } while (elc009HasNext);
        logger.info("平安银行[ELC009接口]交易明细条数:" + elc009Result.size());

        // The longer list becomes the inner loop. With more receipts than details, each detail is
        // the outer item and stops at its first matching receipt; otherwise each receipt is the
        // outer item and is tried against every detail. Example: 5 receipts and 3 details put the
        // details outside, giving at most 3 matches.
        if (elc009Result.size() > detailInfoResult.size()) {
            doELCReceiptDownload(false, detailInfoResult, elc009Result, accNo, transDateStr, existMap, detailList, handleRequest, true);
        } else {
            doELCReceiptDownload(true, elc009Result, detailInfoResult, accNo, transDateStr, existMap, detailList, handleRequest, false);
        }

        EBContext.getContext().setType("");
        return detailList;
    }

    /**
     * Pairs ELC009 receipts with 4013 details on equal HostTrace and DcFlag, names each pair using
     * the detail's abstract, reuses a stored record when existMap holds that name, and otherwise
     * gets the file through ELC010 and FILE03. Results are appended to the caller's detailList;
     * any failure for one pair is logged and skips that pair.
     */
    public void doELCReceiptDownload(boolean firstIsReceipt, List<DetailInfo> firstList, List<DetailInfo> twoList, String accNo, String transDateStr, Map<String, DownloadListDetail> existMap, List<DownloadListDetail> detailList, BankReceiptHandleRequest handleRequest, boolean isBreak) throws Exception {
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(1);
        for (DetailInfo firstDetail : firstList) {
            for (DetailInfo twoDetail : twoList) {
                // firstIsReceipt: the first list holds the ELC009 receipts, the second the 4013 details
                DetailInfo elc009 = firstIsReceipt ? firstDetail : twoDetail;
                DetailInfo info = firstIsReceipt ? twoDetail : firstDetail;
                // Pairs that differ in trace or flag are passed over with no request.
                if (info.getHostTrace().equals(elc009.getHostTrace())
                        && info.getDcFlag().equals(elc009.getDcFlag())) {
                    try {
                        // The receipt object itself is changed, so a receipt matched again later
                        // is named with the latest detail's abstract.
                        elc009.setAbstractStr(info.getAbstractStr());
                        String newFileName = accNo + "_" + transDateStr + "_" + elc009.getHostTrace() + "_" + elc009.getDcFlag() + "_" + elc009.getAbstractStr() + ".pdf";
                        // The counter lives for one call. Example: three pairs with base b give
                        // b.pdf, b_0001.pdf and b_0002.pdf.
                        if (countMap.containsKey(newFileName)) {
                            int count = countMap.get(newFileName) + 1;
                            countMap.put(newFileName, count);
                            newFileName = accNo + "_" + transDateStr + "_" + elc009.getHostTrace() + "_" + elc009.getDcFlag() + "_" + elc009.getAbstractStr() + "_" + String.format("%04d", count) + ".pdf";
                        } else {
                            countMap.put(newFileName, 0);
                        }

                        // A stored match is reused with no request; the counter has already
                        // advanced, so later repeats still get the next suffix.
                        if (existMap.containsKey(newFileName)) {
                            DownloadListDetail detail = existMap.get(newFileName);
                            detailList.add(detail);
                            // With isBreak the outer detail stops at this first match; continue
                            // instead moves to the next inner item, the same as reaching the check
                            // below.
                            if (isBreak) {
                                break;
                            } else {
                                continue;
                            }
                        }
                        // ELC010 takes the receipt's SeqNo and ReceiptType, and its parsed reply
                        // supplies the file name and random password that FILE03 needs.
                        String elc010Request = RequestPacker.elc010ReceiptRequest(PABDCConstants.TRANSCODE_ELC010, accNo, transDateStr, elc009.getSeqNo(), elc009.getReceiptType());
                        int sleepCount = 0;
                        logger.info("平安银行[ELC010接口]回单查询请求: \n" + elc010Request);
                        String elc010Response = doQuestELC010(elc010Request, handleRequest.getBankLoginId(), sleepCount);
                        logger.info("平安银行[elc010接口]响应: \n" + elc010Response);
                        ReceiptInfo receiptInfo = ResponseParser.responseParser(elc010Response);
                        HistoryReceiptInfo fileInfo = ResponseParser.elc010Parser(receiptInfo.getXmlStr());
                        EBContext.getContext().setType("request");
                        String downFileRequest = RequestPacker.receiptDownloadRequest(fileInfo.getFileName(), fileInfo.getRandomPwd());
                        logger.info("文件下载接口[FILE03]查询报文: \n" + downFileRequest);
                        sleepCount = 0;
                        String downFileResponse = doQuestFile03(downFileRequest, handleRequest.getBankLoginId(), sleepCount);
                        EBContext.getContext().setType("response");
                        logger.info("FILE03的响应数据：" + downFileResponse);
                        ReceiptInfo downloadInfo = ResponseParser.responseParser(downFileResponse);
                        // A 000000 download adds a record named by the built name and linked to
                        // the bank file name; other codes add nothing.
                        if ("000000".equals(downloadInfo.getReturnCode())) {
                            DownloadListDetail detail = new DownloadListDetail();
                            detail.setFileName(newFileName);
                            detail.setFileLink(fileInfo.getFileName());
                            detailList.add(detail);
                        }
                    } catch (Throwable e) {
                        logger.error("ELC010-ERROR:" + e.getMessage(), e);
                    }
                    // After a fresh download attempt, isBreak ends the inner loop for this outer
                    // item.
                    if (isBreak) {
                        break;
                    }
                }
            }
        }
        // Clears the context type left at response by the last download.
        EBContext.getContext().setType("");
    }

    /**
     * Sends the request; when a non-empty response carries a retry message it waits and calls
     * itself with sleepCount + 1. Starting at 0, the waits are 1 s and 2 s, and a third retry
     * response returns null, so at most three sends. Empty responses come back unchanged without a
     * resend.
     */
    public String doQuest4013(String requestStr, String bankLoginId, int sleepCount) throws Exception {
        String detailResponse = SocketUtils.sendRequest(requestStr, bankLoginId);
        if (EBGStringUtils.isNotEmpty(detailResponse)) {
            if (ErrorCodeEnum.isContainRetryMsgByContent(detailResponse)) {
                if (sleepCount == 2) {
                    logger.info("平安银行[4013接口]查询响应: \n" + detailResponse);
                    return null;
                }
                // The wait grows linearly: sleepCount 0 waits 1000 ms, sleepCount 1 waits 2000 ms.
                Thread.sleep(1000 * (sleepCount + 1));
                return doQuest4013(requestStr, bankLoginId, sleepCount + 1);
            }
            return detailResponse;
        }
        return detailResponse;
    }

    /**
     * Same resend scheme as doQuest4013, used for ELC009 pages.
     */
    public String doQuestELC009(String requestStr, String bankLoginId, int sleepCount) throws Exception {
        String elc009Response = SocketUtils.sendRequest(requestStr, bankLoginId);
        if (EBGStringUtils.isNotEmpty(elc009Response)) {
            if (ErrorCodeEnum.isContainRetryMsgByContent(elc009Response)) {
                if (sleepCount == 2) {
                    logger.info("平安银行[elc009接口]回单查询响应: \n" + elc009Response);
                    return null;
                }
                Thread.sleep(1000 * (sleepCount + 1));
                return doQuestELC009(requestStr, bankLoginId, sleepCount + 1);
            }
            return elc009Response;
        }
        return elc009Response;
    }

    /**
     * Same resend scheme as doQuest4013, used for ELC010 lookups.
     */
    public String doQuestELC010(String requestStr, String bankLoginId, int sleepCount) throws Exception {
        String elc010Response = SocketUtils.sendRequest(requestStr, bankLoginId);
        if (EBGStringUtils.isNotEmpty(elc010Response)) {
            if (ErrorCodeEnum.isContainRetryMsgByContent(elc010Response)) {
                if (sleepCount == 2) {
                    logger.info("平安银行[elc010接口]回单查询响应: \n" + elc010Response);
                    return null;
                }
                Thread.sleep(1000 * (sleepCount + 1));
                return doQuestELC010(requestStr, bankLoginId, sleepCount + 1);
            }
            return elc010Response;
        }
        return elc010Response;
    }

    /**
     * Same resend scheme, used for FILE03; it logs the request on every attempt and returns null
     * after exhausted resends without logging the response.
     */
    public String doQuestFile03(String requestStr, String bankLoginId, int sleepCount) throws Exception {
        logger.info("文件下载接口[FILE03]查询报文: \n" + requestStr);
        String downFileResponse = SocketUtils.sendRequest(requestStr, bankLoginId);
        if (EBGStringUtils.isNotEmpty(downFileResponse)) {
            if (ErrorCodeEnum.isContainRetryMsgByContent(downFileResponse)) {
                if (sleepCount == 2) {
                    return null;
                }
                Thread.sleep(1000 * (sleepCount + 1));
                return doQuestFile03(requestStr, bankLoginId, sleepCount + 1);
            }
            return downFileResponse;
        }
        return downFileResponse;
    }

    /**
     * Builds today's list: pages 4013 details, names each entry, reuses stored records from
     * existMap, and otherwise asks ELC008 for that entry's PDF and downloads it with FILE03. A
     * failure while paging aborts the whole method as a ReceiptException; a failure for one entry
     * is logged and only skips it.
     */
    public List<DownloadListDetail> doJob_today(DownloadListTask task, String transDate, String accNo, Map<String, DownloadListDetail> existMap) {
        int page = 1;
        List<DownloadListDetail> detailList = new ArrayList<>(16);
        List<DetailInfo> result = new ArrayList<>(1);
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(1);
        try {
            // Waits 10 seconds before the first query, so every run of this path takes at least
            // that long.
            Thread.sleep(10000);
            boolean hasNext;
            do {
                // Here 4013 is called through SocketUtils directly, without a resend helper, and
                // detailParser gets true instead of false.
                String detailRequest = RequestPacker.detailRequest("4013", accNo, transDate, page);
                logger.info("平安银行[4013接口]回单查询请求: \n" + detailRequest);
                String detailResponse = SocketUtils.sendRequest(detailRequest, task.getBankLoginId());
                logger.info("平安银行[4013接口]回单查询响应: \n" + detailResponse);
                ReceiptInfo receiptInfo = ResponseParser.responseParser(detailResponse);
                hasNext = ResponseParser.detailParser(result, receiptInfo.getXmlStr(), true);
                page++;
            } while (hasNext);
            for (DetailInfo info : result) {
                // Same naming and counter scheme as doBiz uses, so these names match the keys it
                // rebuilt.
                String newFileName = accNo + "_" + transDate + "_" + info.getHostTrace() + "_" + info.getDcFlag() + "_" + info.getAbstractStr() + ".pdf";
                if (countMap.containsKey(newFileName)) {
                    int count = countMap.get(newFileName) + 1;
                    countMap.put(newFileName, count);
                    newFileName = accNo + "_" + transDate + "_" + info.getHostTrace() + "_" + info.getDcFlag() + "_" + info.getAbstractStr() + "_" + String.format("%04d", count) + ".pdf";
                } else {
                    countMap.put(newFileName, 0);
                }
                if (existMap.containsKey(newFileName)) {
                    DownloadListDetail detail = existMap.get(newFileName);
                    detailList.add(detail);
                    continue;
                }
                try {
                    // ELC008 is built from the whole detail entry, not from a sequence number.
                    String todayReceiptRequest = RequestPacker.todayReceiptRequest("ELC008", accNo, info);
                    logger.info("平安银行 当日PDF回单文件查询接口[ELC008] 查询请求: \n" + todayReceiptRequest);
                    String todayReceiptResponse = SocketUtils.sendRequest(todayReceiptRequest, task.getBankLoginId());
                    logger.info("平安银行 当日PDF回单文件查询接口[ELC008] 查询响应: \n" + todayReceiptResponse);
                    ReceiptInfo receiptInfo = ResponseParser.responseParser(todayReceiptResponse);
                    TodayReceiptInfo todayReceiptInfo = ResponseParser.todayReceiptParser(receiptInfo.getXmlStr());
                    String downFileRequest = RequestPacker.receiptDownloadRequest(todayReceiptInfo.getFileName(), todayReceiptInfo.getRandomPwd());
                    logger.info("平安银行[FILE03接口]回单下载请求: \n" + downFileRequest);
                    String downFileResponse = SocketUtils.sendRequest(downFileRequest, task.getBankLoginId());
                    logger.info("平安银行[FILE03接口]回单下载响应：" + downFileResponse);
                    ReceiptInfo downloadInfo = ResponseParser.responseParser(downFileResponse);

                    // On success the record gets the built name, the bank file link and the task
                    // date, then the loop pauses 1 second before the next entry.
                    if ("000000".equals(downloadInfo.getReturnCode())) {
                        logger.info("平安银行[FILE03接口]下载电子回单文件[" + todayReceiptInfo.getFileName() + "]成功");
                        DownloadListDetail detail = new DownloadListDetail();
                        detail.setFileLink(todayReceiptInfo.getFileName());
                        detail.setFileName(newFileName);
                        detail.setTransDate(task.getTransDate());
                        detailList.add(detail);
                        Thread.sleep(1000);
                    } else {
                        // The catch just below takes and logs this throw, so a failed FILE03 only
                        // skips this entry.
                        throw new ReceiptException(String.format(ResManager.loadKDString("平安银行[FILE03接口]下载电子回单文件[%1$s]失败。响应码%2$s，返回描述%3$s。",
                                "BankReceiptFetchListImpl_7", "ebg-receipt-banks-pab-dc", new Object[0]),
                                todayReceiptInfo.getFileName(), downloadInfo.getReturnCode(), downloadInfo.getReturnMsg()));
                    }
                } catch (Throwable e) {
                    logger.error("ELC008-ERROR:" + e.getMessage(), e);
                }

            }
            return detailList;
        } catch (Exception e) {
            // Errors while paging or during the initial wait are wrapped here.
            throw new ReceiptException(e);
        }
    }

    /**
     * ELC009-only history path: keeps stored records whose name ends with ELC009.pdf and that were
     * uploaded, queues every other record of the task for deletion, pages ELC009, and names and
     * downloads each receipt through the six-argument doELCReceiptDownload. The queued deletions
     * run after the downloads in one batch call.
     */
    public List<DownloadListDetail> queryReceiptByELC009No4013(BankReceiptHandleRequest handleRequest) throws Exception {
        // Flags the shared context not to write response logs; this method does not reset the
        // flag.
        EBContext.getContext().setRemoveWriteResponseLog(true);
        List<DownloadListDetail> detailList = new ArrayList<>(16);
        String accNo = handleRequest.getAccNo();
        String transDateStr = handleRequest.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        int elc009Page = 1;
        List<DetailInfo> elc009Result = new ArrayList<>(1);
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(handleRequest.getTaskId());

        Map<String, DownloadListDetail> existMap = Maps.newHashMapWithExpectedSize(1);
        List<Long> deleteIdList = new ArrayList<>(1);
        for (DownloadListDetail detail : downloadListDetails) {
            String fileName = detail.getFileName();
            // Names in the plain .pdf form used by the other paths never match here, so their
            // records are deleted; the stored name itself, not a rebuilt one, becomes the key.
            if (!fileName.endsWith("ELC009.pdf")) {
                deleteIdList.add(detail.getId());
                continue;
            }
            // Uploaded ELC009 records become reusable keys; records not yet uploaded are deleted,
            // and since their names are absent from existMap those receipts are downloaded again.
            if (detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
                existMap.put(detail.getFileName(), detail);
            } else {
                deleteIdList.add(detail.getId());
            }
        }
        boolean elc009HasNext;
        do {
            String elc009Request = RequestPacker.elc009ReceiptRequest(PABDCConstants.TRANSCODE_ELC009, accNo, transDateStr, elc009Page);
            logger.info("平安银行[ELC009接口]回单查询请求: \n" + elc009Request);
            int sleepCount = 0;
            try {
                String elc009Response = doQuestELC009(elc009Request, handleRequest.getBankLoginId(), sleepCount);
                if (EBGStringUtils.isNotEmpty(elc009Response)) {
                    logger.info("平安银行[elc009接口]回单查询响应: \n" + elc009Response);
                    ReceiptInfo receiptInfo = ResponseParser.responseParser(elc009Response);
                    elc009HasNext = ResponseParser.elc009Parser(elc009Result, receiptInfo.getXmlStr());
                    logger.info("elc009Result size : " + elc009Result.size());
                    elc009Page++;
                } else {
                    elc009HasNext = false;
                }
            } catch (Throwable e) {
                logger.error("ELC009-ERROR:" + e.getMessage(), e);
                elc009HasNext = false;
            }
        } while (elc009HasNext);
        logger.info("平安银行[ELC009接口]交易明细条数:" + elc009Result.size());

        // Downloads run before the deletions below.
        doELCReceiptDownload(elc009Result, accNo, transDateStr, existMap, detailList, handleRequest);
        if (deleteIdList.size() > 0) {
            downloadListDetailService.deleteById(deleteIdList);
        }
        return detailList;
    }

    /**
     * Names each ELC009 receipt with packFileName from its own trace, SeqNo and flag, with no 4013
     * pairing, reuses stored records by that name, and otherwise fetches through ELC010 and
     * FILE03. Per-receipt errors are logged and skipped; results are appended to the caller's
     * detailList.
     */
    public void doELCReceiptDownload(List<DetailInfo> detailInfos, String accNo, String transDateStr, Map<String, DownloadListDetail> existMap, List<DownloadListDetail> detailList, BankReceiptHandleRequest handleRequest) throws Exception {
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(1);
        for (DetailInfo elc009 : detailInfos) {
            try {
                // HostTrace is passed as vchNo and SeqNo as vchSeq; one countMap is shared for the
                // whole list so repeats are numbered.
                String newFileName = packFileName(accNo, transDateStr, elc009.getHostTrace(), elc009.getSeqNo(), elc009.getDcFlag(), countMap);
                if (existMap.containsKey(newFileName)) {
                    DownloadListDetail detail = existMap.get(newFileName);
                    detailList.add(detail);
                    continue;
                }
                String elc010Request = RequestPacker.elc010ReceiptRequest(PABDCConstants.TRANSCODE_ELC010, accNo, transDateStr, elc009.getSeqNo(), elc009.getReceiptType());
                int sleepCount = 0;
                logger.info("平安银行[ELC010接口]回单查询请求: \n" + elc010Request);
                String elc010Response = doQuestELC010(elc010Request, handleRequest.getBankLoginId(), sleepCount);
                logger.info("平安银行[elc010接口]响应: \n" + elc010Response);
                ReceiptInfo receiptInfo = ResponseParser.responseParser(elc010Response);
                HistoryReceiptInfo fileInfo = ResponseParser.elc010Parser(receiptInfo.getXmlStr());
                EBContext.getContext().setType("request");
                String downFileRequest = RequestPacker.receiptDownloadRequest(fileInfo.getFileName(), fileInfo.getRandomPwd());
                logger.info("文件下载接口[FILE03]查询报文: \n" + downFileRequest);
                sleepCount = 0;
                String downFileResponse = doQuestFile03(downFileRequest, handleRequest.getBankLoginId(), sleepCount);
                EBContext.getContext().setType("response");
                logger.info("FILE03的响应数据：" + downFileResponse);
                ReceiptInfo downloadInfo = ResponseParser.responseParser(downFileResponse);
                if ("000000".equals(downloadInfo.getReturnCode())) {
                    DownloadListDetail detail = new DownloadListDetail();
                    detail.setFileName(newFileName);
                    detail.setFileLink(fileInfo.getFileName());
                    detailList.add(detail);
                }
            } catch (Throwable e) {
                logger.error("ELC010-ERROR:" + e.getMessage(), e);
            }
        }
        EBContext.getContext().setType("");
    }

    /**
     * Builds accNo_date_vchNo_cdFlag_vchSeq, adds a four-digit repeat counter kept in countMap,
     * and ends with _ELC009.pdf. Example: the first call with base a_d_t_f_s gives
     * a_d_t_f_s_ELC009.pdf; a second identical call stores 1 and gives a_d_t_f_s_0001_ELC009.pdf.
     * The flag comes before the sequence in the name, the reverse of the parameter order.
     */
    public String packFileName(String accNo, String transDateStr, String vchNo, String vchSeq, String cdFlag, Map<String, Integer> countMap) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(accNo).append("_");
        fileName.append(transDateStr).append("_");
        fileName.append(vchNo).append("_");
        fileName.append(cdFlag).append("_");
        fileName.append(vchSeq);
        if (countMap.containsKey(fileName.toString())) {
            int recount = countMap.get(fileName.toString());
            countMap.put(fileName.toString(), recount + 1);
            fileName.append("_").append(String.format("%04d", recount + 1));
        } else {
            countMap.put(fileName.toString(), 0);
        }
        // This suffix is what queryReceiptByELC009No4013 requires of stored names for them to be
        // reused.
        fileName.append("_").append("ELC009.pdf");
        return fileName.toString();
    }

    /**
     * Returns null; no developer is given.
     */
    public String getDeveloper() {
        return null;
    }

    /**
     * Fixed code identifying this handler.
     */
    public String getBizCode() {
        return "PAB_DC_BankReceiptFetchList";
    }

    /**
     * Localized description looked up under key BankReceiptFetchListImpl_5.
     */
    public String getBizDesc() {
        return ResManager.loadKDString("获取平安银行直连版回单文件列表", "BankReceiptFetchListImpl_5",
                "ebg-receipt-banks-pab-dc", new Object[0]);
    }

    /**
     * Returns false in a test environment and true otherwise.
     */
    public boolean isBreak() {
        if (FileCommonUtils.isTestEnv()) {
            return false;
        }
        return true;
    }
}
