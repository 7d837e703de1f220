package com.bratefen.commonUtils;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/* this class contains the logging markers
 * 
 * to use one of these from other classes, do:
 * 
 * 		logger.error(LoggingMarkers.FATAL_MARKER, "a fatal message:",exception);
 */
public class LoggingMarkers {
	public final static Marker FATAL_MARKER= MarkerFactory.getMarker("FATAL");
}
