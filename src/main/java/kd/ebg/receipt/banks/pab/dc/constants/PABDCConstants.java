/*
 * Holds the fixed codes for the PAB_DC receipt integration: bank version, query transaction codes,
 * their multi-language name bridges built from the code alone, and the GBK encoding.
 */
package kd.ebg.receipt.banks.pab.dc.constants;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public interface PABDCConstants {

    String BANKVERSION = "PAB_DC";
    String TRANSCODE_F00101 = "F00101";
    String TRANSCODE_ELC002 = "ELC002";
    String TRANSCODE_ELC009 = "ELC009";
    /**
     * The download handler compares the configured query interface against this whole string, so
     * the configuration must hold it exactly.
     */
    String TRANSCODE_ELC009_4013 = "ELC009+4013";
    String TRANSCODE_ELC010 = "ELC010";
    MultiLangEnumBridge TRANSCODE_F00101_NAME = new MultiLangEnumBridge(TRANSCODE_F00101, null, null);
    MultiLangEnumBridge TRANSCODE_ELC002_NAME = new MultiLangEnumBridge(TRANSCODE_ELC002, null, null);
    MultiLangEnumBridge TRANSCODE_ELC009_NAME = new MultiLangEnumBridge(TRANSCODE_ELC009, null, null);
    MultiLangEnumBridge TRANSCODE_ELC009_4013_NAME = new MultiLangEnumBridge(TRANSCODE_ELC009_4013, null, null);
    String TRANSCODE_FILE03 = "FILE03";
    String ENCODING = "GBK";

}
