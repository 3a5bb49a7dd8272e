package com.pridalio.java.logncrash.log4j.sample;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class LogNCrashLog4jSample {

    private static Logger log4jLogger = Logger.getLogger(LogNCrashLog4jSample.class);
    /**
     * Routed through SLF4J, so the backend decides where this goes; the sample exists to show it
     * reaching the same Log4j output as the direct logger.
     */
    private static org.slf4j.Logger slf4jLogger = LoggerFactory.getLogger(LogNCrashLog4jSample.class);

    @Test
    public void testLog4J() {
        log4jLogger.error("LogNCrash Log4J Test");
        slf4jLogger.error("LogNCraah SLF4J-Log4j Test");

        // Deliberately triggers a NullPointerException to log its stack trace
        try {
            Object ignored = null;
            ignored.hashCode();

        } catch (Exception e) {
            // Passing the exception as the second argument makes Log4j print the stack trace, not
            // only the message.
            log4jLogger.fatal(e.toString(), e);
        }

        // Deliberately triggers an ArithmeticException to log it through both loggers
        try {
            // Integer division by zero throws at runtime; the result is never used.
            int ignored = 10 / 0;
        } catch (Exception e) {
            log4jLogger.fatal(e.toString(), e);
            slf4jLogger.error(e.toString(), e);
        }
    }
}
