/*
 * Sends each accepted logback event as a JSON POST to an HTTP collector. append checks the enable
 * flag and filterLog, getEventToMap flattens the event into string fields plus custom MDC entries,
 * and sendEventByHttp posts that map through one static HttpClient that initHttpClientFactory
 * builds lazily. A non-200 status or any exception triggers exactly one retry; exceptions also
 * shut down and clear the shared client so the retry builds a fresh one. stop tears down the same
 * shared client, and send failures are reported on stderr rather than thrown to logback.
 */
package com.pridalio.java.logncrash.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this LogNCrash Appender if you want to use LogNCrash service using
 * HTTP.
 */
public class LogNCrashHttpAppender extends LogNCrashAppenderBase {
    /**
     * Default collector address; getCollectorUrl appends SERVER_URI only when the configured value
     * does not already end with it.
     */
    private static final String DEFAULT_HTTP_SERVER_URL = "https://api-logncrash.cloud.pridalio.com/v2/log";
    /**
     * Path suffix that getCollectorUrl guarantees: a configured value "X" becomes "X/v2/log",
     * while "X/v2/log" is used unchanged.
     */
    private static final String SERVER_URI = "/v2/log";
    private String collectorUrl = DEFAULT_HTTP_SERVER_URL;

    /**
     * Static, so every appender instance shares one client and pool; null means not yet built or
     * discarded after an error or stop, and sendEventByHttp rebuilds it on the next send.
     */
    private static HttpClient httpClient;

    /**
     * The appender method. Based on which the logging event is sent to
     * LogNCrash
     */

