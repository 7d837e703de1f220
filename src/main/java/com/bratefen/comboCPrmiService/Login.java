/*
 * Remote entry point: getObjectRef hands out a Session, and killCurrentUser ends the current
 * holder's session so another caller can connect.
 */
package com.bratefen.comboCPrmiService;

import com.bratefen.comboCPrmiService.Exceptions.SessionUnavailableException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Login extends Remote {
	public Session getObjectRef() throws RemoteException, SessionUnavailableException;
	void killCurrentUser() throws RemoteException;
}
