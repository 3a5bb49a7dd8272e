/*
 * Runs the shared appender tests against a local HTTP collector that each test starts and stops.
 * The collector's handler appends every request's path and parsed JSON body to paths and records,
 * then answers with status. Subclasses supply configure, log and logFromThrift for one logging
 * backend and point the appender at collectorUrl. Tests call configure, then log through send or
 * directly, and check what arrived. JUnit makes a fresh instance per test, so the lists start
 * empty and status starts at 200.
 */
package com.pridalio.java.logncrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The rules both HTTP appenders share, run once through log4j and once through logback. Each
 * test configures the appender as a user's configuration file would, against a collector on
 * 127.0.0.1 that records every POST and answers {@link #status}.
 */
public abstract class AppenderTestBase {

    /**
     * The collector's handler fills these on a server thread while the test thread reads them, and
     * copy-on-write lists allow that without extra locking.
     */
    protected final List<String> paths = new CopyOnWriteArrayList<String>();
    protected final List<JSONObject> records = new CopyOnWriteArrayList<JSONObject>();
    /**
     * Volatile because a test sets it on its own thread and the handler reads it on a server
     * thread.
     */
    protected volatile int status = 200;
    private HttpServer server;

    /** Configures the backend with one HTTP appender on the root logger; settings are name, value pairs. */
    protected abstract void configure(String... settings);

    /** Logs one ERROR event with the given MDC entries (key, value pairs), then clears the MDC. */
    protected abstract void log(String message, Throwable throwable, String... mdc);

    /** Logs one ERROR event from a class in an org.apache.thrift package. */
    protected abstract void logFromThrift(String message);

    @Before
    public void startCollector() throws IOException {
        // Port 0 lets the system pick a free port, so collectorUrl reads the bound port back
        // instead of assuming one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // The record is listed before the response goes out, so it is already there once the
            // appender has its answer.
            records.add(new JSONObject(new JSONTokener(exchange.getRequestBody())));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopCollector() {
        server.stop(0);
    }

    protected String collectorUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Logs one event through the configured appender and returns the one record the collector got. */
    private JSONObject send(String message, Throwable throwable, String... mdc) {
        // Clearing first lets one test call send several times. Each call must produce exactly one
        // post, so a retry or a duplicate fails here.
        records.clear();
        log(message, throwable, mdc);
        assertEquals(1, records.size());
        return records.get(0);
    }

    @Test
    public void eventWithExceptionAndMdcIsPostedAsOneJsonObject() {
        configure("appKey", "shop-api", "version", "2.1.0");
        JSONObject record = send("payment failed", new IllegalStateException("card declined"),
                "orderId", "A-17", "url", "http://shop.example/pay");

        assertEquals("/v2/log", paths.get(0));
        assertEquals("shop-api", record.getString("projectName"));
        assertEquals("2.1.0", record.getString("projectVersion"));
        assertEquals("payment failed", record.getString("body"));
        assertEquals("ERROR", record.getString("logLevel"));
        assertTrue(record.getString("txtException").contains("java.lang.IllegalStateException: card declined"));
        // The stack trace is built where the exception was created, so it names this test method.
        assertTrue(record.getString("txtException").contains("eventWithExceptionAndMdcIsPostedAsOneJsonObject"));
        // With no errorCodeType set, the code comes from the exception message, and txterrorCode
        // mirrors it.
        assertEquals("card declined", record.getString("errorCode"));
        assertEquals("card declined", record.getString("txterrorCode"));
        assertEquals("A-17", record.getString("orderId"));
        // The MDC key url is posted as Url, and no lowercase url field remains.
        assertEquals("http://shop.example/pay", record.getString("Url"));
        assertFalse(record.has("url"));
    }

    @Test
    public void errorCodeTypeSelectsTheSourceOfTheErrorCode() {
        configure("errorCodeType", "action");
        assertEquals("/cart/add", send("Cart full now", null, "url", "http://shop.example/cart/add?item=3")
                .getString("errorCode"));
        configure("errorCodeType", "message");
        // message takes the first word after the leading spaces, so '  Cart full now' gives Cart.
        assertEquals("Cart", send("  Cart full now", null).getString("errorCode"));
        configure("errorCodeType", "mdc");
        JSONObject record = send("Cart full now", null, "errorCode", "E42");
        assertEquals("E42", record.getString("errorCode"));
        assertEquals("E42", record.getString("txterrorCode"));
        configure("errorCodeType", "default");
        assertEquals("Cart full now", send("Cart full now", null).getString("errorCode"));
    }

    @Test
    public void blankErrorCodeFallsBackToMessageThenUndefined() {
        // The MDC errorCode entry is also copied as a custom field over errorCode, so the fallback
        // shows in txterrorCode.
        configure("errorCodeType", "mdc");
        // ' - ' counts as blank, so the message is used. When the message is also '-', the value
        // becomes undefined.
        assertEquals("Cart full now", send("Cart full now", null, "errorCode", " - ").getString("txterrorCode"));
        assertEquals("undefined", send("-", null, "errorCode", "-").getString("txterrorCode"));
    }

    @Test
    public void reservedAndInvalidMdcKeysAreNotCopied() {
        configure();
        // USERID and Referer are dropped, 2fa starts with a digit, and under the default type an
        // MDC txterrorCode does not replace the derived one. Only order_id is copied.
        JSONObject record = send("hello", null,
                "USERID", "u1", "Referer", "r", "2fa", "x", "txterrorCode", "custom", "order_id", "7");
        assertFalse(record.has("USERID"));
        assertFalse(record.has("Referer"));
        assertFalse(record.has("2fa"));
        assertEquals("hello", record.getString("txterrorCode"));
        assertEquals("7", record.getString("order_id"));

        // Under mdc, the MDC txterrorCode is kept as given, while errorCode still comes from the
        // MDC errorCode entry.
        configure("errorCodeType", "mdc");
        record = send("hello", null, "errorCode", "E1", "txterrorCode", "custom");
        assertEquals("E1", record.getString("errorCode"));
        assertEquals("custom", record.getString("txterrorCode"));
    }

    @Test
    public void projectNameFallsBackToUndefine() {
        configure();
        // Without appKey, projectName comes from the MDC, and a missing or '-' entry gives
        // Undefine. A configured appKey wins over the MDC.
        assertEquals("Undefine", send("hello", null).getString("projectName"));
        assertEquals("Undefine", send("hello", null, "projectName", "-").getString("projectName"));
        assertEquals("shop", send("hello", null, "projectName", "shop").getString("projectName"));
        configure("appKey", "cfg");
        assertEquals("cfg", send("hello", null, "projectName", "shop").getString("projectName"));
    }

    @Test
    public void nonOkAnswerIsRetriedOnceThenGivenUp() {
        status = 500;
        configure();
        // log is called directly because send would reject the two posts here: the first attempt
        // and one retry after the 500.
        log("hello", null);
        assertEquals(2, records.size());
    }

    @Test
    public void disabledAppenderSendsNothing() {
        configure("enable", "false");
        log("hello", null);
        assertEquals(0, records.size());
    }

    @Test
    public void eventsFromThriftClassesAreDropped() {
        configure();
        logFromThrift("from thrift");
        assertEquals(0, records.size());
        // A later application event still arrives, so the thrift event was filtered rather than
        // the appender sending nothing at all.
        log("from the application", null);
        assertEquals(1, records.size());
    }
}