    @Override
    protected void append(ILoggingEvent event) {
        // A disabled appender drops events before any filtering, formatting or network work.
        if (!enable) {
            return;
        }
        try {
            // filterLog returning true means the event is discarded.
            if (filterLog(event)) {
                return;
            }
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
     * Builds a multi-line summary used only for debug console output; it is not part of the
     * request body.
     */
    private String getInfoFromLoggingEvent(ILoggingEvent event) {
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("Logger Name : ").append(event.getLoggerName()).append("\n");
        sb.append("Message : ").append(event.getMessage()).append("\n");
        sb.append("Log Level : ").append(event.getLevel()).append("\n");
        sb.append("Thread Name : ").append(event.getThreadName()).append("\n");
        sb.append("Timestamp : ").append(event.getTimeStamp()).append("\n");

        return sb.toString();
    }

    private void sendEventByHttp(ILoggingEvent event) {
        // Starts with retry=true, so each event gets at most two send attempts.
        sendEventByHttp(getEventToMap(event), true);
	}

    private  void printHttpParams(HashMap<String,String> params) {
        printDebugConsole("Http params [ \n");
        for(String key : params.keySet()) {
            printDebugConsole("[" + key + "] : " + params.get(key) + "\n");
        }
        printDebugConsole("] \n");
    }

    /**
     * Sends the map and handles failure. With retry=true a bad status or exception leads to one
     * recursive call with retry=false; in that call the same failures go to the else branches,
     * which print to stderr and stop, so recursion depth is bounded at two.
     */
    private  void sendEventByHttp(HashMap<String,String> params, boolean retry) {
        try {
        	// After an exception branch nulls the client, the recursive retry arrives here and
        	// builds a new pool.
        	if(httpClient == null) {
        		initHttpClientFactory();
        	}
            printDebugConsole("[INFO] sendEventByHttp : after Init Http Client: ");
            HttpResponse res = sendMessageByHttp(params, retry);
            int statusCode = res.getStatusLine().getStatusCode();
            // Consuming the entity returns the pooled connection; without it each send would keep
            // a connection leased until the 20-per-route limit blocks further sends.
            EntityUtils.consume(res.getEntity());

            if(statusCode != HttpStatus.SC_OK) {
                // 200이 아닌 경우 한 번 재시도
            	if (retry) {
                    printDebugConsole("[INFO] Send failed [" + statusCode + "] try to retry");
                    sendEventByHttp(params, false);
                } else {
                    System.err.println("[INFO] Send Retry Error [" + statusCode + "] : ");
                    printHttpParams(params);
                }
            } else {
                printDebugConsole("[INFO] Send Success  [" + statusCode + "] ");
            }

            printDebugConsole("[INFO] sendEventByHttp : After Send Message by Http ");
        } catch(IOException e) {
            if (retry) {
            	printDebugConsole("[INFO] IOException error occurred.. : " + e.getMessage());
            	// The pool may hold broken connections after an I/O error, so it is shut down and
            	// cleared before retrying on a fresh client.
            	if(httpClient != null && httpClient.getConnectionManager() != null) {
            		httpClient.getConnectionManager().shutdown();
            		httpClient = null;
            	}
            	sendEventByHttp(params, false);
            } else {
            	System.err.println("[INFO] sendEventByHttp (" + System.currentTimeMillis() + ") IOException : Retry Error..   \n" + e.getMessage());
            	printHttpParams(params);
            	// The final failure also discards the client, so the next event starts from a
            	// newly built pool.
            	if(httpClient != null && httpClient.getConnectionManager() != null) {
            		httpClient.getConnectionManager().shutdown();
            		httpClient = null;
            	}
            	System.err.println("--------------------------------------------------------------------------------------");
            	e.printStackTrace();
            	System.err.println("--------------------------------------------------------------------------------------");
            }
        } catch(JSONException e) {
            // Handled the same way as an I/O failure: reset the client, retry once, then report.
            if (retry) {
            	printDebugConsole("[INFO] JSONException error occurred.. : " + e.getMessage());
            	if(httpClient != null && httpClient.getConnectionManager() != null) {
            		httpClient.getConnectionManager().shutdown();
            		httpClient = null;
            	}
            	sendEventByHttp(params, false);
            } else {
            	System.err.println("[INFO] sendEventByHttp (" + System.currentTimeMillis() + ") JSONException : Retry Error..   \n" + e.getMessage());
            	printHttpParams(params);
            	if(httpClient != null && httpClient.getConnectionManager() != null) {
            		httpClient.getConnectionManager().shutdown();
            		httpClient = null;
            	}
            	System.err.println("--------------------------------------------------------------------------------------");
            	e.printStackTrace();
            	System.err.println("--------------------------------------------------------------------------------------");
            }
        } catch (Exception e) {
            // Catch-all for any other exception, such as a runtime exception; recovery mirrors the
            // branches above.
            if (retry) {
            	printDebugConsole("[INFO] Exception error occurred.. : " + e.getMessage());
            	if(httpClient != null && httpClient.getConnectionManager() != null) {
            		httpClient.getConnectionManager().shutdown();
            		httpClient = null;
            	}
            	sendEventByHttp(params, false);
            } else {
            	System.err.println("[INFO] sendEventByHttp (" + System.currentTimeMillis() + ") Exception : Retry Error..   \n" + e.getMessage());
            	printHttpParams(params);
            	if(httpClient != null && httpClient.getConnectionManager() != null) {
            		httpClient.getConnectionManager().shutdown();
            		httpClient = null;
            	}
            	System.err.println("--------------------------------------------------------------------------------------");
            	e.printStackTrace();
            	System.err.println("--------------------------------------------------------------------------------------");
            }
        }
    }

    /**
     * Builds the POST: the map becomes a JSON object, encoded with DEFAULT_CHARSET_NAME and sent
     * with JSON Accept and Content-type headers; the caller must consume the response entity.
     */
    private  HttpResponse sendMessageByHttp(HashMap params, boolean retry) throws JSONException, ClientProtocolException, IOException {
            HttpPost httpost = new HttpPost(getCollectorUrl());
            JSONObject holder = getJsonObjectFromMap(params);
            StringEntity se = new StringEntity(holder.toString(), DEFAULT_CHARSET_NAME);
            httpost.setEntity(se);
            httpost.setHeader("Accept","application/json");
            httpost.setHeader("Content-type", "application/json");

            return httpClient.execute(httpost);
    }

    private JSONObject getJsonObjectFromMap(Map params) throws JSONException {
        //all nested objects inside of "holder" will be encoded into a JSON string
        return new JSONObject(params);
    }

    private  void initHttpClientFactory() {
	    // Uses the library's default SSL socket factory for the https scheme.
	    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        schemeRegistry.register(new Scheme("https", 443, sf));

        // Allows 200 connections in total but 20 per route; since every post goes to the one
        // collector route, at most 20 connections are used at once.
        PoolingClientConnectionManager poolingClientConnectionManager = new PoolingClientConnectionManager(schemeRegistry);
        poolingClientConnectionManager.setMaxTotal(200);
        poolingClientConnectionManager.setDefaultMaxPerRoute(20);

        BasicHttpParams params = new BasicHttpParams();
        // Disables Nagle's algorithm so small posts are not delayed, and sets a 64 KiB socket
        // buffer.
        params.setBooleanParameter("http.tcp.nodelay", true);
        params.setIntParameter("http.socket.buffer-size", 64*1024);
        httpClient = new DefaultHttpClient(poolingClientConnectionManager, params);
    }

    private HashMap<String, String> getEventToMap(final ILoggingEvent event)
            {
        // Fixed fields go through setField and are omitted when empty; custom MDC entries below
        // use setCustomField and are always sent, with "-" for empty values.
        HashMap<String, String> return_map = new HashMap<String, String>();

        setField(return_map, "ClientIp",          getClientIp(event));
        setField(return_map, "projectName",       getSoftwareAppKey(event));
        setField(return_map, "projectVersion",    getSoftwareVersion(event));
        setField(return_map, "logLevel",          getErrorLevel(event));
        setField(return_map, "logSource",         getLogSource(event));
        setField(return_map, "logType",           getLogType(event));
        setField(return_map, "host",              getHost(event));
        setField(return_map, "sendTime",          Long.toString(getSendTime(event)));
        setField(return_map, "body",              getBody(event));

        // Selected MDC keys are sent under different field names, for example MDC "url" becomes
        // "Url" and "form" becomes "txtFormData".
        setField(return_map, "UserID",            getValueFromMDC(event, "UserID"));
        setField(return_map, "Url",               getValueFromMDC(event, "url"));
        setField(return_map, "Cookie",            getValueFromMDC(event, "cookie"));
        setField(return_map, "txtFormData",       getValueFromMDC(event, "form"));

        setField(return_map, "txtException",      getThrownInfo(event));
        setField(return_map, "errorCode",         getErrorCode(event));
        // The same error code is sent under both errorCode and txterrorCode.
        setField(return_map, "txterrorCode",         getErrorCode(event));
        setField(return_map, "txtRequestHeader",  getHeaderInfo(event));
        setField(return_map, "CharsetName", encoding);

        setField(return_map, "logVersion",        "v2");

        // Reports the sending JVM's operating system name from the os.name property.
        setField(return_map, "Platform",        System.getProperty("os.name"));
        
        Map<String, String> mdcMessage  = event.getMDCPropertyMap();

        if( mdcMessage != null  &&  mdcMessage.keySet() != null ) {
	        for(Map.Entry<String, String> each : mdcMessage.entrySet()) {
	        	// Entries for which checkMDCReserved returns false are copied; because they are
	        	// put after the fixed fields, a custom key equal to a fixed field name replaces
	        	// that field's value.
	        	if( !checkMDCReserved( each.getKey() ) ) {
	        		printDebugConsole("[KEY : " + each.getKey() + " / Value : " + each.getValue() + "]");
	        		setCustomField(return_map, each.getKey(),       each.getValue());
	        	}
	        }
        } else {
        	printDebugConsole("mdcMessage IS NULL");
        }
        printDebugConsole("[INFO] message to be sent : \r\n " + return_map);
        return return_map;
    }

    /**
     * Sets the field if the value is not empty.
     *
     * @param map       the map
     * @param fieldName the field name
     * @param value     the value
     */
    @SuppressWarnings("unchecked")
    public void setField(@SuppressWarnings("rawtypes") HashMap map, String fieldName, String value) {
        // Null and empty values are skipped entirely, so an empty value adds no key rather than an
        // empty string.
        if (value != null && value.length() > 0) {
            map.put(fieldName, value);
        }
    }

    /**
     * Sets the field if the value is not empty, truncating long values.
     *
     * @param map       the map
     * @param fieldName the field name
     * @param value     the value
     */
    @SuppressWarnings("unchecked")
    public void setLimitedField(@SuppressWarnings("rawtypes") HashMap map, String fieldName, String value) {
        if (value != null && value.length() > 0) {
            // 30*1024 is 30720 characters; a 40000-character value is cut to its first 30720
            // characters.
            int maxSize = 30*1024; // 30K chars
            if(value.length() > maxSize) {
                value = value.substring(0,maxSize);
            }
            map.put(fieldName, value);
        }
    }

    /**
     * Sets the field, using "-" for an empty value.
     *
     * @param map       the map
     * @param fieldName the field name
     * @param value     the value
     */
    @SuppressWarnings("unchecked")
    public void setCustomField(@SuppressWarnings("rawtypes") HashMap map, String fieldName, Object value) {
        // Emptiness is judged on toString(): null or a value printing as "" is stored as "-", so
        // the key is always present.
        if (value != null && value.toString().length() > 0) {
            map.put(fieldName, value);
        } else {
            map.put(fieldName, "-");
        }
    }

    @Override
    public void stop() {
        // The shared client's connection pool is shut down and the static reference cleared, which
        // affects every instance. A later send builds a new client.
        this.started = false;
        if (debug) {
        	System.out.println("[INFO] logback-appender close..");
        }

        // Shutting down the pool here affects sends from every instance, since the client is
        // static.
        if(httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

    /**
     * LogNCrash HTTP Collector URL
     *
     * @return the collector URL including the API path
     */
    public String getCollectorUrl()
    {
        // Example: a configured "X/v2/log" is returned as is, while "X" falls through and becomes
        // "X/v2/log".
        if (collectorUrl != null && collectorUrl.endsWith(SERVER_URI)) {
            return collectorUrl;
        }
        return collectorUrl + SERVER_URI;
    }

    /**
     * LogNCrash HTTP Collector URL
     *
     * @param collectorUrl the collector URL
     */
    public void setCollectorUrl(String collectorUrl) {
        this.collectorUrl = collectorUrl;
    }
}
