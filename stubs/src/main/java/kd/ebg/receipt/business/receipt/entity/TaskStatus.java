/*
 * Stand-in for the host's task states that the receipt handlers match on.
 */
package kd.ebg.receipt.business.receipt.entity;

public enum TaskStatus {
    PROCESSING(1),
    DOWNLOADING(2);

    private final int id;

    TaskStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
