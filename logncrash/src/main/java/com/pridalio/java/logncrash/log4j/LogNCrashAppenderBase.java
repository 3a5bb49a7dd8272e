/*
 * Abstract log4j appender base that holds the configurable settings and turns one LoggingEvent
 * into the separate values a concrete subclass sends. Subclasses implement append and close. Each
 * getter reads the event, its MDC map or a configured field, and falls back to a default, so most
 * return a non-null string. Configured fields such as appKey, logType, logSource and version win
 * over matching MDC entries. getErrorCode picks its source from errorCodeType, and
 * checkMDCReserved decides which MDC keys a subclass may copy as extra fields.
 */
package com.pridalio.java.logncrash.log4j;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * log4j's configurator fills these settings through the bean setters below, by property name,
 * before the appender is used.
 */
public abstract class LogNCrashAppenderBase extends AppenderSkeleton {

    /**
     * Default for encoding; the HTTP subclass also uses it directly to encode the request body.
     */
    protected static final String DEFAULT_CHARSET_NAME = "UTF-8";
    
    /**
     * A custom MDC key must match this whole pattern, because String.matches needs a full match:
     * it has to start with a letter, so "orderId" passes while "1abc" or "_tmp" fail.
     */
    protected static final String regex = "[\\p{Alpha}]+[\\p{Alnum}-_]*";
    // If LoggingEvent's LocationInfo class name begins with one of these prefixes, don't send the log.
    protected static final String[] AVOID_LOOP = { "org.apache.thrift" };

    /**
     * Keys the appender fills itself or reads for its own fields; checkMDCReserved compares them
     * ignoring case, so MDC entries such as "UserID" or "ClientIp" are not sent a second time as
     * custom fields.
     */
    protected static final String[] MDC_RESERVED = { "projectName", "projectVersion", "logSource", "logType", "body",
            "host", "sendTime", "logLevel", "clientip", "userid", "url", "form", "cookie", "headers", "referer",
            "agent", "DmpData", "DmpFormat" };

    // Key under which the error code is also sent; a custom MDC value may only use it when errorCodeType is "mdc".
    protected static final String MDC_ERROR_CODE = "txterrorCode";

    /**
     * Empty by default, so getSoftwareAppKey falls through to the projectName MDC entry unless a
     * key is configured.
     */
    protected String appKey = "";

    /**
     * Non-empty by default, so getLogType returns it and reads the logType MDC entry only after
     * this is set to empty or null.
     */
    protected String logType = "log";

    /**
     * Same rule as logType: the logSource MDC entry is read only when this is empty or null.
     */
    protected String logSource = "http-log4j";

    protected int timeout = 1000;

    protected String protocol = "tcp";

    /**
     * When false, the HTTP subclass's append returns before doing any work.
     */
    protected boolean enable = true;

    protected String protocolVersion = "0";

    protected String encoding = DEFAULT_CHARSET_NAME;

    /**
     * Compared ignoring case; any other value leaves the code empty, so getErrorCode falls back to
     * the message.
     */
    protected String errorCodeType = "default"; // default, action (from url), message, mdc

    /**
     * Enables printDebugConsole output on standard output.
     */
    protected boolean debug = false;

    /**
     * Null by default; getSoftwareVersion then reports 1.0.0.
     */
    protected String version;

    /* (non-Javadoc)
     * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
     */
    protected abstract void append(LoggingEvent event);

    /**
     * Returns true when the calling class name, taken from log4j's location information, starts
     * with an AVOID_LOOP prefix; the caller then drops the event.
     */
    protected boolean filterLog(LoggingEvent event) {
        boolean filter = false;
        String className = event.getLocationInformation().getClassName();

        for (String avoid : AVOID_LOOP) {
            if (className.startsWith(avoid)) {
                filter = true;
                break;
            }
        }

        return filter;
    }

    /**
     * Returns true for keys that must not be copied as custom fields: a null or empty key, a
     * reserved name in any letter case, the error code key outside mdc mode, or a key that fails
     * the regex. For example "orderId" gives false, while "HOST" and "1abc" give true.
     */
    protected boolean checkMDCReserved(String key) {

        if (StringUtils.isEmpty(key))
            return true;

        for (String checkValue : MDC_RESERVED) {
            if (checkValue.equalsIgnoreCase(key)) {
                return true;
            }
        }
        if (MDC_ERROR_CODE.equalsIgnoreCase(key) && !errorCodeType.equalsIgnoreCase("mdc")) {
            return true;
        }

        if (!key.matches(regex)) {
            return true;
        }

        return false;

    }

    protected String getBody(LoggingEvent event) {
        String body = getErrorMessage(event);
        printDebugConsole("[INFO] getBody : body > " + body);
        return body;
    }

