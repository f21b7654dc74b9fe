/*
 * Reads the bank's replies: the fixed-width header laid out in RequestPacker, then the records of
 * the XML body. Paged replies flag with HasNext Y that another page follows.
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.ebg.receipt.banks.pab.dc.service.receipt.TodayReceiptInfo;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

public class ResponseParser {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ResponseParser.class);

    /**
     * Splits the reply by byte offsets. Bytes 6 to 15 give the body length, 16 to 21 the return
     * code, and 22 to 121 the message; the body starts at byte 122. For example, a header carrying
     * 0000000042 yields a 42-byte body. A non-numeric length throws NumberFormatException, and a
     * reply shorter than its declared length throws IndexOutOfBoundsException.
     */
    public static ReceiptInfo responseParser(String response) {
        // The reply is re-encoded first because the header widths count bytes, not characters; a
        // multi-byte character in the message would shift character offsets.
        byte[] bytes = response.getBytes(RequestPacker.CHARSET);
        int length = Integer.parseInt(new String(bytes, 6, 10, RequestPacker.CHARSET));
        ReceiptInfo info = new ReceiptInfo();
        info.setReturnCode(new String(bytes, 16, 6, RequestPacker.CHARSET));
        info.setReturnMsg(new String(bytes, 22, 100, RequestPacker.CHARSET).trim());
        info.setXmlStr(new String(bytes, RequestPacker.HEADER_LENGTH, length, RequestPacker.CHARSET));
        return info;
    }

    /**
     * Appends one DetailInfo per record of a 4013 or ELC009 page and returns whether another page
     * follows. withAcctDate is true on the today path, where each 4013 record also keeps the
     * accounting date that ELC008 is built from.
     */
    public static boolean detailParser(List<DetailInfo> result, String xml, boolean withAcctDate) {
        Element root = parse(xml);
        // Each element named list, at any depth below the root, counts as one record.
        for (Element record : records(root)) {
            DetailInfo info = new DetailInfo();
            // Every field is read for both reply kinds, and an absent tag gives null; for example,
            // SeqNo stays null on a 4013 page.
            info.setHostTrace(text(record, "HostTrace"));
            info.setDcFlag(text(record, "DcFlag"));
            info.setAbstractStr(text(record, "AbstractStr"));
            info.setSeqNo(text(record, "SeqNo"));
            info.setReceiptType(text(record, "ReceiptType"));
            if (withAcctDate) {
                info.setAcctDate(text(record, "AcctDate"));
            }
            result.add(info);
        }
        // A missing HasNext gives null, which compares unequal to Y, so the page counts as the
        // last.
        return "Y".equals(text(root, "HasNext"));
    }

    public static boolean elc009Parser(List<DetailInfo> result, String xml) {
        return detailParser(result, xml, false);
    }

    /**
     * FileName and RandomPwd are taken from their first occurrence anywhere in the reply.
     */
    public static HistoryReceiptInfo elc010Parser(String xml) {
        return fileInfo(parse(xml), new HistoryReceiptInfo());
    }

    public static TodayReceiptInfo todayReceiptParser(String xml) {
        return fileInfo(parse(xml), new TodayReceiptInfo());
    }

    /**
     * The files of a list-query reply.
     */
    public static List<HistoryReceiptInfo> responseXMLParser(String xml, String transCode) {
        List<HistoryReceiptInfo> result = new ArrayList<>();
        // Gives one entry per list record, so a reply without records yields an empty list.
        for (Element record : records(parse(xml))) {
            result.add(fileInfo(record, new HistoryReceiptInfo()));
        }
        logger.info("回单文件接口[" + transCode + "]文件数: " + result.size());
        return result;
    }

    private static <T extends HistoryReceiptInfo> T fileInfo(Element element, T info) {
        info.setFileName(text(element, "FileName"));
        info.setRandomPwd(text(element, "RandomPwd"));
        return info;
    }

    private static Element parse(String xml) {
        try {
            // A new factory is made on each call; any parse or setup failure is rethrown as a
            // ReceiptException carrying the cause's message.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new ReceiptException("XML报文解析失败：" + e.getMessage(), e);
        }
    }

    private static List<Element> records(Element root) {
        List<Element> records = new ArrayList<>();
        NodeList list = root.getElementsByTagName("list");
        for (int i = 0; i < list.getLength(); i++) {
            records.add((Element) list.item(i));
        }
        return records;
    }

    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        // Takes the first match in document order, which may be nested deep in the element, and
        // getTextContent joins all text below it.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
