/*
 * Stand-in for the host's storage of download tasks, in memory.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import java.util.HashMap;
import java.util.Map;

import kd.ebg.receipt.common.model.receipt.DownloadListTask;

public class DownloadTaskService {
    private final Map<Long, DownloadListTask> tasks = new HashMap<>();

    /**
     * Stores the task under a fresh id.
     */
    public void save(DownloadListTask task) {
        task.setId(tasks.size() + 1L);
        tasks.put(task.getId(), task);
    }

    public DownloadListTask findById(long id) {
        return tasks.get(id);
    }
}
