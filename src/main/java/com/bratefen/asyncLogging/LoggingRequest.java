/*
 * Value object that carries one log call (logger, level, message and optional throwable) to the
 * asynchronous logging thread; fields are set once in the constructor and only read afterwards.
 */
package com.bratefen.asyncLogging;

import org.apache.log4j.Logger;

public class LoggingRequest {
	private Logger logger;
	private String threadName;
	private AsyncLogLevel level;
	private Object message;
	private Throwable t;
	
	enum AsyncLogLevel{TRACE, DEBUG, INFO, WARNING, ERROR, FATAL};
	
	public LoggingRequest(Logger logger, AsyncLogLevel level, Object message, Throwable t){
		this.logger = logger;
		// Taken here, in the caller's thread, so the logging thread can prefix the caller's name.
		this.threadName = Thread.currentThread().getName();
		this.level = level;
		this.message = message;
		this.t = t;
	}

	public Logger getLogger() {
		return logger;
	}

	public String getThreadName() {
		return threadName;
	}

	public AsyncLogLevel getLevel() {
		return level;
	}

	public Object getMessage() {
		return message;
	}

	public Throwable getT() {
		return t;
	}

}
