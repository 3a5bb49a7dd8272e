/*
 * Supplies the shared field-extraction logic for a Logback appender; subclasses implement append
 * and stop. Each protected getter derives one field of a log record from configuration, the
 * event's MDC map, its caller data or its throwable proxy, and falls back to a default when those
 * are empty. The configuration fields, set through setters, are shared state read by these
 * getters, and getErrorCode can rewrite errorCodeType. filterLog and checkMDCReserved let a
 * subclass drop events raised from listed packages and reject MDC keys that clash with reserved
 * field names.
 */
package com.pridalio.java.logncrash.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.AppenderBase;

import com.pridalio.java.logncrash.Constants;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class LogNCrashAppenderBase extends AppenderBase<ILoggingEvent>
{

	protected static final String DEFAULT_CHARSET_NAME = "UTF-8";

	/**
	 * An MDC key must match this whole pattern to pass checkMDCReserved, so it has to start with a
	 * letter; a key such as 1abc fails because it starts with a digit.
	 */
	protected static final String regex = "[\\p{Alpha}]+[\\p{Alnum}-_]*";

	/**
	 * Configuration parameters.
	 * logs from these packages are skipped to avoid an infinite loop of logging
	 */
	protected static final String[] AVOID_LOOP = {
		"org.apache.thrift",
	};

	/**
	 * Configuration parameters.
	 * this values are reserved in LogNCrash.
	 */
	protected static final String[] MDC_RESERVED = {
			Constants.NELO_FIELD_APP_KEY,
			Constants.NELO_FIELD_VERSION,
			Constants.NELO_FIELD_LOG_SOURCE,
			Constants.NELO_FIELD_LOG_TYPE,
			Constants.NELO_FIELD_BODY,
			Constants.NELO_FIELD_HOST,
			Constants.NELO_FIELD_SENDTIME,
			Constants.NELO_FIELD_ERROR_LEVEL,
			"clientip",
			"userid",
			"url", "form", "cookie", "headers", "referer", "agent",
			Constants.DMP_DATA, Constants.DMP_FORMAT,
		};

	/**
	 * checkMDCReserved treats this key as reserved, ignoring case, unless errorCodeType is mdc.
	 */
	protected static final String MDC_ERROR_CODE = "txterrorCode";

	/**
	 * Configuration parameters.
	 */
	protected String appKey = "";

	/**
	 * Configuration parameters.
	 */
	protected String logType = "log";
	
	/**
	 * Configuration parameters.
	 */
	protected String logSource = "http-logback";

	/**
	 * Configuration parameters.
	 */
	protected int timeout = 1000;
	protected String protocol = "tcp";
	protected boolean enable = true;
	protected String protocolVersion = "0";

	protected String encoding = DEFAULT_CHARSET_NAME;
	/**
	 * Selects how getErrorCode derives the code: default, action, message or mdc, compared
	 * ignoring case. Any other value produces no code, so the code falls back to the event
	 * message.
	 */
	protected String errorCodeType = "default";
	protected boolean debug = false;
	protected String version = "1.0.0";

	/**
	 * Subclasses deliver a single event here; the protected getters below supply its fields.
	 */
	@Override
	protected abstract void append(ILoggingEvent event);

	/**
	 * Returns true when the class name of the first caller frame starts with any AVOID_LOOP
	 * prefix, for example org.apache.thrift.transport.TSocket. An event with no caller data is
	 * never filtered.
	 */
	protected boolean filterLog(ILoggingEvent event ){
		boolean filtered = false;
		StackTraceElement[] trace = event.getCallerData();
		if(trace != null && trace.length>0){
			String className = trace[0].getClassName();
			for(String avoid: AVOID_LOOP){
				if(className.startsWith(avoid)){
					filtered = true;
					break;
				}
			}
		}
		return filtered;
	}

	/**
	 * Returns true, marking the key as reserved, in four cases: a null or empty key, any
	 * MDC_RESERVED name ignoring case (so Host or CLIENTIP match), the error-code key unless
	 * errorCodeType is mdc, and any key that fails regex. Only a well-formed key that is not
	 * reserved returns false.
	 */
	protected boolean checkMDCReserved(String key){
		if(key != null && key.length() > 0){
			for(String checkValue: MDC_RESERVED){
				if(checkValue.equalsIgnoreCase(key)){
					return true;
				}
			}
			if(MDC_ERROR_CODE.equalsIgnoreCase(key) && !errorCodeType.equalsIgnoreCase("mdc")){
				return true;
			}
			return !key.matches(regex);
		}
		
		//fail safe
		return true;
	}

	/**
	 * A configured logSource takes precedence. Because it defaults to http-logback, the MDC entry
	 * is read only after the setter has emptied it, and the same literal is the last fallback.
	 */
	protected String getLogSource(ILoggingEvent event) {
		if(!StringUtils.isEmpty(logSource)){
			return logSource;
		}
		String logSource_mdc = getValueFromMDC(event, Constants.NELO_FIELD_LOG_SOURCE);
		if(!StringUtils.isEmpty(logSource_mdc)){
			return logSource_mdc;
		}
		return "http-logback";
	}

	/**
	 * A missing MDC map and a missing ClientIp entry both give an empty string rather than null.
	 */
	protected String getClientIp(ILoggingEvent event) {
		String clientIp;

		Map<String, String> eventMDCMap = event.getMDCPropertyMap();
		if(eventMDCMap == null) return "";

		clientIp = eventMDCMap.get(Constants.NELO_FIELD_CLIENT_IP);
		if(clientIp == null) return "";

		return clientIp;
	}

	/**
	 * A non-empty configured appKey takes precedence over the MDC projectName entry. Whichever
	 * value is chosen passes through checkEnablePhase, which subclasses can override.
	 */
	protected String getSoftwareAppKey(ILoggingEvent event) {
		String softwareId;
		if(!StringUtils.isEmpty(appKey)){
			softwareId = checkEnablePhase(appKey);
		}
		else{
			softwareId = getValueFromMDC(event, Constants.NELO_FIELD_APP_KEY);
			// An empty or "-" MDC value gives "Undefine".
			if(!StringUtils.isEmpty(softwareId) && !softwareId.equals("-")){
				softwareId = checkEnablePhase(softwareId);
			}
			else{
				printDebugConsole("appKey is not defined, so set the appKey as Undefine. You are not able to see the logs in LogNCrash Web UI");
				softwareId = "Undefine";
			}
		}
		return softwareId;
	}

	/**
	 * Identity hook; the name is returned unchanged here.
	 */
	protected String checkEnablePhase(String projectName){
		return projectName;
	}

	/**
	 * Falls back to 1.0.0 only when the configured version is null or empty.
	 */
	protected String getSoftwareVersion(ILoggingEvent event) {
		if(!StringUtils.isEmpty(version)){
			return version;
		}
		return "1.0.0";
	}

	/**
	 * A null level yields DEBUG; otherwise the result is the level's text, such as WARN.
	 */
	protected String getErrorLevel(ILoggingEvent event) {
		String errorLevel = "DEBUG";
		if(event.getLevel() == null){
			return errorLevel;
		}
		errorLevel = event.getLevel().toString();
		return errorLevel;
	}

	/**
	 * Uses the formatted message. Only when that message is null does it build ClassName: message
	 * from the throwable, or an empty string if there is no throwable.
	 */
	protected String getErrorMessage(ILoggingEvent event) {
		String message = event.getFormattedMessage();
		if(message == null){
			message = getThrowableInfo(event.getThrowableProxy());
		}
		return message;
	}

	/**
	 * For example, an IOException proxy with the message disk full gives java.io.IOException: disk
	 * full, and a null message leaves just the class name.
	 */
	protected String getThrowableInfo(IThrowableProxy throwable) {

		if (throwable == null) {
			return "";
		}

		String className = throwable.getClassName();
		String message = throwable.getMessage();
		if (null != message) {
			className += ": " + message;
		}
		return className;
	}

	/**
	 * Formats the first caller frame as class.method():line, for example com.example.Foo.run():42.
	 * No caller data gives NELO_LOCATION_NOT_FOUND, and any exception thrown while building the
	 * text gives NELO_BUFFER_OVERFLOW_SUMMARY.
	 */
	protected String getLocation(ILoggingEvent event){
		try {
			StackTraceElement[] trace = event.getCallerData();
			if(trace != null && trace.length >0) {
				StackTraceElement location = trace[0];
				StringBuffer sb = new StringBuffer(100);
				sb.append(location.getClassName()).append(".")
						.append(location.getMethodName()).append("():")
						.append(location.getLineNumber());
				return sb.toString();
			}
			else{
				return "NELO_LOCATION_NOT_FOUND";
			}
		} catch (Exception e) {
			return "NELO_BUFFER_OVERFLOW_SUMMARY";
		}
	}

    /**
     * The first line is the getThrowableInfo summary, followed by each of this proxy's own stack
     * frames on a separate tab-indented line.
     */
    protected String getThrownInfo(ILoggingEvent logEvent) {
		IThrowableProxy throwable = logEvent.getThrowableProxy();
		if (null == throwable) {
			return "";
		}

		StringBuilder thrownInfo = new StringBuilder();
		thrownInfo.append(getThrowableInfo(throwable)).append('\n');

        StackTraceElementProxy[] stes = throwable.getStackTraceElementProxyArray();
		for (StackTraceElementProxy ste : stes) {
			thrownInfo.append('\t');
			thrownInfo.append(ste.getSTEAsString());
			thrownInfo.append('\n');
		}
		return thrownInfo.toString();
	}

	/**
	 * A null or empty type is first rewritten to default on the field itself, so later calls and
	 * checkMDCReserved see default. If the selected strategy returns a blank result (isBlank also
	 * counts dashes), the event message replaces it, and if that is blank too, undefined is used.
	 * For example, type action with no url in MDC gives an empty path, so the message is used.
	 */
	protected String getErrorCode(ILoggingEvent event){
		if(errorCodeType == null || errorCodeType.length()==0) errorCodeType = "default";

		String errorCode = "";

		if(errorCodeType.equalsIgnoreCase("default")){
			errorCode = getException(event);
		}
		else if(errorCodeType.equalsIgnoreCase("action")){
			errorCode = getActionName(event);
		}
	    else if(errorCodeType.equalsIgnoreCase("message")){
			errorCode = getMessage(event);
		}
		else if(errorCodeType.equalsIgnoreCase("mdc")){
			errorCode = getValueFromMDC(event, Constants.NELO_FIELD_ERROR_CODE);
		}

		if(isBlank(errorCode)){
			errorCode = getErrorMessage(event);

			if(isBlank(errorCode)){
				errorCode = "undefined";
			}
		}

		return errorCode;
	}

	/**
	 * With no throwable this returns the event message. Otherwise it returns the throwable's
	 * message, or its class name when that message is null or empty.
	 */
	protected String getException(ILoggingEvent event){
		IThrowableProxy throwable = event.getThrowableProxy();
		if(throwable == null){
			return getErrorMessage(event);
		}
		return StringUtils.defaultIfEmpty(throwable.getMessage(), throwable.getClassName());
	}

	protected String getActionName(ILoggingEvent event){
		String actionName = "";
		Map<String, String> eventMDCMap = event.getMDCPropertyMap();

		if(eventMDCMap == null) return "";

		String url = eventMDCMap.get("url");

		if(url == null) return "";

		try {
			actionName = new URL(url).getPath();
		} catch (MalformedURLException e) {
			// pass
		}
		return actionName;
	}

	/**
	 * Returns the text before the first space. For example, the message "  Timeout on db " trims
	 * to "Timeout on db" and returns Timeout. An empty message gives "-", which getErrorCode
	 * treats as blank.
	 */
	protected String getMessage(ILoggingEvent event){

		String message = getErrorMessage(event);

		if(StringUtils.isEmpty(message)){
			return "-";
		}
		message = message.trim();

		int firstSpace = message.indexOf(' ');
		if(firstSpace != -1 && firstSpace < message.length()){
			return message.substring(0, firstSpace);
		}
		return message;
	}

	/**
	 * Dashes count as blank along with whitespace, so "-", " - " and "--" are all blank. This lets
	 * the MDC placeholder "-" trigger the fallbacks in getErrorCode.
	 */
	protected boolean isBlank(String text) {
	      if ((text == null) || (text.length() == 0))
	         return true;
	      int length = text.length();
	      for (int i = 0; i < length; i++) {
	         if (!Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '-') {
	            return false;
	         }
	      }
	      return true;
	}

	/**
	 * A missing or "-" headers entry is replaced by three lines built from the referer, agent and
	 * cookie entries. Any of these entries that is absent leaves its value empty after the label,
	 * for example "Cookie : ".
	 */
	protected String getHeaderInfo(ILoggingEvent event)
	{
		String headers = getValueFromMDC(event, "headers");

		if(StringUtils.isEmpty(headers) || headers.equals("-"))
		{
			headers =
				"Referer : " + getValueFromMDC(event, "referer") + "\n"
				+ "User-Agent : " + getValueFromMDC(event, "agent") + "\n"
				+ "Cookie : " + getValueFromMDC(event, "cookie") + "";
		}

		return headers;
	}

	protected String getBody(ILoggingEvent event)
	{
		String body = getErrorMessage(event);
		printDebugConsole("[INFO] getBody : body > " + body);

		return body;
	}

	/**
	 * A zero or negative event timestamp is replaced by the current system time in milliseconds.
	 */
	protected long getSendTime(ILoggingEvent event) {
		long sendTime = event.getTimeStamp();
		printDebugConsole("[INFO] getSendTime : sendTime > " + sendTime);

		if(sendTime > 0)
		{
			return sendTime;
		}
		else
		{
			if(debug)
			{
				System.out.println("no time stamp in log, get current time millis from system");
			}
			return System.currentTimeMillis();
		}
	}

	/**
	 * An empty or "-" MDC host is replaced by the local host name. If that lookup fails, the stack
	 * trace is printed and the MDC value is returned unchanged.
	 */
	protected String getHost(ILoggingEvent event){
		String host = getValueFromMDC(event, Constants.NELO_FIELD_HOST);
		if(StringUtils.isEmpty(host) || host.equals("-"))
		{
			printDebugConsole("[INFO] getHost : host is empty, get host information from system.");
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return host;
	}

	/**
	 * Works like getLogSource: the configured value, which defaults to log, takes precedence, so
	 * the MDC logType entry is read only once the setter has emptied it.
	 */
	protected String getLogType(ILoggingEvent event){
		
		if(!StringUtils.isEmpty(logType)){
			return logType;
		}
		
		String logType_mdc = getValueFromMDC(event, "logType");
		if(!StringUtils.isEmpty(logType_mdc)){
			return logType_mdc;
		}
		else{
			return "log";
		}
	}

	/**
	 * A missing map or missing key gives an empty string, never null, so callers test for
	 * emptiness rather than for null.
	 */
	protected String getValueFromMDC(ILoggingEvent event, String name){
		String result;

		Map<String, String> eventMDCMap = event.getMDCPropertyMap();
		if(eventMDCMap == null) return "";

		result = eventMDCMap.get(name);
		if(result == null) return "";

		return result;
	}

	/**
	 * stop appender
	 */
	abstract public void stop();
	

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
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

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public String getEncoding() {
		return encoding;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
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

	/**
	 * Debug text is written to stdout rather than through logging, so it does not pass through an
	 * appender itself.
	 */
	protected void printDebugConsole(String msg){
		if(debug) System.out.println(msg);
	}
	
	public void setLogType(String logType) {
		this.logType = logType;
	}

	public void setLogSource(String logSource) {
			this.logSource = logSource;
	}
}
