/*
 * Each log call is checked against the log4j logger's effective level on the calling thread, so a
 * disabled level builds and queues nothing. Each getLogger or getRootLogger call makes a new
 * wrapper, so two wrappers can share one log4j Logger. Every level method passes a log4j Level for
 * the check and the matching AsyncLogLevel for the request into log.
 */
package com.bratefen.asyncLogging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.bratefen.asyncLogging.LoggingRequest.AsyncLogLevel;

/**
 * Logger facade: each call is turned into a LoggingRequest on the calling thread and handed to the
 * AsyncLoggingThread, which writes it to the log4j Logger of the same name.
 */
public class AsyncLogger {
	private final Logger logger;

	/**
	 * Only the two factory methods build instances, and they cache nothing.
	 */
	private AsyncLogger(Logger logger) {
		this.logger = logger;
	}

	public static AsyncLogger getRootLogger() {
		return new AsyncLogger(Logger.getRootLogger());
	}

	public static AsyncLogger getLogger(String name) {
		return new AsyncLogger(Logger.getLogger(name));
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	/**
	 * The request keeps the log4j logger so the writing thread logs under the same name; t is null
	 * for overloads without a throwable.
	 */
	private void log(Level log4jLevel, AsyncLogLevel level, Object message, Throwable t) {
		if (logger.isEnabledFor(log4jLevel))
			AsyncLoggingThread.addToLoggingQueue(new LoggingRequest(logger, level, message, t));
	}

	public void trace(Object message) {
		log(Level.TRACE, AsyncLogLevel.TRACE, message, null);
	}

	public void debug(Object message) {
		log(Level.DEBUG, AsyncLogLevel.DEBUG, message, null);
	}

	public void debug(Object message, Throwable t) {
		log(Level.DEBUG, AsyncLogLevel.DEBUG, message, t);
	}

	public void info(Object message) {
		log(Level.INFO, AsyncLogLevel.INFO, message, null);
	}

	public void info(Object message, Throwable t) {
		log(Level.INFO, AsyncLogLevel.INFO, message, t);
	}

	public void warn(Object message) {
		// The log4j WARN level is carried as AsyncLogLevel.WARNING.
		log(Level.WARN, AsyncLogLevel.WARNING, message, null);
	}

	public void warn(Object message, Throwable t) {
		log(Level.WARN, AsyncLogLevel.WARNING, message, t);
	}

	public void error(Object message) {
		log(Level.ERROR, AsyncLogLevel.ERROR, message, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.ERROR, AsyncLogLevel.ERROR, message, t);
	}

	public void fatal(Object message) {
		log(Level.FATAL, AsyncLogLevel.FATAL, message, null);
	}

	public void fatal(Object message, Throwable t) {
		log(Level.FATAL, AsyncLogLevel.FATAL, message, t);
	}
}
