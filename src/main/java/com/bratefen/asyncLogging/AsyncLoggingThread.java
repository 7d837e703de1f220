package com.bratefen.asyncLogging;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class AsyncLoggingThread extends Thread{
	//access Loggers in advance
	private static Logger rootLogger = Logger.getRootLogger();
	private static Logger bondingSummaryLogger = Logger.getLogger("bondingSummaryLogger");
	
	public static final int LOGGING_QUEUE_OVERFLOW_THRESHOLD = 200;
	/** counts the quantity of discarded logging statements when the logging queue exceeds {@value #LOGGING_QUEUE_OVERFLOW_THRESHOLD}. No multiple LOG OVERFLOW Event messages*/
	private static AtomicInteger lastOverflowQuantity = new AtomicInteger(0);
	
	private static ConcurrentLinkedQueue<LoggingRequest> loggingQueue = new ConcurrentLinkedQueue<LoggingRequest>();
	private static AtomicInteger queueSize = new AtomicInteger(0);
	private static Object monitor = new Object();
	private static AsyncLoggingThread instance = null;
    
    private volatile boolean shutdownRequested = false;
    
    private AsyncLoggingThread(){
    	
    }
    
    
    /**Returns the (singleton) AsyncLoggingThread instance, creating it if it doesn't exist.
     * @param log4jConfigurationFile the file to use to configure the log4j loggers
     * @return the AsyncLoggingThread instance
     */
    public static AsyncLoggingThread getInstance(String log4jConfigurationFile){
    	if(instance == null){
    		synchronized(AsyncLoggingThread.class){
    			if(instance == null){
    				DOMConfigurator.configure(log4jConfigurationFile);
    				instance = new AsyncLoggingThread();
    			}
    		}
    	}
    	return instance;
    }
    
    @Override
    public void run(){
    	boolean inOverflowState = false;	//flag to indicate if we already detected and reported a logging overflow
    	do{
	    	synchronized(monitor){
				while(loggingQueue.isEmpty() && !shutdownRequested){
					try {
						monitor.wait();
					} catch (InterruptedException e) {
						/** we don't want to be interrupted.
						 * If the thread state is interrupted it will not block when calling wait() */
					}   //wait
				}
			}
    		
    		while(!loggingQueue.isEmpty()){
    			LoggingRequest request = loggingQueue.poll();
    			
    			if(queueSize.decrementAndGet() < LOGGING_QUEUE_OVERFLOW_THRESHOLD){
    				if(inOverflowState){
    					inOverflowState = false;
    					/* get and set the "lastOverflowQuantity" to 0. If that value was greater than 0
    					 * we'll add a loggingRequest to the queue to inform the user of the event. */
    					int lastOverflowQuantityValue = lastOverflowQuantity.getAndSet(0);
    					if(lastOverflowQuantityValue > 0){
    						String msg=new StringBuilder().append("LOG OVERFLOW Event! ")
    						.append(lastOverflowQuantityValue)
    						.append(" logging statements were dropped due to LoggingQueue Overflow")
    						.append(". This incident will only be reported in the root logger although the dropped statements number refers to all loggers combined.").toString();
    						addToLoggingQueue(new LoggingRequest(Logger.getRootLogger(), LoggingRequest.AsyncLogLevel.WARNING, msg, null));
    					}
    				}
    			}
    			else{
    				if(!inOverflowState) inOverflowState = true;
    			}
    			
    			/* messages for the rootLogger and the bondingSummaryLogger are prefixed with the
    			 * name of the thread that created the request */
    			Logger requestLogger = request.getLogger();
    			String msg = new String();
    			if(requestLogger.equals(rootLogger)||requestLogger.equals(bondingSummaryLogger))
    				msg = new StringBuilder().append("[").append(request.getThreadName()).append("] - ").toString();
				msg += request.getMessage();
				final Throwable t = request.getT();
				if(request != null) {
					switch(request.getLevel()){
					case TRACE:
						if(t==null) requestLogger.trace(msg);
						else requestLogger.trace(msg, t);
						break;
					case DEBUG:
						if(t==null) requestLogger.debug(msg);
						else requestLogger.debug(msg, t);
						break;
					case INFO:
						if(t==null) requestLogger.info(msg);
						else requestLogger.info(msg, t);
						break;
					case WARNING:
						if(t==null) requestLogger.warn(msg);
						else requestLogger.warn(msg, t);
						break;
					case ERROR:
						if(t==null) requestLogger.error(msg);
						else requestLogger.error(msg, t);
						break;
					case FATAL:
						if(t==null) requestLogger.fatal(msg);
						else requestLogger.fatal(msg, t);
						break;
					}
				}
    		}
        } while(!shutdownRequested);
    }
    
    /**notifier for the AsyncLoggingThread.<br>
     * + If no thread is waiting on the AsyncLoggingThread's monitor, does nothing.<br>
     * + Wakes up one thread. The AsyncLogger (if watching).    */
    private static void notifyAsyncLogger(){
    	synchronized(monitor){
    		monitor.notify();
    	}
    }

    /**adds a request to the AsyncLoggingThread's loggingQueue.
     * If the queue is too big (which indicates that the AsyncLogger is not able to keep up with the workload),
     * the request will be discarded and counted as dropped.
     * @param request the logging request
     */
    public static void addToLoggingQueue(LoggingRequest request){
    	if(queueSize.get()>LOGGING_QUEUE_OVERFLOW_THRESHOLD) lastOverflowQuantity.incrementAndGet();
    	else {
    		loggingQueue.add(request);
    		queueSize.incrementAndGet();
        	notifyAsyncLogger();
    	}
    }

    /**Requests the termination of the execution of the AsyncLoggingThread.    */
	public void stopExecution(){
		shutdownRequested = true;
		notifyAsyncLogger();
	}
	
}
