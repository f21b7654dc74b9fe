/*
 * Stand-in for the host's error text helper.
 */
package kd.ebg.receipt.common.core.utils;

public class ErrorMsgUtil {

    public static String getSFTPErrorMSG(String fileName, String message) {
        return "SFTP下载回单文件[" + fileName + "]失败：" + message;
    }
}
