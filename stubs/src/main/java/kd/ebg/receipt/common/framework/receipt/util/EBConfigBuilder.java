/*
 * Stand-in for the host's settings store: one properties file per bank login, named
 * <login>.properties, in the folder of the system property ebg.settings.dir (default
 * stubs/settings).
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

public class EBConfigBuilder {
    private static final EBConfigBuilder INSTANCE = new EBConfigBuilder();

    public static EBConfigBuilder getInstance() {
        return INSTANCE;
    }

    public Properties getSettings(String bankLoginId) {
        Properties settings = new Properties();
        String dir = System.getProperty("ebg.settings.dir", "stubs/settings");
        try (Reader in = Files.newBufferedReader(Paths.get(dir, bankLoginId + ".properties"), StandardCharsets.UTF_8)) {
            settings.load(in);
        } catch (IOException e) {
            throw new ReceiptException("No settings for bank login " + bankLoginId, e);
        }
        return settings;
    }

    /**
     * A new T whose String and int fields are set from the settings of the same name.
     */
    public <T> T buildConfig(Class<T> type, String bankLoginId) {
        Properties settings = getSettings(bankLoginId);
        try {
            T config = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                String value = settings.getProperty(field.getName());
                if (value != null) {
                    field.setAccessible(true);
                    field.set(config, field.getType() == int.class ? Integer.valueOf(value.trim()) : value.trim());
                }
            }
            return config;
        } catch (ReflectiveOperationException e) {
            throw new ReceiptException(e);
        }
    }
}
