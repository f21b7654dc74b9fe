/*
 * Stand-in for the host's bank-login file API: copies the named file out of the bank front-end
 * stand-in's file folder (setting bankFileDir of the current bank login).
 */
package kd.ebg.receipt.business.receipt.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

public class BankReceiptApiUtil {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptApiUtil.class);
    private final String accNo;
    private final LocalDate transDate;

    public BankReceiptApiUtil(String accNo, LocalDate transDate) {
        this.accNo = accNo;
        this.transDate = transDate;
    }

    /**
     * Copies fileName into localDir; false when the bank does not hold that file.
     */
    public boolean downloadReceiptFile(String fileName, String localDir) throws IOException {
        String bankFileDir = EBConfigBuilder.getInstance().getSettings(EBContext.getContext().getBankLoginID()).getProperty("bankFileDir");
        Path source = Paths.get(bankFileDir, fileName);
        logger.info("bank_login download of " + fileName + " for " + accNo + " on " + transDate);
        if (!Files.isRegularFile(source)) {
            return false;
        }
        Files.copy(source, Paths.get(localDir, fileName), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }
}
