/*
 * log4j AsyncAppender whose event buffer holds 2048 entries from construction.
 */
package com.pridalio.java.logncrash.log4j;

import org.apache.log4j.AsyncAppender;

public class LogNCrashAsyncAppender extends AsyncAppender {

    public LogNCrashAsyncAppender() {
        super();
        this.setBufferSize(2048);
    }
}
