/*
 * Remote guard that lets only one caller hold a Session at a time and owns the NioServer's
 * lifecycle. getObjectRef claims the slot and wraps the current NioServer, or a freshly created
 * one, in a new SessionImpl; killCurrentUser expires that session and frees the slot.
 * getServerInstance, startServer and stopServer share the single nioserver field and recreate it
 * when it is null or terminated. requestServiceRestart combines these calls: it takes a session,
 * evicting the holder if needed, restarts the server, and exits the process if any step fails. A
 * static check also confirms that names written to NameStore resolve through InetAddress.
 */
package com.bratefen.comboCPrmiService;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboCPrmiService.Exceptions.ServerAlreadyStartedException;
import com.bratefen.comboCPrmiService.Exceptions.SessionExpiredException;
import com.bratefen.comboCPrmiService.Exceptions.SessionUnavailableException;
import com.bratefen.comboTCP.RMIShared.LoginImplInterface;
import com.bratefen.comboTCP.dns.NameStore;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.exceptions.InvalidStartupPropertiesException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

public class LoginImpl extends UnicastRemoteObject implements Login, LoginImplInterface {
	
	/**
	 * Port on which each SessionImpl is exported; the no-argument constructor keeps 1123, while
	 * the five-argument one overwrites it.
	 */
	int rmi_remobj_2_port = 1123; //default value
	static AsyncLogger log4j = AsyncLogger.getRootLogger();
	/**
	 * The domain and address are put into NameStore and resolved back by
	 * checkLocalManagedDnsStatic; a match counts as a working DNS service.
	 */
	public static final String TESTDOMAINNAME = "test.highlyunlikelytld";
	public static final String TESTIPADDRESS = "0.1.2.3";
	
	public LoginImpl() throws RemoteException{
		super();
	}
	/**For use with SSL sockets.
	 * Sets the port on which to create the next remote service and optionally starts the server.*/
		public LoginImpl(int rmi_remobj_1_port, int rmi_remobj_2_port, RMIClientSocketFactory rmiClientSocketFactory, RMIServerSocketFactory rmiServerSocketFactory, boolean startService) throws IOException, InvalidStartupPropertiesException{
			// Exports this object on rmi_remobj_1_port before any session is created, so the
			// session port can differ from the login port.
			super(rmi_remobj_1_port, rmiClientSocketFactory, rmiServerSocketFactory);
			this.rmi_remobj_2_port = rmi_remobj_2_port;
			
			// Starting the server first time we launch the application
			if(startService){
			try {
				log4j.debug("Before calling LoginImpl.getObjectRef()");
				// getObjectRef marks the slot as taken, so after a startup launch the slot stays
				// taken until killCurrentUser is called.
				Session sess = getObjectRef();
				log4j.debug("Before calling SessionImpl.startServer()");
				sess.startServer();
			} catch (SessionUnavailableException e) {
				// Each failure is only logged, so the constructor still returns and the server may
				// be left stopped.
				log4j.error("LoginImpl Constructor caught a SessionUnavailableException. Details: ", e);
			} catch (SessionExpiredException e) {
				log4j.error("LoginImpl Constructor caught a SessionExpiredException. Details: ", e);
			} catch (ServerAlreadyStartedException e) {
				log4j.error("LoginImpl Constructor caught a ServerAlreadyStartedException. Details: ", e);
			}
			} //if startService
		}
	
	@Override
	public synchronized Session getObjectRef() throws RemoteException, SessionUnavailableException {
		// Returns null instead of throwing; requestServiceRestart and RMIClient.connect treat null
		// as "evict the holder and retry".
		if(serviceTaken)
			return null;	//there is another connected client
		else {
			serviceTaken = true;
			// A terminated server, or one released by stopServer, is replaced; a running one is
			// reused.
			if(nioserver == null || nioserver.isServiceTerminated()) {
				try {
					nioserver = getServerInstance();
				} catch (Exception e) {
					log4j.error("LoginImpl.getObjectRef() caught an Exception and will throw a SessionUnavailableException. Details: ", e);
					serviceTaken = false;
					throw new SessionUnavailableException();
				}
			}
			log4j.debug("Before calling new SessionImpl...");
			// Each call builds a new session over the shared nioserver and replaces the previous
			// currentSession reference.
			currentSession = new SessionImpl(this, rmi_remobj_2_port, Server.rmiClientSocketFactory, Server.rmiServerSocketFactory, nioserver);
			return currentSession;
			}
	}
	
	/**
	 * Returns the existing server unless it is null or terminated; in those cases
	 * doGetNewServerInstance creates one and stores it in the field.
	 */
	public NioServer getServerInstance() throws SessionUnavailableException, SessionExpiredException {
		if(nioserver == null)
			return doGetNewServerInstance();
		else if(nioserver.isServiceTerminated())
			return doGetNewServerInstance();
		else return nioserver;
	}
	
	public NioServer startServer() throws SessionExpiredException, SessionUnavailableException, ServerAlreadyStartedException {
		nioserver = getServerInstance();
		// A server that has already started is never started twice; the caller gets
		// ServerAlreadyStartedException instead.
		if(nioserver.hasServiceStarted()){
			throw new ServerAlreadyStartedException();
		}
		else {
			try {
				nioserver.startService();
			} catch (IOException e) {
				log4j.error("LoginImpl.startServer() caught an IOException and will throw a SessionUnavailableException. Details: ", e);
				throw new SessionUnavailableException();
			}
		}
		// Set only after startService returns normally.
		serviceStatus = true;
		return nioserver;
	}
	
