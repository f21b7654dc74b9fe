/*
 * Stand-in for the host's SFTP helper, over JSch, with the bank login's BankFtpProperties.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;

import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

public class SFTPUtils {
    private static final SFTPUtils INSTANCE = new SFTPUtils();

    public static SFTPUtils getInstance() {
        return INSTANCE;
    }

    public ChannelSftp getSftp(String bankLoginId) {
        BankFtpProperties properties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        try {
            Session session = new JSch().getSession(properties.getFtpUser(), properties.getFtpIp(), properties.getFtpPort());
            session.setPassword(properties.getFtpPassword());
            session.setConfig("StrictHostKeyChecking", "no");
            session.setDaemonThread(true);
            session.connect();
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            return channel;
        } catch (JSchException e) {
            throw new ReceiptException(e);
        }
    }

    public boolean isAbort(ChannelSftp channel) {
        return channel == null || !channel.isConnected();
    }

    /**
     * Fetches remoteDir/fileName into localDir under the same name; false when the server has no
     * such file.
     */
    public boolean downloadSingleFile(String remoteDir, String fileName, String localDir, ChannelSftp channel) {
        String remote = remoteDir.endsWith("/") ? remoteDir + fileName : remoteDir + "/" + fileName;
        try {
            channel.get(remote, localDir + File.separator + fileName);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    public void close(ChannelSftp channel) {
        if (channel == null) {
            return;
        }
        channel.disconnect();
        try {
            channel.getSession().disconnect();
        } catch (JSchException e) {
            // the session is already gone
        }
    }
}
