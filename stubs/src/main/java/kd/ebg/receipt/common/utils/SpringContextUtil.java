/*
 * Stand-in for the host's bean registry: a map from type to the registered bean.
 */
package kd.ebg.receipt.common.utils;

import java.util.HashMap;
import java.util.Map;

public class SpringContextUtil {
    private static final Map<Class<?>, Object> BEANS = new HashMap<>();

    public static <T> void registerBean(Class<T> type, T bean) {
        BEANS.put(type, bean);
    }

    public static <T> T getBean(Class<T> type) {
        return type.cast(BEANS.get(type));
    }
}
