/*
 * Timer-based license checker that drives a Controllable with the same backoff, tolerance and
 * invalidation rules as ComboxAuthLicenseChecker. A valid result unblocks forwarding and rechecks
 * daily, but a changed leg count after the first check calls reloadConfig and schedules nothing
 * further. Failures back off from one minute up to an hour. After twelve hours of periodic
 * failures, or on an invalid result, invalidateService blocks forwarding and retries hourly.
 */
package com.bratefen.comboTCP.licenseHandling;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;

import java.util.Timer;
import java.util.TimerTask;

public class LicenseChecker {
	
	public static final String licenseTextFilePath = "/opt/conf/license.text";
	public static final long INTERNET_DOWN_TOLERANCE_MS = 12 * 60 * 60 * 1000;
	public static final long INVALID_LICENSE_RECHECK_PERIOD_MS = 60 * 60 * 1000;
	public static final long VALID_LICENSE_RECHECK_PERIOD_MS = 24 * 60 * 60 * 1000;
	public static final long MIN_RECHECK_DELAY = 60 * 1000;
	
	/**
	 * -1 until the first valid result, and 0 after invalidation.
	 */
	private int maxLegs = -1;
	private boolean isValid = false;
	private final Controllable service;
	private long expBackoffStart = 0l;
	private int expBackoffIterations = 0;
	/**
	 * Lets the first valid result adopt the leg count without a reload.
	 */
	private boolean isFirstLicenseCheckForThisObject;
	/**
	 * The Timer's single non-daemon thread runs the checks in order and keeps the JVM alive until
	 * cancelTasks.
	 */
	private final Timer timer = new Timer();
	private final static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	public LicenseChecker(Controllable service) {
		super();
		this.service = service;
		isFirstLicenseCheckForThisObject = true;
	}
	
	
	
	private void resetExpBackoffVars() {
		expBackoffStart = 0l;
		expBackoffIterations = 0;
	}
	
	public int getMaxLegs() {
		return maxLegs;
	}

	public boolean isValid() {
		return isValid;
	}

	public void performInitialLicenseCheck() {
		performLicenseCheck(true);
	}
	
	public void performPeriodicLicenseCheck() {
		performLicenseCheck(false);
	}
	
	public void performLicenseCheck(final boolean isInitial) {
		if(NioServer.isInfoEnabled) log4j.info("[LICENSE] Starting a new" + (isInitial?" initial":"") + " license check attempt right now...");
		
		boolean wasValid = false;
		boolean internetDown = false;
		
		/* 
		 * The actual license check is not implemented here;
		 * the result is fixed to 'not valid' and 'internet down'.
		*/
		
		wasValid = false;
		internetDown = true;
		
		
		if (wasValid) {
			resetExpBackoffVars();
			isValid = true;
			int newMaxLegs = 0;
			// A later valid answer with a different leg count hands over to reloadConfig and
			// schedules no follow-up check.
			if (!isFirstLicenseCheckForThisObject && maxLegs != newMaxLegs) {
				maxLegs = newMaxLegs;
				service.reloadConfig();
			}
			else {
				maxLegs = newMaxLegs;
				service.blockForwarding(false);
				scheduleNewCheck(false, VALID_LICENSE_RECHECK_PERIOD_MS);
			}
		}
		else if (internetDown) {
			long nowms = 0l;
			// Unlike the auth-client checker, a failure never restarts the backoff run; only a
			// valid result or invalidation does.
			if (expBackoffStart == 0l) {
				nowms = (System.nanoTime() / 1000000l);
				expBackoffStart = nowms;
			}
			
			long newDelayMs = ((long)Math.pow(2, expBackoffIterations++)) * MIN_RECHECK_DELAY;
			if (newDelayMs > INVALID_LICENSE_RECHECK_PERIOD_MS) { 
				newDelayMs = INVALID_LICENSE_RECHECK_PERIOD_MS;
				--expBackoffIterations;
			}
			
			if (isInitial) {
				scheduleNewCheck(true, newDelayMs);
			}
			else {
				if (nowms == 0l) nowms = (System.nanoTime() / 1000000l);
				if (nowms > (expBackoffStart + INTERNET_DOWN_TOLERANCE_MS)) {
					invalidateService();
				}
				else {
					scheduleNewCheck(false, newDelayMs);
				}
			}
		}
		else {
			invalidateService();
		}
		// Cleared after every check, so only the very first call on this object counts as first.
		isFirstLicenseCheckForThisObject = false;
	}
	
	private void invalidateService() {
		resetExpBackoffVars();
		isValid = false;
		maxLegs = 0;
		service.blockForwarding(true);
		scheduleNewCheck(true, INVALID_LICENSE_RECHECK_PERIOD_MS);
	}

	private void scheduleNewCheck(final boolean initial, long delay) {
		TimerTask task = new TimerTask() {
			public void run() {
				performLicenseCheck(initial);
			}
		};
		
		timer.schedule(task, delay);
		if(NioServer.isInfoEnabled) log4j.info("[LICENSE] Now scheduling a new" + (initial?" initial":"") + " license check attempt to run in " + delay + "ms.");
	}
	
	public void cancelTasks() {
		// Cancelling discards all pending checks and ends the Timer thread.
		timer.cancel();
	}
	
}
