/*
 * The bank's return codes that mean "busy, send again".
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt.util;

/**
 * The codes are matched as plain substrings of the whole content, so EBB001 counts whether it sits
 * in the header's return code or anywhere in the XML body; a null content throws
 * NullPointerException.
 */
public enum ErrorCodeEnum {
    SYSTEM_BUSY("EBB001"),
    FLOW_CONTROL("EBB002");

    private final String code;

    ErrorCodeEnum(String code) {
        this.code = code;
    }

    public static boolean isContainRetryMsgByContent(String content) {
        for (ErrorCodeEnum errorCode : values()) {
            if (content.contains(errorCode.code)) {
                return true;
            }
        }
        return false;
    }
}
