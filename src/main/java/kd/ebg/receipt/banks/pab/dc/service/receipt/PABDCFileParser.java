/*
 * Splits a receipt file name, without its extension, into its '_' separated parts:
 * a_d_t_f_x.pdf gives a, d, t, f and x.
 */
package kd.ebg.receipt.banks.pab.dc.service.receipt;

public class PABDCFileParser {
    private String[] parts;

    public void setFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        parts = (dot < 0 ? fileName : fileName.substring(0, dot)).split("_");
    }

    public String getParsedString(int index) {
        return parts[index];
    }

    public int getFileSplitLength() {
        return parts.length;
    }
}
