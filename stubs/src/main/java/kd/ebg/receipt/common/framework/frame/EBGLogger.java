/*
 * Stand-in for the host's logger, over java.util.logging.
 */
package kd.ebg.receipt.common.framework.frame;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EBGLogger {
    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        }
    }

    private static final EBGLogger INSTANCE = new EBGLogger(Logger.getLogger("ebg"));
    private final Logger logger;

    private EBGLogger(Logger logger) {
        this.logger = logger;
    }

    public static EBGLogger getInstance() {
        return INSTANCE;
    }

    public EBGLogger getLogger(Class<?> clazz) {
        return new EBGLogger(Logger.getLogger(clazz.getName()));
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void error(String msg) {
        logger.severe(msg);
    }

    public void error(String msg, Throwable e) {
        logger.log(Level.SEVERE, msg, e);
    }
}
