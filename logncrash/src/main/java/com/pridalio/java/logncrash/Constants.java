/*
 * Holds the string keys that name fields of an outgoing log record and that are used to look
 * values up in the logging MDC map. The appender base reads several of these keys from MDC and
 * lists several of them in its reserved-key check.
 */
package com.pridalio.java.logncrash;

public class Constants
{
	/**
	 * getClientIp reads the MDC entry under this exact spelling. The reserved-key check matches
	 * client IP keys only through its own lowercase clientip entry, compared ignoring case.
	 */
	public final static String NELO_FIELD_CLIENT_IP = "ClientIp";
	public final static String NELO_FIELD_APP_KEY = "projectName";
	public final static String NELO_FIELD_VERSION = "projectVersion";
	public final static String NELO_FIELD_ERROR_LEVEL = "logLevel";
	public final static String NELO_FIELD_LOG_SOURCE = "logSource";
	public final static String NELO_FIELD_LOG_TYPE = "logType";
	public final static String NELO_FIELD_HOST = "host";
	public final static String NELO_FIELD_SENDTIME = "sendTime";
	public final static String NELO_FIELD_BODY = "body";
	public final static String NELO_FIELD_USER_ID = "UserID";
	public final static String NELO_FIELD_URL = "Url";
	public final static String NELO_FIELD_FORM_DATA = "txtFormData";
	public final static String NELO_FIELD_COOKIE = "Cookie";
	public final static String NELO_FIELD_EXCEPTION = "txtException";
	public final static String NELO_FIELD_TXT_ERROR_CODE = "txterrorCode";
	public final static String NELO_FIELD_ERROR_CODE = "errorCode";
	public final static String NELO_FIELD_REQUEST_HEADER = "txtRequestHeader";
	public final static String NELO_FIELD_CHARSET_NAME = "CharsetName";
	public final static String NELO_FIELD_PLATFORM = "Platform";

	public final static String NELO_LOG_VERSION = "logVersion";

	public final static String DMP_DATA = "DmpData";
	public final static String DMP_FORMAT = "DmpFormat";
}
