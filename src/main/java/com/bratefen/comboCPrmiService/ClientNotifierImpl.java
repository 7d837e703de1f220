/*
 * RMI remote object a server can call back to push a text message, which is printed to standard
 * output; the second constructor exports it on a given port with custom, for example SSL, socket
 * factories.
 */
package com.bratefen.comboCPrmiService;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

public class ClientNotifierImpl extends UnicastRemoteObject implements ClientNotifier {
 
	private static final long serialVersionUID = 1L;
	
	public ClientNotifierImpl() throws RemoteException {
		super();
	}
 
	/**For using with the SSL socketFactories*/
	public ClientNotifierImpl(int port, RMIClientSocketFactory rmiClientSocketFactory, RMIServerSocketFactory rmiServerSocketFactory) throws RemoteException{
		super(port, rmiClientSocketFactory, rmiServerSocketFactory);
	}
	
   @Override
public void notify(String msg) throws RemoteException {
      System.out.println("Hey the server told me: " + msg);
   }
 
}
