/*
 * Command-line and library client for the remote login service. The constructor sets JVM-wide SSL
 * key and trust store properties and fills the shared socket factories. connect looks up Login in
 * the registry and loops on getObjectRef, evicting any other holder, until it gets a Session. The
 * other methods forward to that session, so connect must succeed before any of them is called.
 * main connects, restarts the server and disconnects.
 */
package com.bratefen.comboCPrmiService;

import com.bratefen.comboCPrmiService.Exceptions.ServerAlreadyStartedException;
import com.bratefen.comboCPrmiService.Exceptions.SessionExpiredException;
import com.bratefen.comboCPrmiService.Exceptions.SessionUnavailableException;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.util.Hashtable;
import java.util.Properties;

import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class RMIClient {
	/**
	 * Static and shared by all instances; the constructor fills them only when they are null, so a
	 * factory assigned earlier, as in main, is kept.
	 */
	public static RMIClientSocketFactory rmiClientSocketFactory = null;
	public static RMIServerSocketFactory rmiServerSocketFactory = null;
	
	private String HOST; 
	private int PORT;
	private Registry registry;
	private Session remoteSession;
	private int listenOnPort;
	
	/** Constructor to be used for SSL sockets
	 * 
	 * @param keystoreFile equivalent to the javax.net.ssl.keyStore system property
	 * @param truststoreFile equivalent to the javax.net.ssl.trustStore system property */
	public RMIClient(int listenOnPort, String keystoreFile, String keystorePassword, String truststoreFile) {
		// These properties apply to the whole JVM, so they affect every SSL socket the process
		// opens afterwards.
		System.setProperty("javax.net.ssl.keyStore", keystoreFile); System.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);
		System.setProperty("javax.net.ssl.trustStore", truststoreFile);
		if(rmiClientSocketFactory == null) rmiClientSocketFactory = new SslRMIClientSocketFactory();
		if(rmiServerSocketFactory == null) rmiServerSocketFactory = new SslRMIServerSocketFactory();
		this.listenOnPort = listenOnPort;
	}
	
	
	public boolean connect(String host, int port) throws RemoteException {
		this.HOST = host;
		this.PORT = port;
		
		// The registry stub uses rmiClientSocketFactory, which main sets to the default plain
		// socket factory.
		registry = LocateRegistry.getRegistry(HOST, PORT, rmiClientSocketFactory);
		Login remoteGuard = null;
		try {
			// The remote object is looked up under the simple interface name, "Login".
			remoteGuard = (Login)registry.lookup(Login.class.getSimpleName());
		} catch (NotBoundException e) {
			e.printStackTrace(); return false;
		}
		remoteSession=null;
			// A null session means another client holds the slot; killCurrentUser frees it, and
			// the next getObjectRef claims it. Only SessionUnavailableException ends the loop with
			// false.
			while(true) {
				try {remoteSession = remoteGuard.getObjectRef();}
				catch (SessionUnavailableException e) {e.printStackTrace(); return false;}
				if(remoteSession != null)
				{
					System.out.println("Connected successfully!");
					return true;
				}else{
					System.out.println("Another user is probably connected");
					remoteGuard.killCurrentUser();
				}
			}
	}
	
	/** This method attempts to gracefully disconnect the current session.
	 * @throws RemoteException
	 */
	public void disconnect() throws RemoteException {
		// Relies on the session obtained by connect.
		remoteSession.disconnect();
	}
	
	/**
	 * 
	 * @return All available Startup configurations for the server
	 * @throws SessionExpiredException 
	 * @throws RemoteException 
	 */
	public Properties getServerStartupProperties() throws RemoteException, SessionExpiredException {
		return remoteSession.getStartupProperties();
	}
	
	public boolean setServerStartupPropertiesRestart(Properties startupProperties) throws RemoteException, SessionExpiredException, SessionUnavailableException, ServerAlreadyStartedException {
		// Restarts only if the server accepted the properties; any exception from the restart
		// propagates to the caller.
		Boolean success = remoteSession.setStartupProperties(startupProperties);
		if(success)
			restartServer();
		return success;
	}
	
	@SuppressWarnings("rawtypes")
	public Hashtable[] requestMonitoredVariablesValues() throws RemoteException, SessionExpiredException {
		return remoteSession.getMonitoredVariablesValues();
	}
	
	public boolean restartServer() throws SessionExpiredException, SessionUnavailableException, RemoteException, ServerAlreadyStartedException{
    	// Uses the same stop-then-start sequence as LoginImpl.requestServiceRestart.
    	if(remoteSession.getServiceStatus()) {
    		remoteSession.stopServer();
    		remoteSession.startServer();
    	} else {
    		remoteSession.startServer();
    	}
    	
	    	
		// Always true; failures surface only as the declared exceptions.
		return true;	//assume success for now.
	}
	
	public boolean getServiceStatus() throws RemoteException, SessionExpiredException{
		return remoteSession.getServiceStatus();
	}

	public static void main(String[] args) {
		// [host [port]] of the server; its registry uses plain sockets (Server.main), so do we
		rmiClientSocketFactory = RMISocketFactory.getDefaultSocketFactory();
		// Key store and trust store paths are relative to the working directory.
		RMIClient rmiClient = new RMIClient(1130, "keys/RMIServer_Keystore", "<keystore-password>", "keys/RMIClient_Truststore");
		// Host and port come from the first two arguments when given; otherwise the built-in host
		// and the standard RMI registry port 1099 are used.
		try {if(!rmiClient.connect(args.length > 0 ? args[0] : "192.168.1.103", args.length > 1 ? Integer.parseInt(args[1]) : 1099)) return;
		rmiClient.restartServer();
		rmiClient.disconnect();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (SessionExpiredException e) {
			e.printStackTrace();
		} catch (SessionUnavailableException e){
			e.printStackTrace();
		} catch (ServerAlreadyStartedException e) {
			e.printStackTrace();
		}
	}

}
