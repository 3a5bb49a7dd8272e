/*
 * Sends each log4j event to a collector over HTTP as one JSON object. append skips disabled
 * appenders and filtered events, getEventToMap flattens the event into a map of fields from the
 * base getters plus allowed MDC entries, and sendMessageByHttp posts that map as JSON to
 * collectorUrl plus SERVER_URI. All instances share one static HttpClient, built lazily with a
 * pooling connection manager and discarded after an exception so the next send rebuilds it. A
 * non-200 status or an exception triggers one retry; after that the failure is written to standard
 * error and never reaches the logging caller.
 */
package com.pridalio.java.logncrash.log4j;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONException;
import org.json.JSONObject;

public class LogNCrashHttpAppender extends LogNCrashAppenderBase {

    /**
     * Base address only; getCollectorUrl appends SERVER_URI to whichever base is set.
     */
    private static final String DEFAULT_HTTP_SERVER_URL = "https://api-logncrash.cloud.pridalio.com";

    private static final String SERVER_URI = "/v2/log";

    /**
     * Static, so all instances in this class loader share it; null means the next send calls
     * initHttpClientFactory first.
     */
    private static HttpClient httpClient;

    /**
     * Field initializers run before this body, so logger is already set; raising org.apache.http
     * to ERROR keeps the HTTP client's lower-level messages below ERROR from being logged during
     * sends.
     */
    public LogNCrashHttpAppender() {
        super();
        logger.setLevel(Level.ERROR);
    }

    private String collectorUrl = DEFAULT_HTTP_SERVER_URL;

    Logger logger = Logger.getLogger("org.apache.http");

    protected void append(LoggingEvent event) {
        if (!enable)
            return;
        try {
            if (filterLog(event))
                return;

            printDebugConsole("[INFO] Log Append : send Data [ \n" + getInfoFromLoggingEvent(event) + "\n]");
            sendEventByHttp(event);
        } catch (Exception ignore) {
            System.err.println("[ERROR] Log Append : " + ignore.getMessage());
            System.err.println("--------------------------------------------------------------------------------------");
            ignore.printStackTrace();
            System.err.println("--------------------------------------------------------------------------------------");
        }
    }

    /**
     * Summary used only for debug output.
     */
    private String getInfoFromLoggingEvent(LoggingEvent event) {
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("Logger Name : ").append(event.getLoggerName()).append("\n");
        sb.append("Message : ").append(event.getMessage()).append("\n");
        sb.append("Log Level : ").append(event.getLevel()).append("\n");
        sb.append("Thread Name : ").append(event.getThreadName()).append("\n");
        sb.append("Timestamp : ").append(event.getTimeStamp()).append("\n");
        return sb.toString();
    }

    private void sendEventByHttp(LoggingEvent event) {
        sendEventByHttp(getEventToMap(event), true);
    }

    private void printHttpParams(HashMap<String, String> params) {
        printDebugConsole("Http params [");
        for (String key : params.keySet()) {
            printDebugConsole("["+key+"] : " + params.get(key));
        }
        printDebugConsole("]");
    }