    /**
     * Uses the event's own timestamp; a value of zero or less is replaced by the current system
     * time.
     */
    protected long getSendTime(LoggingEvent event) {
        long sendTime = event.getTimeStamp();
        printDebugConsole("[INFO] getSendTime : sendTime > " + sendTime);

        if (sendTime > 0) {
            return sendTime;
        } else {
            printDebugConsole("[INFO] getSendTime : no time stamp in log, get current time millis from system");
            return System.currentTimeMillis();
        }
    }

    /**
     * An MDC host of empty or "-" is treated as missing and replaced by the local host name.
     */
    protected String getHost(LoggingEvent event) {
        String host = getValueFromMDC(event, "host");
        if (StringUtils.isEmpty(host) || host.equals("-")) {
            printDebugConsole("[INFO] getHost : host is empty, get host information from system.");
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                // On failure host keeps the MDC value, which is empty or "-".
                e.printStackTrace();
            }
        }
        printDebugConsole("[INFO] getHost : " + host);
        return host;
    }

    protected String getLogType(LoggingEvent event) {
        if (!StringUtils.isEmpty(this.logType))
            return this.logType;

        String logType_mdc = getValueFromMDC(event, "logType");
        if (!StringUtils.isEmpty(logType_mdc)) {
            return logType_mdc;
        }
        return "log";
    }

    protected String getLogSource(LoggingEvent event) {
        if (!StringUtils.isEmpty(this.logSource))
            return this.logSource;

        String logSource_mdc = getValueFromMDC(event, "logSource");
        if (!StringUtils.isEmpty(logSource_mdc)) {
            return logSource_mdc;
        }
        return "http-log4j";
    }

    /**
     * Reads the "ClientIp" key with this exact case; a missing entry gives an empty string, which
     * setField later drops.
     */
    protected String getClientIp(LoggingEvent event) {
        if (event.getMDC("ClientIp") == null)
            return "";
        else
            return (String) event.getMDC("ClientIp");
    }

    /**
     * Order: configured appKey, then the projectName MDC entry unless it is empty or "-", then the
     * literal "Undefine".
     */
    protected String getSoftwareAppKey(LoggingEvent event) {
        if (!StringUtils.isEmpty(this.appKey)) {
            return checkEnablePhase(this.appKey);
        }

        String softwareId = getValueFromMDC(event, "projectName");
        if (!StringUtils.isEmpty(softwareId) && !softwareId.equals("-")) {
            return checkEnablePhase(softwareId);
        }

        printDebugConsole("[] getSoftwareAppKey: appKey is not defined, so set the appKey as Undefine. You are not able to see the logs in LogNCrash Web UI");
        return "Undefine";
    }

    /**
     * Subclasses can override this to adjust the resolved project name; here it is returned
     * unchanged.
     */
    protected String checkEnablePhase(String projectName) {
        return projectName;
    }

    protected String getSoftwareVersion(LoggingEvent event) {
        if (!StringUtils.isEmpty(this.version))
            return this.version;

        return "1.0.0";
    }

    /**
     * The level's text, for example ERROR; an event without a level is reported as DEBUG.
     */
    protected String getErrorLevel(LoggingEvent event) {
        String errorLevel = "DEBUG";
        if (event.getLevel() != null)
            errorLevel = event.getLevel().toString();
        return errorLevel;
    }

    protected String getErrorCode(LoggingEvent event) {
        // An empty errorCodeType is written back to the field as default, so the setting changes
        // on first use.
        if (StringUtils.isEmpty(errorCodeType)) {
            errorCodeType = "default";
        }
        String errorCode = "";
        if (errorCodeType.equalsIgnoreCase("default")) {
            errorCode = getException(event);
        } else if (errorCodeType.equalsIgnoreCase("action")) {
            errorCode = getActionName(event);
        } else if (errorCodeType.equalsIgnoreCase("message")) {
            errorCode = getMessage(event);
        } else if (errorCodeType.equalsIgnoreCase("mdc")) {
            errorCode = getValueFromMDC(event, "errorCode");
        }

        // if error code is not defined, set error message instead.
        if (isBlank(errorCode)) {
            errorCode = getErrorMessage(event);
            if (isBlank(errorCode)) {
                errorCode = "undefined";
            }
        }
        return errorCode;
    }

    /**
     * True for null, empty, or text made only of whitespace and '-': " - " and "--" are blank,
     * "a-" is not.
     */
    protected boolean isBlank(String text) {
        if (text == null || text.length() == 0) {
            return true;
        }
        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(text.charAt(i)) && (text.charAt(i) != '-')) {
                return false;
            }
        }
        return true;
    }

    /**
     * With no throwable attached, the code is the plain message text.
     */
    protected String getException(LoggingEvent event) {
        // condition that thrown message exist, use exception name as error code.
        ThrowableInformation throwInfo = event.getThrowableInformation();
        if (throwInfo == null) {
            return getErrorMessage(event);
        }

        Throwable throwable = throwInfo.getThrowable();
        if (throwable == null) {
            return getErrorMessage(event);
        }

        // Uses the throwable's message, or its toString (class name plus any message) when the
        // message is null or empty.
        return StringUtils.defaultIfEmpty(throwable.getMessage(), throwable.toString());
    }

    /**
     * Prefers the rendered message; if it is null, uses the throwable's toString.
     */
    protected String getErrorMessage(LoggingEvent event) {
        Object message = event.getMessage();
        String errorMessage = null;
        if (message != null) {
            errorMessage = event.getMessage().toString();
        } else {
            // An event with neither a message nor throwable information throws here; the catch
            // turns that into an empty string.
            try {
                errorMessage = event.getThrowableInformation().getThrowable().toString();
            } catch (Exception e) {
                errorMessage = "";
            }
        }

        return errorMessage == null ? "" : errorMessage;
    }

    /**
     * Joins log4j's string form of the stack trace, with a line separator after each line; no
     * throwable gives "".
     */
    protected String getThrownInfo(LoggingEvent logEvent) {
        String[] sp = logEvent.getThrowableStrRep();

        if (sp == null) {
            return "";
        }
        StringBuilder thrownInfo = new StringBuilder();

        for (String value : sp) {
            thrownInfo.append(value);
            thrownInfo.append(Layout.LINE_SEP);
        }

        return thrownInfo.toString();
    }

    /**
     * Returns the first word of the trimmed message, for example "Timeout" from "  Timeout reading
     * socket"; a message with no space is returned whole.
     */
    protected String getMessage(LoggingEvent logEvent) {
        String message = getErrorMessage(logEvent);
        if (StringUtils.isEmpty(message))
            return "";

        message = message.trim();
        int firstSpace = message.indexOf(' ');

        if (firstSpace == -1 || firstSpace >= message.length()) {
            return message;
        }

        return message.substring(0, firstSpace);
    }

    /**
     * Takes the path part of the url MDC entry, dropping scheme, host and query; a missing or
     * malformed url gives "".
     */
    protected String getActionName(LoggingEvent event) {
        String url = (String) event.getMDC("url");
        if (url == null) {
            return "";
        }
        String path = "";
        try {
            URL uri = new URL(url);
            path = uri.getPath();
        } catch (MalformedURLException ignored) {
            // values that are not URLs yield an empty action name
        }

        return path;
    }

    /**
     * Formats the caller as Class.method():line from log4j's location information, with a fixed
     * text if that lookup throws.
     */
    protected String getLocation(LoggingEvent event) {
        try {
            LocationInfo location = event.getLocationInformation();
            StringBuffer sb = new StringBuffer(100);
            sb.append(location.getClassName()).append(".").append(location.getMethodName()).append("():")
                    .append(location.getLineNumber());

            return sb.toString();
        } catch (Exception e) {
            return "NELO_BUFFER_OVERFLOW_SUMMARY";
        }
    }

    /**
     * Uses the headers MDC entry if present; otherwise composes three lines from referer, agent
     * and cookie, where missing entries show as empty text.
     */
    protected String getHeaderInfo(LoggingEvent event) {
        String headers = getValueFromMDC(event, "headers");
        if (StringUtils.isEmpty(headers) || headers.equals("-")) {
            headers = "Referer : " + getValueFromMDC(event, "referer") + "\n" + "User-Agent : "
                    + getValueFromMDC(event, "agent") + "\n" + "Cookie : " + getValueFromMDC(event, "cookie");
        }

        return headers;
    }

    /**
     * The MDC value is cast to String, so the entry must hold a String; a missing entry gives "".
     */
    protected String getValueFromMDC(LoggingEvent event, String name) {
        String result = (String) event.getMDC(name);

        if (result == null)
            return "";

        return result;
    }

    public abstract void close();

    protected void printDebugConsole(String msg) {
        if (debug)
            System.out.println(msg);
    }

    /**
     * false lets log4j accept this appender without a configured layout.
     */
    public boolean requiresLayout() {
        return false;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setAppKey(String appkey) {
        this.appKey = appkey;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getErrorCodeType() {
        return errorCodeType;
    }

    public void setErrorCodeType(String errorCodeType) {
        this.errorCodeType = errorCodeType;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getLogSource() {
		return logSource;
	}

	public void setLogSource(String logSource) {
		this.logSource = logSource;
	}

}
