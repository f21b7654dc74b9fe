/*
 * Sends one message to the bank's front-end machine of a bank login over TCP and reads the whole
 * reply, both in PABDCConstants.ENCODING.
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt.util;

import java.io.IOException;
import java.net.Socket;

import kd.ebg.receipt.banks.pab.dc.service.receipt.PABDCCommConfig;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

public class SocketUtils {

    public static String sendRequest(String message, String bankLoginId) throws IOException {
        PABDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(PABDCCommConfig.class, bankLoginId);
        try (Socket socket = new Socket(config.getIp(), config.getPort())) {
            socket.getOutputStream().write(message.getBytes(RequestPacker.CHARSET));
            socket.getOutputStream().flush();
            return new String(socket.getInputStream().readAllBytes(), RequestPacker.CHARSET);
        }
    }
}
