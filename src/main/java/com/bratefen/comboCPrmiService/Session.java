/*
 * Remote interface that a client uses to control and query a server: register a callback notifier,
 * read and save startup properties, start and stop the server, read the service status and the
 * monitored-variable tables, and disconnect. Every method except disconnect declares
 * SessionExpiredException, so an expired session can still end itself. Start and stop also declare
 * SessionUnavailableException.
 */
package com.bratefen.comboCPrmiService;

import com.bratefen.comboCPrmiService.Exceptions.ServerAlreadyStartedException;
import com.bratefen.comboCPrmiService.Exceptions.SessionExpiredException;
import com.bratefen.comboCPrmiService.Exceptions.SessionUnavailableException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

//Session allows each Trelo client to communicate with the NioServer
public interface Session extends Remote
{
    public void registerForNotification(ClientNotifier notifier) throws RemoteException, SessionExpiredException;

    public Properties getStartupProperties() throws RemoteException, SessionExpiredException;

    public void disconnect() throws RemoteException;

    public boolean getServiceStatus() throws RemoteException, SessionExpiredException;

    public void stopServer() throws RemoteException, SessionExpiredException, SessionUnavailableException;

    public void startServer() throws RemoteException, SessionExpiredException, SessionUnavailableException, ServerAlreadyStartedException;

    public boolean setStartupProperties(Properties startupProperties) throws RemoteException, SessionExpiredException;

    public Hashtable[] getMonitoredVariablesValues() throws RemoteException, SessionExpiredException;
}
