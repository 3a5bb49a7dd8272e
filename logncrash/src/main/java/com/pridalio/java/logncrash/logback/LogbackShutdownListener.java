/*
 * Registered as a servlet listener, it stops the Logback LoggerContext bound to SLF4J when the web
 * application is destroyed, which stops attached appenders; startup needs nothing.
 */
package com.pridalio.java.logncrash.logback;

import ch.qos.logback.classic.LoggerContext;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Stops the Logback context when the servlet context is destroyed.
 */

public class LogbackShutdownListener implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent sce) {
		 ILoggerFactory ilf = LoggerFactory.getILoggerFactory();
		 // The cast is skipped when SLF4J is bound to a backend other than Logback.
		 if (ilf instanceof LoggerContext) {
			 LoggerContext lc = (LoggerContext) ilf;
			 lc.stop();
		 }
	}

	public void contextInitialized(ServletContextEvent sce) {
	}
}
