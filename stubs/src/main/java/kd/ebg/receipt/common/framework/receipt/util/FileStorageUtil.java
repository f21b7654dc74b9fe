/*
 * Stand-in for the host's file storage: backup folders under the setting backupRoot of the
 * current bank login.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.File;

import kd.ebg.egf.common.context.EBContext;

public class FileStorageUtil {

    public static String getFileBakPathByAccNoAndDate(String bankVersionId, String accNo, String date) {
        String root = EBConfigBuilder.getInstance().getSettings(EBContext.getContext().getBankLoginID()).getProperty("backupRoot");
        File dir = new File(root, bankVersionId + File.separator + accNo + File.separator + date);
        dir.mkdirs();
        return dir.getPath();
    }
}
