/*
 * Decides whether the service may forward traffic by asking the auth client about the license and
 * steering the Controllable service from the answer. Each performLicenseCheck call reads bridge
 * mode from the service config, queries the license, blocks or unblocks forwarding, and schedules
 * exactly one follow-up check. Valid answers are compared with the stored leg count and primary
 * VLL IP, and changes are reported through ManagerNotifier. Failed queries back off exponentially,
 * while an inactive license or a long outage ends in invalidateService.
 */
package com.bratefen.comboTCP.licenseHandling;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.combox.authority.client.AuthClient;
import com.bratefen.combox.authority.exceptions.AuthException;
import com.bratefen.combox.authority.returnObjects.TPAUTHv2;
import com.bratefen.commonUtils.TimeUtils;
import com.bratefen.commonUtils.VarConfigHolder;

import java.io.FileNotFoundException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ComboxAuthLicenseChecker {
	/**
	 * Periodic checks may keep failing for this long, 43,200,000 ms counted from the first failure
	 * of the current run, before the service is invalidated.
	 */
	public static final long INTERNET_DOWN_TOLERANCE_MS = 12 * 60 * 60 * 1000;
	/**
	 * Upper limit of the backoff delay, and the fixed wait before rechecking after invalidation.
	 */
	public static final long INVALID_LICENSE_RECHECK_PERIOD_MS = 60 * 60 * 1000;
	public static final long VALID_LICENSE_RECHECK_PERIOD_MS = 24 * 60 * 60 * 1000;
	/**
	 * Base of the backoff: the n-th consecutive failure, counting from zero, waits 2^n times this,
	 * giving 1, 2, 4, 8, 16 and 32 minutes; 64 minutes would exceed the cap, so 60 is used.
	 */
	public static final long MIN_RECHECK_DELAY = 60 * 1000;
	public static final long RENOTIFY_MANAGER_INTERVAL_MS = 60 * 1000;
	
	
	private static final String SERVICECONFPATH = "/opt/manager/running/input/common/service-1.conf";
	
	/**
	 * Baseline leg count and primary VLL IP that each valid answer is compared against; vllIP is
	 * assigned only in the constructor.
	 */
	private int maxLegs;
	private String vllIP;
	private boolean isValid = false;
	private Controllable service;
	/**
	 * Monotonic milliseconds of the first failure in the current run of failures; 0 means no run
	 * is in progress.
	 */
	private long expBackoffStart = 0l;
	private int expBackoffIterations = 0;
	private ScheduledExecutorService scheduler;
	private final static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	AuthClient authClient;
	
	public ComboxAuthLicenseChecker(Controllable service, int initialMaxLegs, String initialVllIp) {
		super();
		this.service = service;
		maxLegs = initialMaxLegs;
		this.vllIP = initialVllIp;
		// One thread runs every scheduled check, so scheduled checks execute one at a time.
		scheduler = Executors.newSingleThreadScheduledExecutor();
		authClient = new AuthClient();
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

		VarConfigHolder serviceConf = null;
		boolean bridgeMode = false;
		try {
			// A missing config file only logs a warning, and the check proceeds with bridge mode
			// off.
			serviceConf = new VarConfigHolder(SERVICECONFPATH);
			bridgeMode = serviceConf.getValueByName("SERVICE_BRIDGE_MODE").equals("true");
		} catch (FileNotFoundException e1) {
			log4j.warn("File: " + SERVICECONFPATH + " not found.");
		}
		
		boolean wasValid = false;
		boolean checkFailed = false;
		TPAUTHv2 tpauth = null;
		AuthException.BackoffReaction backoffReaction = null;
		try {
			// Any AuthException marks the check as failed and keeps its backoff reaction; a reply
			// with an inactive license falls through to the expired branch.
			tpauth = (TPAUTHv2) authClient.auth(bridgeMode);
			wasValid = tpauth.isLicenseActive();
		} catch (AuthException e) { 
			log4j.info("[LICENSE] failed to check license. Details:", e);
			checkFailed = true;
			backoffReaction = e.getBackoffReaction();
		} 
		
		if (wasValid) {
			resetExpBackoffVars();
			isValid = true;
			
			int newMaxLegs = tpauth.getMaxLegs();
			// A larger leg count is adopted and forwarding is unblocked without comparing the
			// primary VLL IP.
			if (newMaxLegs > maxLegs) {
				log4j.info("[LICENSE] License is VALID. The maximum allowed connection legs number has been increased from " + maxLegs + " to " + newMaxLegs + ". License will exipre on " + tpauth.getExpirationDate());
				ManagerNotifier.notifyManager("TreloProxy notifying after having detected change in maxLegs value. Old value:"+maxLegs+", New value:"+newMaxLegs+".");
				maxLegs = newMaxLegs;
				service.blockForwarding(false);
				scheduleNewCheck(false, VALID_LICENSE_RECHECK_PERIOD_MS);
			}
			else if( (newMaxLegs >= maxLegs) && vllIP.equals(tpauth.getVllPrimaryIP())) {
				log4j.info("[LICENSE] License is VALID. Current expiration date: " + tpauth.getExpirationDate());
				maxLegs = newMaxLegs;
				service.blockForwarding(false);
				scheduleNewCheck(false, VALID_LICENSE_RECHECK_PERIOD_MS);
			}
			else {
				// Fewer legs or a different IP blocks forwarding while maxLegs and vllIP keep
				// their old values. For example, with 10 stored and 8 reported, each one-minute
				// recheck blocks and notifies again until the license reports at least 10 legs
				// with the old IP.
				service.blockForwarding(true);
				String notificationMsg = null;
				if(newMaxLegs < maxLegs) {
					notificationMsg = "TreloProxy notifying after having detected change in maxLegs value. Old value:"+maxLegs+", New value:"+newMaxLegs+".";
					log4j.info("[LICENSE] License is VALID. The maximum allowed connection legs number has been decreased from " + maxLegs + " to " + newMaxLegs + ". License will exipre on " + tpauth.getExpirationDate());					
				}
				else {
					notificationMsg = "TreloProxy notifying after having detected change in vllPrimaryIP value. Old value:"+vllIP+", New value:"+tpauth.getVllPrimaryIP()+".";
					log4j.info("[LICENSE] License is VALID. The Primary VLL IP address has been changed from " + vllIP + " to " + tpauth.getVllPrimaryIP() +". License will exipre on " + tpauth.getExpirationDate());
				}
				ManagerNotifier.notifyManager(notificationMsg);
				scheduleNewCheck(false, MIN_RECHECK_DELAY);
			}
		}
		else if (checkFailed) {
			long nowms = 0l;
			// Any reaction other than DOUBLE restarts the run, so the delay falls back to one
			// minute and the outage clock restarts at now.
			if (backoffReaction != AuthException.BackoffReaction.DOUBLE)
				resetExpBackoffVars();
			
			if (expBackoffStart == 0l) {
				nowms = (System.nanoTime() / 1000000l);
				expBackoffStart = nowms;
			}
			
			// Trace: at iterations 6 the delay is 64 minutes, which is above the 60-minute cap.
			// The delay is capped, and the decrement keeps later failures at 60 minutes.
			long newDelayMs = ((long)Math.pow(2, expBackoffIterations++)) * MIN_RECHECK_DELAY;
			if (newDelayMs > INVALID_LICENSE_RECHECK_PERIOD_MS) { 
				newDelayMs = INVALID_LICENSE_RECHECK_PERIOD_MS;
				--expBackoffIterations;
			}
			
			// Initial checks never invalidate; they keep retrying with backoff until an answer
			// arrives.
			if (isInitial) {
				log4j.info("[LICENSE] Failed to perform License check. Another attempt will be carried out shortly.");
				scheduleNewCheck(true, newDelayMs);
			}
			else {
				if (nowms == 0l) nowms = (System.nanoTime() / 1000000l);
				// The nanoTime-based milliseconds are only compared as differences, so wall-clock
				// changes do not shift the 12-hour tolerance.
				if (nowms > (expBackoffStart + INTERNET_DOWN_TOLERANCE_MS)) {
					log4j.info("[LICENSE] Failed to perform License check for " + TimeUtils.prettyDuration(nowms - expBackoffStart) + ". INVALIDATING service. Another attempt will be carried out shortly.");
					invalidateService();
				}
				else {
					log4j.info("[LICENSE] Failed to perform License check. Another attempt will be carried out shortly.");
					scheduleNewCheck(false, newDelayMs);
				}
			}
		}
		else {
			invalidateService();
			if(NioServer.isInfoEnabled) log4j.info("[LICENSE] License has EXPIRED on " + tpauth.getExpirationDate() + ".");
		}
	}
	
	/**
	 * Shared end state for expiry and long outages: zero legs, blocked forwarding, and an
	 * initial-mode recheck an hour later, so later query failures only back off.
	 */
	private void invalidateService() {
		resetExpBackoffVars();
		isValid = false;
		maxLegs = 0;
		service.blockForwarding(true);
		scheduleNewCheck(true, INVALID_LICENSE_RECHECK_PERIOD_MS);
	}

	/**
	 * The task calls performLicenseCheck on the scheduler thread with the given mode.
	 */
	private void scheduleNewCheck(final boolean initial, long delay) {
		final ComboxAuthLicenseChecker che = this;
		Runnable task = new Runnable() {
			public void run() {
				che.performLicenseCheck(initial);
			}
		};
		
		scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
		if(NioServer.isInfoEnabled) log4j.info("[LICENSE] Now scheduling a new" + (initial?" initial":"") + " license check attempt to run in " + TimeUtils.prettyDuration(delay) + ".");
	}
	
	public void cancelTasks() {
		// Stops the scheduler from accepting new tasks, which ends the chain of self-scheduling
		// checks.
		scheduler.shutdown();
	}
	
}
