/*
 * One test a job of ../shared/JOBS.md, then the rules the jobs rest on. The handlers run as the host
 * runner joins them, against the bank front-end stand-in on free loopback ports, with receipts and
 * settings written for each test's dates.
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import standin.BankFrontEnd;
import standin.HostRunner;

class BankReceiptJobsTest {
    private static final String ACC = "6222000011112222";
    /**
     * Read once when the class loads; RECENT is five days earlier, inside the 15-day range where
     * pathFollowsDateAndCode still expects the list query.
     */
    private static final LocalDate TODAY = LocalDate.now();
    private static final LocalDate RECENT = TODAY.minusDays(5);

    /**
     * A fresh folder for each test holds receipts.txt, t.properties and the backup and bank
     * folders.
     */
    @TempDir
    Path dir;
    private BankFrontEnd bank;
    private HostRunner host;

    /**
     * The BankFrontEnd is closed after each test; start also calls this method, so a test that
     * starts twice frees the first ports.
     */
    @AfterEach
    void stopBank() throws IOException {
        if (bank != null) {
            bank.close();
        }
    }

    /**
     * A null request and a request without a status are accepted by neither handler; PROCESSING
     * selects only the list handler, and DOWNLOADING selects only the download handler.
     */
    @Test
    void eachHandlerMatchesOnlyItsStatus() {
        IBankReceiptHandle fetch = new BankReceiptFetchListImpl();
        IBankReceiptHandle download = new BankReceiptDownloadImpl();
        BankReceiptHandleRequest request = new BankReceiptHandleRequest();
        assertFalse(fetch.match(null) || download.match(null));
        assertFalse(fetch.match(request) || download.match(request));
        request.setTaskStatus(TaskStatus.PROCESSING.getId());
        assertTrue(fetch.match(request) && !download.match(request));
        request.setTaskStatus(TaskStatus.DOWNLOADING.getId());
        assertTrue(!fetch.match(request) && download.match(request));
        assertEquals("PAB_DC_BankReceiptFetchList", fetch.getBizCode());
        assertEquals("平安银行直连版回单文件下载", download.getBizDesc());
    }

    /**
     * Both rows share trace HT1 and flag D. On today's date the names are trace_flag_abstract, the
     * reused uploaded entry comes first as the same object, and the repeat gets _0001 before .pdf,
     * while its link is built from trace, flag, SeqNo 0002 and type.
     */
    @Test
    void listsTodayReceiptsNumberingRepeatsAndReusingUploadedOnes() throws IOException {
        start("ELC009", "sftp", 0, row(TODAY, "HT1,D,货款,0001,hzd"), row(TODAY, "HT1,D,货款,0002,hzd"));
        DownloadListTask task = task(TODAY);
        DownloadListDetail uploaded = store(task, name(TODAY, "HT1_D_货款.pdf"), true);

        List<DownloadListDetail> listed = host.fetchList(task);
        assertEquals(List.of(name(TODAY, "HT1_D_货款.pdf"), name(TODAY, "HT1_D_货款_0001.pdf")), names(listed));
        assertSame(uploaded, listed.get(0));
        assertEquals(link(TODAY, "HT1_D_0001_hzd"), listed.get(1).getFileLink());
    }

    /**
     * Past ELC009 names are trace_flag_seq_ELC009.pdf; the duplicate HT2 row gets _0001 after the
     * sequence number, as in HT2_C_0002_0001_ELC009.pdf.
     */
    @Test
    void listsPastReceiptsWithELC009ReusingOnlyUploadedELC009Entries() throws IOException {
        start("ELC009", "sftp", 0, row(RECENT, "HT1,D,货款,0001,hzd"), row(RECENT, "HT2,C,退款,0002,hzd"), row(RECENT, "HT2,C,退款,0002,hzd"));
        DownloadListTask task = task(RECENT);
        DownloadListDetail uploaded = store(task, name(RECENT, "HT1_D_0001_ELC009.pdf"), true);
        store(task, name(RECENT, "HT2_C_0002_ELC009.pdf"), false);
        store(task, name(RECENT, "HT1_D_货款.pdf"), true);

        List<DownloadListDetail> listed = host.handle(task, TaskStatus.PROCESSING);
        assertEquals(List.of(name(RECENT, "HT1_D_0001_ELC009.pdf"), name(RECENT, "HT2_C_0002_ELC009.pdf"), name(RECENT, "HT2_C_0002_0001_ELC009.pdf")), names(listed));
        assertSame(uploaded, listed.get(0));
        assertEquals(link(RECENT, "HT2_C_0002_hzd"), listed.get(2).getFileLink());
        // After PROCESSING, the store holds only the reused entry: the not-uploaded ELC009 entry
        // and the uploaded abstract-named entry are gone.
        assertEquals(List.of(uploaded), host.detailService.selectByRefId(task.getId()));
    }

    /**
     * Three rows give a 4013 page of two plus a second page, since pageSize is 2. Each name comes
     * from the 4013 record, and each link comes from the ELC009 record with the same trace and
     * flag, as HT3 D gives HT3_D_0003_hzd.
     */
    @Test
    void pairsDetailsWithELC009ReceiptsOnTraceAndFlag() throws IOException {
        start("ELC009+4013", "sftp", 0, row(RECENT, "HT1,D,货款,0001,hzd"), row(RECENT, "HT2,C,退款,0002,hzd"), row(RECENT, "HT3,D,利息,0003,hzd"));
        List<DownloadListDetail> listed = host.fetchList(task(RECENT));
        assertEquals(List.of(name(RECENT, "HT1_D_货款.pdf"), name(RECENT, "HT2_C_退款.pdf"), name(RECENT, "HT3_D_利息.pdf")), names(listed));
        assertEquals(link(RECENT, "HT3_D_0003_hzd"), listed.get(2).getFileLink());
    }

    /**
     * The fzhhd row yields no archive, so the only listed name is the hzd ELC002 zip; of the
     * stored entries, only the PAB-prefixed link name survives.
     */
    @Test
    void listsRecentArchivesWithListQuerySkippingFzhhd() throws IOException {
        start("ELC002", "sftp", 0, row(RECENT, "HT1,D,货款,0001,hzd"), row(RECENT, "HT2,C,退款,0002,fzhhd"));
        DownloadListTask task = task(RECENT);
        DownloadListDetail bankNamed = store(task, link(RECENT, "HT9_D_0009_hzd"), true);
        store(task, name(RECENT, "HT9_D_货款.pdf"), true);

        List<DownloadListDetail> listed = host.handle(task, TaskStatus.PROCESSING);
        assertEquals(List.of("PAB_" + ACC + "_" + day(RECENT) + "_hzd_ELC002_1_HD.zip"), names(listed));
        assertEquals(List.of(bankNamed), host.detailService.selectByRefId(task.getId()));
    }

    /**
     * With no receipt rows, the list query finds nothing and the task fails.
     */
    @Test
    void emptyListFailsTheTask() throws IOException {
        start("ELC002", "sftp", 0);
        ReceiptException e = assertThrows(ReceiptException.class, () -> host.fetchList(task(RECENT)));
        assertTrue(e.getMessage().contains("本次任务获取的回单文件列表为空"));
    }

    /**
     * With busyCount 2, the third send succeeds; with busyCount 3, every send is answered busy,
     * and the list comes back empty rather than failing.
     */
    @Test
    void resendsWhileBankIsBusyAndGivesUpAfterThreeSends() throws IOException {
        start("ELC009", "sftp", 2, row(RECENT, "HT1,D,货款,0001,hzd"));
        assertEquals(List.of(name(RECENT, "HT1_D_0001_ELC009.pdf")), names(host.fetchList(task(RECENT))));

        start("ELC009", "sftp", 3, row(RECENT, "HT1,D,货款,0001,hzd"));
        assertEquals(List.of(), host.fetchList(task(RECENT)));
    }

    /**
     * Fifteen days back still uses the list query and its _HD.zip name; sixteen days back falls to
     * per-receipt names built from the abstract.
     */
    @Test
    void pathFollowsDateAndCode() throws IOException {
        LocalDate last = TODAY.minusDays(15);
        LocalDate old = TODAY.minusDays(16);
        start("ELC002", "sftp", 0, row(last, "HT1,D,货款,0001,hzd"), row(old, "HT2,C,退款,0002,hzd"));
        assertTrue(host.fetchList(task(last)).get(0).getFileName().endsWith("_HD.zip"));
        assertEquals(List.of(name(old, "HT2_C_退款.pdf")), names(host.fetchList(task(old))));
    }

    /**
     * The download step returns the entries in list order, and the backup folder holds the same
     * names.
     */
    @Test
    void downloadsListedFilesOverSftpUnderTheirListNames() throws IOException {
        start("ELC009", "sftp", 0, row(RECENT, "HT1,D,货款,0001,hzd"), row(RECENT, "HT2,C,退款,0002,hzd"));
        DownloadListTask task = task(RECENT);
        host.fetchList(task);
        List<String> expected = List.of(name(RECENT, "HT1_D_0001_ELC009.pdf"), name(RECENT, "HT2_C_0002_ELC009.pdf"));
        assertEquals(expected, names(host.handle(task, TaskStatus.DOWNLOADING)));
        assertEquals(new TreeSet<>(expected), backup(RECENT));
    }

    /**
     * The F00101 archive is unpacked into per-receipt PAB_ files. Names are compared as sets
     * because their order is not asserted, and afterwards the task's store holds only the archive
     * entry.
     */
    @Test
    void unpacksArchivesDroppingPdfAndUploadedEntries() throws IOException, InterruptedException {
        start("F00101", "sftp", 0, row(RECENT, "HT1,D,货款,0001,hzd"), row(RECENT, "HT2,C,退款,0002,hzd"));
        DownloadListTask task = task(RECENT);
        DownloadListDetail archive = host.fetchList(task).get(0);
        store(task, name(RECENT, "HT1_D_货款.pdf"), false);
        store(task, link(RECENT, "HT3_D_0003_hzd"), true);

        List<String> expected = List.of(link(RECENT, "HT1_D_0001_hzd"), link(RECENT, "HT2_C_0002_hzd"));
        assertEquals(new TreeSet<>(expected), new TreeSet<>(names(host.handle(task, TaskStatus.DOWNLOADING))));
        assertEquals(new TreeSet<>(expected), backup(RECENT));
        assertEquals(List.of(archive), host.detailService.selectByRefId(task.getId()));
        // The last entry is uploaded, so it never reaches download, yet the channel is closed.
        assertFalse(sftpSessionOpen());
    }

    /**
     * With the bank_login setting, files are copied out of the bankFileDir folder rather than
     * fetched over SFTP.
     */
    @Test
    void downloadsThroughBankLogin() throws IOException {
        start("ELC009", "bank_login", 0, row(RECENT, "HT1,D,货款,0001,hzd"));
        DownloadListTask task = task(RECENT);
        host.fetchList(task);
        assertEquals(List.of(name(RECENT, "HT1_D_0001_ELC009.pdf")), names(host.handle(task, TaskStatus.DOWNLOADING)));
        assertEquals(new TreeSet<>(List.of(name(RECENT, "HT1_D_0001_ELC009.pdf"))), backup(RECENT));
    }

    /**
     * Removing HT2's file from the bank folder makes its download fail; only HT1 is returned, and
     * HT2's saved entry is deleted from the store.
     */
    @Test
    void deletesTheEntryOfAFileThatFailsAndReturnsTheOthers() throws IOException {
        start("ELC009", "sftp", 0, row(RECENT, "HT1,D,货款,0001,hzd"), row(RECENT, "HT2,C,退款,0002,hzd"));
        DownloadListTask task = task(RECENT);
        List<DownloadListDetail> listed = host.fetchList(task);
        Files.delete(dir.resolve("bank").resolve(link(RECENT, "HT2_C_0002_hzd")));

        assertEquals(List.of(name(RECENT, "HT1_D_0001_ELC009.pdf")), names(host.handle(task, TaskStatus.DOWNLOADING)));
        assertEquals(listed.subList(0, 1), host.detailService.selectByRefId(task.getId()));
    }

    /**
     * Starts the bank stand-in on free ports with the given receipt lines, writes the settings of
     * bank login t, and makes a new host.
     */
    private void start(String code, String way, int busy, String... rows) throws IOException {
        // Any previous BankFrontEnd is closed first, so each start runs on a fresh instance.
        stopBank();
        Files.write(dir.resolve("receipts.txt"), List.of(rows));
        Properties settings = new Properties();
        // Port 0 lets BankFrontEnd choose free ports, which replace these values before the file
        // is written. pageSize 2 makes three rows span two pages, and busyCount is the number of
        // busy replies sent before a real one.
        String[] pairs = {"queryReceiptInt", code, "ip", "127.0.0.1", "port", "0", "receiptAchieveWay", way,
            "ftpIp", "127.0.0.1", "ftpPort", "0", "ftpUser", "pab", "ftpPassword", "secret", "ftpPath", "/",
            "backupRoot", dir.resolve("backup").toString(), "dataFile", dir.resolve("receipts.txt").toString(),
            "bankFileDir", dir.resolve("bank").toString(), "pageSize", "2", "busyCount", String.valueOf(busy)};
        for (int i = 0; i < pairs.length; i += 2) {
            settings.setProperty(pairs[i], pairs[i + 1]);
        }
        bank = new BankFrontEnd(settings).start();
        settings.setProperty("port", String.valueOf(bank.tcpPort()));
        settings.setProperty("ftpPort", String.valueOf(bank.sftpPort()));
        // The file name t is the bank login id that task() passes to the host.
        try (Writer out = Files.newBufferedWriter(dir.resolve("t.properties"))) {
            settings.store(out, null);
        }
        // Set before the HostRunner is made, so that the host reads this folder's settings.
        System.setProperty("ebg.settings.dir", dir.toString());
        host = new HostRunner();
    }

    private DownloadListTask task(LocalDate date) {
        return host.createTask("t", ACC, date);
    }

    /**
     * Saves an entry for the task and returns that same object, so tests can check reuse with
     * assertSame.
     */
    private DownloadListDetail store(DownloadListTask task, String fileName, boolean uploaded) {
        DownloadListDetail detail = new DownloadListDetail();
        detail.setRefId(task.getId());
        detail.setFileName(fileName);
        detail.setUploadFlag(uploaded ? UploadStatusEnum.UPLOAD_SUCCESS.getId() : UploadStatusEnum.NOT_UPLOAD.getId());
        host.detailService.save(detail);
        return detail;
    }

    private static String day(LocalDate date) {
        return date.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * Builds a line of the form account,yyyyMMdd,trace,flag,abstract,seq,type, for example
     * 6222000011112222,<day>,HT1,D,货款,0001,hzd.
     */
    private static String row(LocalDate date, String receipt) {
        return ACC + "," + day(date) + "," + receipt;
    }

    /**
     * Prefixes account and day, so name(d, "HT1_D_货款.pdf") gives
     * 6222000011112222_<day>_HT1_D_货款.pdf.
     */
    private static String name(LocalDate date, String rest) {
        return ACC + "_" + day(date) + "_" + rest;
    }

    /**
     * link(d, "HT1_D_0001_hzd") gives PAB_6222000011112222_<day>_HT1_D_0001_hzd.pdf, the name
     * under which the bank folder holds a file.
     */
    private static String link(LocalDate date, String rest) {
        return "PAB_" + name(date, rest) + ".pdf";
    }

    private static List<String> names(List<DownloadListDetail> details) {
        List<String> names = new ArrayList<>();
        details.forEach(detail -> names.add(detail.getFileName()));
        return names;
    }

    /**
     * Waits up to 5 s for the SFTP sessions of this JVM to end; true when one is still open.
     */
    private static boolean sftpSessionOpen() throws InterruptedException {
        // Makes 50 checks, 100 ms apart; a session counts as open while any live thread's name
        // starts with Connect thread.
        for (int i = 0; i < 50; i++) {
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Connect thread"))) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    private TreeSet<String> backup(LocalDate date) throws IOException {
        // The backup folder uses the ISO date with dashes, unlike day(); a missing folder throws
        // NoSuchFileException, and a TreeSet drops order.
        try (var files = Files.list(dir.resolve("backup").resolve("PAB_DC").resolve(ACC).resolve(date.toString()))) {
            return files.map(file -> file.getFileName().toString()).collect(TreeSet::new, TreeSet::add, TreeSet::addAll);
        }
    }
}
