/*
 * Servlet context listener that calls log4j's LogManager.shutdown when the web application stops,
 * closing the configured appenders; startup does nothing.
 */
package com.pridalio.java.logncrash.log4j;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.LogManager;

public class Log4jShutdownListener implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent event) {
		LogManager.shutdown();
	}
	
	public void contextInitialized(ServletContextEvent event) {
	}
}
