/*
 * Stand-in for the host's multi-language text bridge: holds a text with its resource key and
 * project.
 */
package kd.ebg.egf.common.framework.lang;

public class MultiLangEnumBridge {
    private final String description;
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String description, String key, String project) {
        this.description = description;
        this.key = key;
        this.project = project;
    }
}
