/*
 * Runs the shared tests through logback over SLF4J and adds a check of the shutdown listener.
 * configure writes an XML configuration with one logncrash appender on an INFO root, with each
 * setting as a child element, and runs Joran on a reset context. log wraps one error call in MDC
 * entries and clears them afterwards.
 */
package com.pridalio.java.logncrash.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.thrift.ThriftLogCaller;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.joran.spi.JoranException;

import com.pridalio.java.logncrash.AppenderTestBase;

public class LogbackAppenderTest extends AppenderTestBase {

    private static final Logger log = LoggerFactory.getLogger(LogbackAppenderTest.class);

    @Override
    protected void configure(String... settings) {
        StringBuilder xml = new StringBuilder("<configuration><appender name='logncrash' class='")
                .append(LogNCrashHttpAppender.class.getName()).append("'><collectorUrl>")
                .append(collectorUrl()).append("</collectorUrl>");
        for (int i = 0; i < settings.length; i += 2) {
            // Joran maps each child element to the appender property of the same name, so
            // errorCodeType, for example, reaches that property.
            xml.append('<').append(settings[i]).append('>').append(settings[i + 1])
                    .append("</").append(settings[i]).append('>');
        }
        xml.append("</appender><root level='INFO'><appender-ref ref='logncrash'/></root></configuration>");

        // The cast holds only while logback is the SLF4J binding in use.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset stops and removes the appenders of the previous configuration, so one event still
        // makes exactly one post.
        context.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        try {
            configurator.doConfigure(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (JoranException e) {
            // The exception is wrapped unchecked because configure declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void log(String message, Throwable throwable, String... mdc) {
        for (int i = 0; i < mdc.length; i += 2) {
            MDC.put(mdc[i], mdc[i + 1]);
        }
        try {
            log.error(message, throwable);
        } finally {
            MDC.clear();
        }
    }

    @Override
    protected void logFromThrift(String message) {
        ThriftLogCaller.slf4j(message);
    }

    @Test
    public void shutdownListenerStopsTheContextAndItsAppender() {
        configure();
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        Appender<ILoggingEvent> appender = context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("logncrash");
        assertTrue(appender.isStarted());

        new LogbackShutdownListener().contextDestroyed(null);

        assertFalse(appender.isStarted());
        // With the appender stopped, this event must produce no post.
        log.error("after shutdown");
        assertEquals(0, records.size());
    }
}
