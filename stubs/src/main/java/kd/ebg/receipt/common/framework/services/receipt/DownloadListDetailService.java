/*
 * Stand-in for the host's storage of list entries, in memory.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

public class DownloadListDetailService {
    private final Map<Long, DownloadListDetail> details = new LinkedHashMap<>();
    private long lastId;

    /**
     * Stores the entry, giving it a fresh id when it has none.
     */
    public void save(DownloadListDetail detail) {
        if (detail.getId() == null) {
            detail.setId(++lastId);
        }
        details.put(detail.getId(), detail);
    }

    public List<DownloadListDetail> selectByRefId(long refId) {
        List<DownloadListDetail> result = new ArrayList<>();
        for (DownloadListDetail detail : details.values()) {
            if (detail.getRefId() == refId) {
                result.add(detail);
            }
        }
        return result;
    }

    public void deleteById(List<Long> ids) {
        ids.forEach(details::remove);
    }

    public void deleteById(Long id) {
        details.remove(id);
    }
}
