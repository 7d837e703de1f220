package com.bratefen.comboTCP.eventCollection;

import com.bratefen.asyncLogging.AsyncLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class EventCollectorThread extends Thread {
	// The singleton instance is obtained using double-checked locking

	private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
	private static volatile EventCollectorThread instance = null;

	private EventCollectorThread() {
	}

	public static EventCollectorThread getInstance() {
		if (instance == null) {
			synchronized (EventCollectorThread.class) {
				if (instance == null)
					instance = new EventCollectorThread();

			}

		}
		return instance;
	}

	/**
	 * The thread is only stopped when it finishes processing all data
	 * in eventQueue AND shutdownRequested is true
	 */
	private volatile boolean shutdownRequested = false;
	/**
	 * queueSize tracks the length separately because ConcurrentLinkedQueue.size() walks the whole
	 * queue.
	 */
	private static ConcurrentLinkedQueue<Event> eventQueue = new ConcurrentLinkedQueue<Event>();
	private static AtomicInteger queueSize = new AtomicInteger(0);
	private static Object monitor = new Object();
	public static final int EVENT_QUEUE_OVERFLOW_THRESHOLD = 2_000;
	private static AtomicInteger lastOverflowQuantity = new AtomicInteger(0);

	@Override
	public void run() {
		boolean inOverflowState = false;
		do {
			synchronized (monitor) {
				// Checking emptiness and waiting under the same monitor means a notify from
				// addToEventQueue cannot be missed.
				while (eventQueue.isEmpty() && !shutdownRequested) {
					try {
						monitor.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			while (!eventQueue.isEmpty()) {
				Event event = eventQueue.poll();
				// Events polled while the count is 2,000 or more are passed over and counted as
				// rejected. Once it drops below, the number of rejected events is logged once.
				if (queueSize.decrementAndGet() < EVENT_QUEUE_OVERFLOW_THRESHOLD) {
					if (inOverflowState) {
						inOverflowState = false;
						int lastOverflowQuantityValue = lastOverflowQuantity
								.getAndSet(0);
						if (lastOverflowQuantityValue > 0) {
							String msg = new StringBuilder()
									.append("EVENT OVERFLOW! ")
									.append(lastOverflowQuantityValue)
									.append(" events were dropped due to EventQueue Overflow")
									.append(".").toString();
							log4j.warn(msg);
						}

					}

					// add the code for handling the event here
				} else {
					lastOverflowQuantity.incrementAndGet();
					inOverflowState = true;
				}

			}

		} while (!shutdownRequested);
	}

	private static void notifyEventCollectorThread() {
		synchronized (monitor) {
			monitor.notify();
		}
	}

	/**
	 * Stops the thread execution once it finishes its current iteration,
	 * waking it up if it is waiting for events to arrive.
	 */
	public void stopExecution() {
		// The flag is set before notifying, so the woken thread sees the shutdown request.
		shutdownRequested = true;
		notifyEventCollectorThread();
	}

	public static void addToEventQueue(Event event) {
		// Above 2,000 queued events, new events are only counted, not queued.
		if (queueSize.get() > EVENT_QUEUE_OVERFLOW_THRESHOLD)
			lastOverflowQuantity.incrementAndGet();
		else {
			eventQueue.add(event);
			queueSize.incrementAndGet();
			notifyEventCollectorThread();
		}
	}
}
