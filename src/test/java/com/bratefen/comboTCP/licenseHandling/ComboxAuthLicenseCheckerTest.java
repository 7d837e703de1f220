/*
 * Tests the licence checker's retry scheduling and its reaction to an expired licence without any
 * network. The checker's authClient field is replaced by a stub that returns a fixed answer or
 * throws AuthException with a given BackoffReaction. A root appender copies each scheduling
 * message into a queue, and each test reads them one at a time. A Controllable stub records the
 * last blockForwarding argument, and null means it was never called.
 */
package com.bratefen.comboTCP.licenseHandling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.combox.authority.client.AuthClient;
import com.bratefen.combox.authority.exceptions.AuthException;
import com.bratefen.combox.authority.exceptions.AuthException.BackoffReaction;
import com.bratefen.combox.authority.returnObjects.AuthServerResponse;
import com.bratefen.combox.authority.returnObjects.TPAUTHv2;

/** The authority always refuses here; the checker gets an AuthClient that refuses or answers expired. */
public class ComboxAuthLicenseCheckerTest {
	/**
	 * This queue is static because the appender added once in BeforeAll serves both tests, so each
	 * test must take every message it causes.
	 */
	private static final BlockingQueue<String> scheduled = new LinkedBlockingQueue<String>();
	/**
	 * JUnit makes a new instance per test method by default, so this starts as null in each test.
	 */
	private Boolean blocked = null;

	private final Controllable service = new Controllable() {
		public void blockForwarding(boolean block) { blocked = block; }
		public void reloadConfig() { }
	};

	@BeforeAll
	public static void catchTheLog() {
		// NioServer's class set-up configures log4j and starts the logging thread the checker logs through.
		assertTrue(NioServer.isInfoEnabled);
		// An appender on the root logger also receives events from other loggers, because log4j
		// appender additivity is on by default.
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				// String.valueOf turns a null message into "null" instead of throwing.
				String m = String.valueOf(e.getMessage());
				// root messages come prefixed with the name of the thread that logged them
				if (m.contains("[LICENSE] Now scheduling")) scheduled.add(m.substring(m.indexOf("[LICENSE]")));
			}
			public void close() { }
			public boolean requiresLayout() { return false; }
		});
	}

	private static String nextSchedule() throws InterruptedException {
		// poll gives null after 10 s, so a missing message fails the next assertEquals instead of
		// blocking.
		return scheduled.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * A null answer makes every auth call throw with the given refusal reaction.
	 */
	private static AuthClient answering(final AuthServerResponse answer, final BackoffReaction refusal) {
		return new AuthClient() {
			public AuthServerResponse auth(boolean bridgeMode) throws AuthException {
				if (answer == null) throw new AuthException(refusal, "refused");
				return answer;
			}
		};
	}

	@Test
	public void refusalsKeepForwardingAsItIsAndBackOff() throws Exception {
		ComboxAuthLicenseChecker lc = new ComboxAuthLicenseChecker(service, 4, "10.0.0.1");
		lc.authClient = answering(null, BackoffReaction.DOUBLE);
		// With DOUBLE the delay goes 1, 2, 4, 8, 16, 32 minutes. Doubling once more would give 64
		// minutes, but the printed delay stays at 1 hour for the last two attempts.
		for (String delay : new String[] {"1min", "2min", "4min", "8min", "16min", "32min", "1hours 0min", "1hours 0min"}) {
			lc.performInitialLicenseCheck();
			assertEquals("[LICENSE] Now scheduling a new initial license check attempt to run in " + delay + " 0sec 0ms.", nextSchedule());
		}
		// After RESET the initial delay is back to 1 minute.
		lc.authClient = answering(null, BackoffReaction.RESET);
		lc.performInitialLicenseCheck();
		assertEquals("[LICENSE] Now scheduling a new initial license check attempt to run in 1min 0sec 0ms.", nextSchedule());
		lc.authClient = answering(null, BackoffReaction.NEVER);
		// The periodic check uses its own message text. After NEVER it waits 1 minute, and the
		// following DOUBLE gives 2 minutes.
		lc.performPeriodicLicenseCheck();
		assertEquals("[LICENSE] Now scheduling a new license check attempt to run in 1min 0sec 0ms.", nextSchedule());
		lc.authClient = answering(null, BackoffReaction.DOUBLE);
		lc.performPeriodicLicenseCheck();
		assertEquals("[LICENSE] Now scheduling a new license check attempt to run in 2min 0sec 0ms.", nextSchedule());
		lc.cancelTasks();
		// Refusals leave forwarding untouched: blocked stays null, the licence is invalid and
		// maxLegs keeps the constructor's 4.
		assertNull(blocked);
		assertFalse(lc.isValid());
		assertEquals(4, lc.getMaxLegs());
	}

	@Test
	public void anExpiredAnswerBlocksForwarding() throws Exception {
		ComboxAuthLicenseChecker lc = new ComboxAuthLicenseChecker(service, 4, "10.0.0.1");
		// The answer carries a date long past and the same address given to the constructor.
		lc.authClient = answering(new TPAUTHv2("2000-01-01", 8, "10.0.0.1"), null);
		lc.performPeriodicLicenseCheck();
		// An expired answer in a periodic check schedules an initial check in one hour, blocks
		// forwarding and sets maxLegs to 0.
		assertEquals("[LICENSE] Now scheduling a new initial license check attempt to run in 1hours 0min 0sec 0ms.", nextSchedule());
		lc.cancelTasks();
		assertEquals(Boolean.TRUE, blocked);
		assertFalse(lc.isValid());
		assertEquals(0, lc.getMaxLegs());
	}
}
