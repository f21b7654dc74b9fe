/*
 * Stand-in for the bank's front-end machine: answers the plug-in's socket messages (4013, ELC009,
 * ELC010, ELC008, the list queries ELC002 and F00101, FILE03) from a data file of receipts, in the
 * header + GBK XML layout of RequestPacker, and serves the files FILE03 delivers over SFTP with
 * Apache MINA SSHD. Settings (the bank login's properties file): ip, port, ftpIp, ftpPort, ftpUser,
 * ftpPassword, bankFileDir, dataFile, pageSize, busyCount. A data line is: account, yyyyMMdd
 * date, host trace, debit/credit flag, abstract, sequence number, receipt type.
 * Start: BankFrontEnd <bankLoginId>
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

public class BankFrontEnd implements Closeable {
    private static final Charset GBK = Charset.forName("GBK");
    private static final byte[] BLANK_PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
    private final Properties settings;
    private final List<String[]> receipts = new ArrayList<>();
    private final Path fileDir;
    private final int pageSize;
    private final int busyCount;
    private int messages;
    private final SecureRandom random = new SecureRandom();
    /** Files announced by ELC008, ELC010 or a list query: name to random password. */
    private final Map<String, String> passwords = new HashMap<>();
    /** The receipts packed in each announced archive. */
    private final Map<String, List<String[]>> archives = new HashMap<>();
    private ServerSocket server;
    private SshServer sftp;

    public BankFrontEnd(Properties settings) throws IOException {
        this.settings = settings;
        for (String line : Files.readAllLines(Paths.get(settings.getProperty("dataFile")), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                receipts.add(line.trim().split("\\s*,\\s*"));
            }
        }
        fileDir = Files.createDirectories(Paths.get(settings.getProperty("bankFileDir")));
        pageSize = Integer.parseInt(settings.getProperty("pageSize", "10"));
        busyCount = Integer.parseInt(settings.getProperty("busyCount", "0"));
    }

    public static void main(String[] args) throws IOException {
        BankFrontEnd bank = new BankFrontEnd(EBConfigBuilder.getInstance().getSettings(args[0])).start();
        System.out.println("Bank front-end stand-in: messages on port " + bank.tcpPort() + ", SFTP on port " + bank.sftpPort()
                + ", " + bank.receipts.size() + " receipts. Ctrl-C stops it.");
    }

    public BankFrontEnd start() throws IOException {
        server = new ServerSocket(Integer.parseInt(settings.getProperty("port")), 50, InetAddress.getByName(settings.getProperty("ip")));
        new Thread(this::serve, "bank-front-end").start();
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost(settings.getProperty("ftpIp"));
        sftp.setPort(Integer.parseInt(settings.getProperty("ftpPort")));
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sftp.setPasswordAuthenticator((user, password, session) -> user.equals(settings.getProperty("ftpUser"))
                && password.equals(settings.getProperty("ftpPassword")));
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(fileDir.toAbsolutePath()));
        sftp.start();
        return this;
    }

    public int tcpPort() {
        return server.getLocalPort();
    }

    public int sftpPort() {
        return sftp.getPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        sftp.stop(true);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                byte[] header = in.readNBytes(122);
                String code = new String(header, 0, 6, GBK).trim();
                String body = new String(in.readNBytes(Integer.parseInt(new String(header, 6, 10, GBK))), GBK);
                String reply = answer(code, body);
                System.out.println("bank: " + code + " -> " + reply.substring(16, 22));
                socket.getOutputStream().write(reply.getBytes(GBK));
            } catch (Exception e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String answer(String code, String body) throws Exception {
        // The first busyCount messages after start get the busy reply EBB001, whatever their code
        // or content, and no other answer. With busyCount=2, messages 1 and 2 are refused and
        // message 3 is answered. With the default of 0, no message is refused. The bank, by
        // contrast, gives this reply only when it is actually busy.
        if (++messages <= busyCount) {
            return reply(code, "EBB001", "系统繁忙，请稍后重发", "");
        }
        Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(body))).getDocumentElement();
        String accNo = text(request, "AcctNo");
        switch (code) {
            case "4013":
            case "ELC009":
                return page(code, select(accNo, text(request, "BeginDate"), null, null, null), Integer.parseInt(text(request, "PageNo")));
            case "ELC010":
                return announce(code, select(accNo, text(request, "AcctDate"), null, null, text(request, "SeqNo")));
            case "ELC008":
                return announce(code, select(accNo, text(request, "AcctDate"), text(request, "HostTrace"), text(request, "DcFlag"), null));
            case "ELC002":
            case "F00101":
                return listArchives(code, accNo, text(request, "AcctDate"));
            case "FILE03":
                return deliver(text(request, "FileName"), text(request, "RandomPwd"));
            default:
                return reply(code, "E99999", "不支持的交易", "");
        }
    }

    /** The receipts of an account and date, narrowed by trace and flag or by sequence number where given. */
    private List<String[]> select(String accNo, String date, String hostTrace, String dcFlag, String seqNo) {
        List<String[]> result = new ArrayList<>();
        for (String[] r : receipts) {
            if (r[0].equals(accNo) && r[1].equals(date) && (hostTrace == null || r[2].equals(hostTrace) && r[3].equals(dcFlag))
                    && (seqNo == null || r[5].equals(seqNo))) {
                result.add(r);
            }
        }
        return result;
    }

    private String page(String code, List<String[]> rows, int page) {
        StringBuilder body = new StringBuilder("<HasNext>").append(page * pageSize < rows.size() ? "Y" : "N").append("</HasNext>");
        for (String[] r : rows.subList(Math.min((page - 1) * pageSize, rows.size()), Math.min(page * pageSize, rows.size()))) {
            body.append("<list><HostTrace>").append(r[2]).append("</HostTrace><DcFlag>").append(r[3]).append("</DcFlag>");
            if (code.equals("4013")) {
                body.append("<AbstractStr>").append(escape(r[4])).append("</AbstractStr><AcctDate>").append(r[1]).append("</AcctDate>");
            } else {
                body.append("<SeqNo>").append(r[5]).append("</SeqNo><ReceiptType>").append(r[6]).append("</ReceiptType>");
            }
            body.append("</list>");
        }
        return reply(code, "000000", "交易成功", body.toString());
    }

    /** ELC008 and ELC010: the file name and a new random password of the one receipt asked for. */
    private String announce(String code, List<String[]> rows) {
        if (rows.isEmpty()) {
            return reply(code, "E20001", "回单不存在", "");
        }
        return reply(code, "000000", "交易成功", file(pdfName(rows.get(0))));
    }

    /** One archive per receipt type of the account and date. */
    private String listArchives(String code, String accNo, String date) {
        Map<String, List<String[]>> byType = new TreeMap<>();
        for (String[] r : select(accNo, date, null, null, null)) {
            byType.computeIfAbsent(r[6], type -> new ArrayList<>()).add(r);
        }
        StringBuilder body = new StringBuilder();
        byType.forEach((type, rows) -> {
            String name = String.join("_", "PAB", accNo, date, type, code, String.valueOf(rows.size()), "HD") + ".zip";
            archives.put(name, rows);
            body.append("<list>").append(file(name)).append("</list>");
        });
        return reply(code, "000000", "交易成功", body.toString());
    }

    private String file(String name) {
        String password = String.format("%06d", random.nextInt(1000000));
        passwords.put(name, password);
        return "<FileName>" + name + "</FileName><RandomPwd>" + password + "</RandomPwd>";
    }

    /** FILE03: writes the announced file into the file folder, a zip of blank receipts for an archive. */
    private String deliver(String name, String password) throws IOException {
        if (!passwords.containsKey(name)) {
            return reply("FILE03", "E30001", "文件不存在", "");
        }
        if (!passwords.get(name).equals(password)) {
            return reply("FILE03", "E30002", "文件密码错误", "");
        }
        byte[] content = BLANK_PDF;
        if (archives.containsKey(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (String[] r : archives.get(name)) {
                    zip.putNextEntry(new ZipEntry(pdfName(r)));
                    zip.write(BLANK_PDF);
                }
            }
            content = bytes.toByteArray();
        }
        Files.write(fileDir.resolve(name), content);
        return reply("FILE03", "000000", "交易成功", "<FileName>" + name + "</FileName>");
    }

    /** The bank's own receipt file name, seven parts split by '_'. */
    private static String pdfName(String[] r) {
        return String.join("_", "PAB", r[0], r[1], r[2], r[3], r[5], r[6]) + ".pdf";
    }

    /** A reply in the header + XML layout; an error reply has no body. */
    private static String reply(String code, String returnCode, String returnMsg, String fields) {
        String body = returnCode.equals("000000") ? "<Result>" + fields + "</Result>" : "";
        String msg = returnMsg + " ".repeat(100 - returnMsg.getBytes(GBK).length);
        return String.format("%-6s%010d%s", code, body.getBytes(GBK).length, returnCode) + msg + body;
    }

    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }
}