    /**
     * retry is true on the first attempt; each retry passes false, so a log record is sent at most
     * twice.
     */
    private void sendEventByHttp(HashMap params, boolean retry) {

        printDebugConsole("[INFO] sendThriftEventByHttp");
        try {
            if (httpClient == null) {
                printDebugConsole("[INFO] httpClient == null");
                initHttpClientFactory();
            }

            printDebugConsole("[INFO] sendEventByHttp : after Init Http Client: ");

            HttpResponse res = sendMessageByHttp(params);

            int statusCode = res.getStatusLine().getStatusCode();
            // Consuming the entity releases the connection back to the pooling manager; the status
            // is read first because only it is needed afterwards.
            EntityUtils.consume(res.getEntity());
            // Any status other than 200 counts as a failure, including other 2xx codes.
            if (statusCode != HttpStatus.SC_OK) {
                if (retry) {
                    printDebugConsole("[INFO] Send failed [" + statusCode + "] try to retry");
                    sendEventByHttp(params, false);
                } else {
                    System.err.println("[INFO]  [" + statusCode + "] : ");
                    printHttpParams(params);
                }
            } else {
                printDebugConsole("[INFO] Send Success  [" + statusCode + "] ");
            }
            printDebugConsole("[INFO] After Send Message by Http ");

        } catch (IOException e) {
            // After an I/O error the connection manager is shut down and the client dropped, so
            // the retry and later sends start with a freshly built client.
            if (retry) {
                printDebugConsole("[INFO] IOException error occurred.. : " + e.getMessage());
                if (httpClient != null && httpClient.getConnectionManager() != null) {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                }
                sendEventByHttp(params, false);
            } else {
                System.err.println("[INFO] sendEventByHttp (" + System.currentTimeMillis() + ") IOException : Retry Error..   \n" + e.getMessage());
                if (httpClient != null && httpClient.getConnectionManager() != null) {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                }

                printHttpParams(params);

                System.err.println("--------------------------------------------------------------------------------------");
                e.printStackTrace();
                System.err.println("--------------------------------------------------------------------------------------");
            }
        } catch (JSONException e) {
            if (retry) {
                printDebugConsole("[INFO] JSONException error occurred.. : " + e.getMessage());
                if (httpClient != null && httpClient.getConnectionManager() != null) {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                }
                sendEventByHttp(params, false);
            } else {

                System.err.println("[INFO] sendEventByHttp (" + System.currentTimeMillis() + ") JSONException : Retry Error..   \n" + e.getMessage());
                if (httpClient != null && httpClient.getConnectionManager() != null) {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                }

                printHttpParams(params);

                System.err.println("--------------------------------------------------------------------------------------");
                e.printStackTrace();
                System.err.println("--------------------------------------------------------------------------------------");

            }
        } catch (Exception e) {
            if (retry) {
                printDebugConsole("[INFO] Exception error occurred.. : " + e.getMessage());
                if (httpClient != null && httpClient.getConnectionManager() != null) {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                }
                sendEventByHttp(params, false);
            } else {
                System.err.println("[INFO] sendEventByHttp (" + System.currentTimeMillis() + ") Exception : Retry Error..   \n" + e.getMessage());
                if (httpClient != null && httpClient.getConnectionManager() != null) {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                }

                printHttpParams(params);

                System.err.println("--------------------------------------------------------------------------------------");
                e.printStackTrace();
                System.err.println("--------------------------------------------------------------------------------------");
            }
        }
    }

    /**
     * The JSON body is always encoded as UTF-8 through DEFAULT_CHARSET_NAME; the encoding setting
     * is only reported as the CharsetName field.
     */
    private HttpResponse sendMessageByHttp(HashMap params) throws JSONException, IOException {

        HttpPost httpost = new HttpPost(getCollectorUrl());
        JSONObject holder = getJsonObjectFromMap(params);
        StringEntity se = new StringEntity(holder.toString(), DEFAULT_CHARSET_NAME);
        httpost.setEntity(se);
        httpost.setHeader("Accept", "application/json");
        httpost.setHeader("Content-type", "application/json");
        return httpClient.execute(httpost);
    }

    /**
     * Each map entry becomes one JSON property under the same key.
     */
    private JSONObject getJsonObjectFromMap(Map params) throws JSONException {
        return new JSONObject(params);
    }

    /**
     * Registers plain http on port 80 and https on port 443 with the default SSL socket factory,
     * then builds a client on a pooling connection manager.
     */
    private void initHttpClientFactory() {
        printDebugConsole("[INFO] initHttpClientFactory");

        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        printDebugConsole("[INFO] SchemeRegistry");
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        schemeRegistry.register(new Scheme("https", 443, sf));

        printDebugConsole("[INFO] create SchemeRegistry");
        PoolingClientConnectionManager poolingClientConnectionManager = new PoolingClientConnectionManager(schemeRegistry);
        printDebugConsole("[INFO] poolingClientConnectionManager");

        httpClient = new DefaultHttpClient(poolingClientConnectionManager);
        printDebugConsole("[INFO]fill httpClient");
    }

