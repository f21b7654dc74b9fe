/*
 * Stand-in for the host's request context: the host sets the bank login of the task it runs.
 */
package kd.ebg.egf.common.context;

public class EBContext {
    private static final EBContext CONTEXT = new EBContext();
    private String bankLoginID;
    private String type;
    private boolean removeWriteResponseLog;

    public static EBContext getContext() {
        return CONTEXT;
    }

    public String getBankLoginID() {
        return bankLoginID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRemoveWriteResponseLog(boolean removeWriteResponseLog) {
        this.removeWriteResponseLog = removeWriteResponseLog;
    }
}
