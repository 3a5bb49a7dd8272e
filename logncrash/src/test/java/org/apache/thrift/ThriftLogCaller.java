package org.apache.thrift;

/**
 * Logs from inside an org.apache.thrift class, as the transport library's own output would be.
 */
public class ThriftLogCaller {

    public static void log4j(String message) {
        // The logger is named after this class, which lives in org.apache.thrift.
        org.apache.log4j.Logger.getLogger(ThriftLogCaller.class).error(message);
    }

    public static void slf4j(String message) {
        org.slf4j.LoggerFactory.getLogger(ThriftLogCaller.class).error(message);
    }
}