    /**
     * setField omits empty values, so missing data leaves its key out of the JSON rather than
     * sending "".
     */
    HashMap<String, String> getEventToMap(LoggingEvent event) {

        HashMap<String, String> return_map = new HashMap<String, String>();
        setField(return_map, "ClientIp", getClientIp(event));
        setField(return_map, "projectName", getSoftwareAppKey(event));
        setField(return_map, "projectVersion", getSoftwareVersion(event));
        setField(return_map, "logLevel", getErrorLevel(event));
        setField(return_map, "logSource", getLogSource(event));
        setField(return_map, "logType", getLogType(event));
        setField(return_map, "host", getHost(event));
        setField(return_map, "sendTime", Long.toString(getSendTime(event)));
        setField(return_map, "body", getBody(event));
        setField(return_map, "UserID", getValueFromMDC(event, "UserID"));
        setField(return_map, "Url", getValueFromMDC(event, "url"));
        setField(return_map, "Cookie", getValueFromMDC(event, "cookie"));
        setField(return_map, "txtFormData", getValueFromMDC(event, "form"));
        setField(return_map, "txtException", getThrownInfo(event));
        setField(return_map, "errorCode", getErrorCode(event));
        // Both keys carry the getErrorCode result, computed separately for each.
        setField(return_map, "txterrorCode", getErrorCode(event));
        setField(return_map, "txtRequestHeader", getHeaderInfo(event));
        setField(return_map, "CharsetName", encoding);
        setField(return_map, "Platform", System.getProperty("os.name"));
        setField(return_map, "logVersion", "v2");

        // getProperties holds the event's MDC entries; keys that pass checkMDCReserved are added
        // as custom fields, so MDC orderId=42 becomes a top-level orderId property while userid or
        // url are skipped.
        Map<String, Object> mdcMessage = event.getProperties();
        if (mdcMessage != null && mdcMessage.keySet() != null) {
            // copy the non-reserved MDC entries as custom fields.
            Set<Map.Entry<String, Object>> each_set = mdcMessage.entrySet();
            for (Iterator iterator = each_set.iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> each = (Map.Entry<String, Object>) iterator.next();
                if (checkMDCReserved(each.getKey()))
                    continue;
                printDebugConsole("[KEY : " + each.getKey() + " / Value : " + each.getValue() + "]");
                setCustomField(return_map, each.getKey(), each.getValue());
            }
        } else {
            printDebugConsole("mdcMessage IS NULL");
        }

        printDebugConsole("[INFO] message to be sent : \r\n " + return_map);
        return return_map;
    }

    /**
     * Puts the value only when it is non-empty; otherwise the map is left unchanged.
     */
    public void setField(HashMap map, String fieldName, String value) {
        if ((value != null) && (value.length() > 0)) {
            map.put(fieldName, value);
        }
    }

    /**
     * Unlike setField, an empty or null value is still sent, as "-", and the value is stored as
     * its original object.
     */
    public void setCustomField(HashMap map, String fieldName, Object value) {
        if ((value != null) && (value.toString().length() > 0)) {
            map.put(fieldName, value);
        } else {
            map.put(fieldName, "-");
        }
    }

    /**
     * Truncates to 30720 characters before storing; a 40000-character value keeps only its first
     * 30720.
     */
    public void setLimitedField(HashMap map, String fieldName, String value) {
        if ((value != null) && (value.length() > 0)) {

            int maxSize = 30720;
            if (value.length() > maxSize)
                value = value.substring(0, maxSize);

            map.put(fieldName, value);
        }
    }

    @Override
    public void close() {
        // closed is the flag inherited from AppenderSkeleton; the shared HttpClient stays open.
        this.closed=true;
        printDebugConsole("[INFO] appender close..");
    }

    /**
     * The configured base with SERVER_URI appended, so a base set with a trailing slash yields a
     * double slash.
     */
    public String getCollectorUrl() {
        return collectorUrl + SERVER_URI;
    }

    /**
     * Takes only the base address, since the path is added on every read; the value is echoed to
     * standard output.
     */
    public void setCollectorUrl(String url) {
        System.out.println("collectorUrl : " + url);
        collectorUrl = url;
    }
}