	public void stopServer() throws SessionExpiredException, SessionUnavailableException {
		try {
			nioserver.stopService();
		} catch (IOException e) {
			log4j.error("LoginImpl.stopServer() caught an IOException and will throw a SessionUnavailableException. Details: ", e);
			throw new SessionUnavailableException();
		}
		serviceStatus = false;
		// Dropping the reference makes the next getServerInstance build a fresh NioServer; if
		// stopService throws, both the reference and serviceStatus are kept.
		nioserver = null;	//release the reference to the nioServer
	}
	
	/** This method instantiates a new NioServer object for this LoginImpl
	 * and assigns it to the field nioserver.
	 * @return The new NioServer instance
	 * @throws SessionUnavailableException */
	private NioServer doGetNewServerInstance() throws SessionUnavailableException {
		try {
			// Stored in the field before returning, so the field and the caller's assignment refer
			// to the same instance.
			nioserver  = new NioServer(this);
			return nioserver;
		} catch (Exception e) {
			log4j.fatal("Caught an Exception while trying to create a new NioServer instance. details:", e);
			throw (new SessionUnavailableException());
		}
	}
	
	@Override
	public synchronized void killCurrentUser() throws RemoteException{
		if(!serviceTaken)
			return;	//no one is connected
		// The slot may be taken with no session recorded; then only the slot is freed.
		if(currentSession == null) {
			serviceTaken = false;
			return;
		}
		((SessionImpl)currentSession).setSessionExpired(true);
		// Once the old session is flagged expired, freeing the slot lets the next getObjectRef
		// succeed.
		serviceTaken = false;
	}
	
	/**
	 * Reflects the last successful startServer or stopServer call on this object and is not read
	 * from the NioServer.
	 */
	public boolean getServiceStatus(){
		return serviceStatus;
	}
	
	private boolean serviceStatus = false; //by default the server is stopped.
	private Session currentSession = null;	//tracks the current connected client
	/**
	 * serviceTaken and currentSession are read and written only inside the synchronized
	 * getObjectRef and killCurrentUser.
	 */
	private boolean serviceTaken = false;  //tracks whether there's a connected client
	
	private static final long serialVersionUID = 1L;
	private NioServer nioserver=null;
	
	@Override
	public void requestServiceRestart() {
		boolean gotIt=false;
		Session thisSession=null;
		// Each pass tries to take the slot; when it is taken, the holder is evicted and the loop
		// retries, leaving only on success or on an exception.
		while(true){
			try {
				thisSession=getObjectRef();
			} catch (RemoteException e) {
				log4j.fatal("Failed to getObjectRef():",e);
				break;
			} catch (SessionUnavailableException e) {
				log4j.fatal("Failed to getObjectRef():",e);
				break;
			}
			if(thisSession!=null) break;
			if(NioServer.isInfoEnabled) log4j.info("The service is taken (\"another user is probably connected\")");
			try {
				killCurrentUser();
			} catch (RemoteException e) {
				log4j.fatal("Failed to killCurrentUser():",e);
				break;
			}
		}
		if(thisSession!=null) gotIt=true;
		// Without a session the whole JVM exits with status 0.
		if(!gotIt) System.exit(0);
		
		boolean success=false;
		try {
	    	if(thisSession.getServiceStatus()) {
	    		thisSession.stopServer();
	    		thisSession.startServer();
	    	} else {
	    		thisSession.startServer();
	    	}
	    	success=true;
		} catch (RemoteException e1) {
			log4j.fatal("Caught a RemoteException. details:",e1);
		} catch (SessionExpiredException e1) {
			log4j.fatal("Caught a SessionExpiredException. details:",e1);
		} catch (SessionUnavailableException e1) {
			log4j.fatal("Caught a SessionUnavailableException. details:",e1);
		} catch (ServerAlreadyStartedException e) {
			log4j.fatal("Caught a ServerAlreadyStartedException. details:",e);
		}
		if(!success) System.exit(0);
	}
	/** This method adds the testDomain->testIP mapping to the DNS 
	 * and then checks to see if getAllByName() is properly resolving it... */
	public static boolean checkLocalManagedDnsStatic(boolean useLog4j) {
		NameStore.getInstance().put(TESTDOMAINNAME, TESTIPADDRESS);
		try {
			// Compares the string form of the first resolved address with "/" followed by
			// TESTIPADDRESS.
			if(InetAddress.getAllByName(TESTDOMAINNAME)[0].toString().equals("/"+TESTIPADDRESS))
				return true;
			else {
				String msg = "Failed to resolve "+TESTDOMAINNAME+". The LocalManagedDns service is not working. Exiting...";
				if(useLog4j) log4j.fatal(msg);
				else System.out.println(msg);
				return false;
			}
		} catch (UnknownHostException uhe) {
			String msg = "Failed to resolve "+TESTDOMAINNAME+". The LocalManagedDns service is not working. Exiting...";
			if(useLog4j){
				log4j.fatal(uhe);
				log4j.fatal(msg);
			}
			else {
				uhe.printStackTrace();
				System.out.println(msg);
			}
			// Only on this resolution-failure path, a set JMX remote port property turns the
			// failure into a warning and returns true, so startup continues without the DNS
			// service.
			if(System.getProperties().containsKey("com.sun.management.jmxremote.port")){
				msg = new StringBuilder().append("com.sun.management.jmxremote.port=")
				.append(System.getProperties().get("com.sun.management.jmxremote.port"))
				.append(" system property detected. Assuming JMX debugging/profiling I am cancelling program exit. Bear in mind that the localManagedDnsService is inactive.").toString();
				if(useLog4j) log4j.warn(msg);
				else System.out.println(msg);
				return true;
			} // if jmx hack
			return false;
		} //catch
	}
	
	@Override
	public boolean checkLocalManagedDns(boolean useLog4j) {
		// Instance form of the static check, required by LoginImplInterface.
		return (checkLocalManagedDnsStatic(useLog4j));
	}
}
