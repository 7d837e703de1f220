/*
 * Server-side session exported over RMI on a given port with the supplied socket factories. Each
 * call except disconnect first runs checkSession(), which throws once setSessionExpired(true) has
 * been called. Server control is delegated to the LoginImpl passed in: startServer() stores the
 * NioServer it returns and stopServer() clears it. While none is held, the property and monitoring
 * calls return null or false.
 */
package com.bratefen.comboCPrmiService;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboCPrmiService.Exceptions.ServerAlreadyStartedException;
import com.bratefen.comboCPrmiService.Exceptions.SessionExpiredException;
import com.bratefen.comboCPrmiService.Exceptions.SessionUnavailableException;
import com.bratefen.comboTCP.nio.NioServer;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.Properties;

public class SessionImpl extends UnicastRemoteObject implements Session
{
    /**
     * Exports on an anonymous port with the default factories and leaves sessionProvider and
     * nioserver null.
     */
    public SessionImpl() throws RemoteException
    {

    }

    public SessionImpl(LoginImpl _sessionProvider, int port, RMIClientSocketFactory localhostClientSocketFactory, RMIServerSocketFactory localhostServerSocketFactory, NioServer _nioserver) throws RemoteException
    {
        // The object is exported here, so it can accept calls before the fields below are set.
        super(port, localhostClientSocketFactory, localhostServerSocketFactory);
        sessionProvider = _sessionProvider;
        nioserver = _nioserver;
    }

    public void registerForNotification(ClientNotifier notifier) throws RemoteException, SessionExpiredException
    {
        checkSession();
        // Replaces any notifier registered earlier.
        clientNotifier = notifier;
    }

    public Properties getStartupProperties() throws RemoteException, SessionExpiredException
    {
        checkSession();

        if(nioserver == null) return null;

        Properties startupProperties = nioserver.getStartupProperties();

        // Caches the flag; a missing property gives null, which parseBoolean turns into false.
        ovpnserverside = Boolean.parseBoolean(startupProperties.getProperty("OVPNSERVERSIDE"));

        return startupProperties;
    }

    public boolean setStartupProperties(Properties startupProperties) throws RemoteException, SessionExpiredException
    {
        checkSession();

        if(nioserver == null) return false;

        return nioserver.saveStartupProperties(startupProperties);
    }

    public Hashtable[] getMonitoredVariablesValues() throws RemoteException, SessionExpiredException
    {
        checkSession();

        // Catching the NullPointerException makes a null nioserver return null, like the other
        // getters.
        try{return nioserver.getMonitoredVariableValues();} catch(NullPointerException e){return null;}
    }

    public void disconnect() throws RemoteException
    {
        try
        {
            // Not checked for expiry, so an expired session can still disconnect. With force
            // true, the object is unexported even while calls are in progress.
            UnicastRemoteObject.unexportObject(this, true);
        }
        catch(NoSuchObjectException e)
        {
            // Thrown when the object is no longer exported, for example on a second disconnect; it
            // is logged, not passed to the client.
            log4j.fatal("SessionImpl.disconnect(): Caught a NoSuchObjectException when unexportObject was called. Details:", e);
        }
    }

    public boolean getServiceStatus() throws RemoteException, SessionExpiredException
    {
        checkSession();

        return sessionProvider.getServiceStatus();
    }

    public void startServer() throws RemoteException, SessionExpiredException, SessionUnavailableException, ServerAlreadyStartedException
    {
        checkSession();

        if(log4j.isInfoEnabled())
            log4j.info("NioService started by SessionImpl"); //Do not format

        // Keeps the returned server so later property and monitoring calls reach it.
        nioserver = sessionProvider.startServer();
    }

    public void stopServer() throws RemoteException, SessionExpiredException, SessionUnavailableException
    {
        checkSession();

        if(log4j.isInfoEnabled())
            log4j.info("NioService terminated by SessionImpl"); //Do not format

        sessionProvider.stopServer();

        // Cleared after stopping, so property calls return null or false until the next start.
        nioserver = null;
    }

    public void setSessionExpired(boolean sessionExpired)
    {
        this.sessionExpired = sessionExpired;
    }

    private void checkSession() throws SessionExpiredException
    {
        if(sessionExpired) throw new SessionExpiredException();
    }

    /**
     * Volatile so an expiry set by one thread is seen by the threads serving RMI calls.
     */
    private volatile boolean sessionExpired = false;
    private ClientNotifier clientNotifier = null;

    private NioServer nioserver;
    private LoginImpl sessionProvider;

    /**
     * Set only by getStartupProperties(); false until that method has run.
     */
    boolean ovpnserverside;

    static AsyncLogger log4j = AsyncLogger.getRootLogger();

    private static final long serialVersionUID = 1L;
}
