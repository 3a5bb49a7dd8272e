/*
 * Runs the shared tests through log4j 1.x and adds two checks of its own. configure turns the
 * name, value pairs into appender properties under a root logger at INFO and applies the whole
 * configuration again. log sets the MDC around one error call. The after hook shuts log4j down so
 * that no async dispatcher outlives a test.
 */
package com.pridalio.java.logncrash.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.thrift.ThriftLogCaller;
import org.junit.After;
import org.junit.Test;

import com.pridalio.java.logncrash.AppenderTestBase;

public class Log4jAppenderTest extends AppenderTestBase {

    private static final Logger log = Logger.getLogger(Log4jAppenderTest.class);

    /**
     * Leaves no async dispatcher running: log4j's resetConfiguration in the next test would wait on
     * it while holding the lock that the dispatcher needs.
     */
    @After
    public void shutdownLog4j() {
        LogManager.shutdown();
    }

    @Override
    protected void configure(String... settings) {
        Properties config = new Properties();
        config.setProperty("log4j.rootLogger", "INFO, logncrash");
        config.setProperty("log4j.appender.logncrash", LogNCrashHttpAppender.class.getName());
        config.setProperty("log4j.appender.logncrash.collectorUrl", collectorUrl());
        // Settings come as name, value pairs, and each becomes a property of the logncrash
        // appender. An odd count would index past the array.
        for (int i = 0; i < settings.length; i += 2) {
            config.setProperty("log4j.appender.logncrash." + settings[i], settings[i + 1]);
        }
        // Reset drops the appenders of any earlier configuration, including one from the same
        // test, before the new properties are read.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(config);
    }

    @Override
    protected void log(String message, Throwable throwable, String... mdc) {
        for (int i = 0; i < mdc.length; i += 2) {
            MDC.put(mdc[i], mdc[i + 1]);
        }
        try {
            log.error(message, throwable);
        } finally {
            // Clearing in finally keeps these entries out of the next event, even when logging
            // throws.
            MDC.clear();
        }
    }

    @Override
    protected void logFromThrift(String message) {
        ThriftLogCaller.log4j(message);
    }

    @Test
    public void defaultCollectorIsReachedOverHttps() {
        // A fresh, never configured appender shows its built-in collector URL.
        assertTrue(new LogNCrashHttpAppender().getCollectorUrl().startsWith("https://"));
    }

    @Test
    public void asyncAppenderEventsAllArriveOnceShutdownListenerReturns() {
        // The async appender forwards to the HTTP appender by reference, and only the async
        // appender is attached to the root logger.
        String xml = "<!DOCTYPE log4j:configuration SYSTEM 'log4j.dtd'><log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
                + "<appender name='logncrash' class='" + LogNCrashHttpAppender.class.getName() + "'>"
                + "<param name='collectorUrl' value='" + collectorUrl() + "'/></appender>"
                + "<appender name='async' class='" + LogNCrashAsyncAppender.class.getName() + "'>"
                + "<appender-ref ref='logncrash'/></appender>"
                + "<root><priority value='info'/><appender-ref ref='async'/></root></log4j:configuration>";
        LogManager.resetConfiguration();
        new DOMConfigurator().doConfigure(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                LogManager.getLoggerRepository());

        for (int i = 0; i < 20; i++) {
            log.info("event " + i);
        }
        // Twenty events are queued. The count below holds only if the listener has delivered the
        // whole queue by the time it returns.
        new Log4jShutdownListener().contextDestroyed(null);

        assertEquals(20, records.size());
    }
}
