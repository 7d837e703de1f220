/*
 * Starts an RMI service from main(), which sets name-resolver properties, registers a JVM shutdown
 * hook that logs the stack of the thread running it, warms up TLS in a background thread, and
 * handles --version. It then reads port overrides from the NioServer startup properties and
 * creates the registry with the shared socket factories. Next it builds a LoginImpl on the two
 * object ports and binds it under the simple name of the Login class. startRegistry() must run
 * before registerObject(), since the latter uses the static registry field. Startup failures are
 * logged as fatal and either exit the JVM or return from main.
 */
package com.bratefen.comboCPrmiService;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.exceptions.InvalidStartupPropertiesException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import jdk.internal.access.SharedSecrets;

public class Server {

    /**
     * Default ports; main() replaces each with the matching startup property, when one is present,
     * before any of them is used.
     */
    private static int RMI_REG_PORT = 1099;
    private static int RMI_REMOBJ_1_PORT = 1122;
    private static int RMI_REMOBJ_2_PORT = 1123;

    /**
     * Set by startRegistry(); null until then, so registerObject() must not be called first.
     */
    private static Registry registry;
    /**
     * Shared by the registry and LoginImpl; main() assigns both before startRegistry() reads them.
     */
    public static RMIClientSocketFactory rmiClientSocketFactory;
    public static RMIServerSocketFactory rmiServerSocketFactory;

    static AsyncLogger log4j = AsyncLogger.getRootLogger();
    /**
     * In this file, used only by the shutdown hook.
     */
    static AsyncLogger bondingSummaryLogger = AsyncLogger.getLogger("bondingSummaryLogger");

    public static void startRegistry() throws RemoteException {

        // Creates and exports a registry inside this JVM on RMI_REG_PORT, so any override must
        // already be applied.
        registry = LocateRegistry.createRegistry(RMI_REG_PORT, rmiClientSocketFactory, rmiServerSocketFactory);
    }

    public static void registerObject(String name, Remote remoteObj) throws RemoteException, AlreadyBoundException {

        // bind, unlike rebind, throws AlreadyBoundException if the name is already taken.
        registry.bind(name, remoteObj);

        // The guard skips building the message string when info logging is off.
        if(log4j.isInfoEnabled()){
            log4j.info("Registered: " + name + " -> " + remoteObj.getClass().getName() + "[" + remoteObj + "]");
        }
    }

    /**
     * Resolves every address for hostName and prints one line per address as host:address; a
     * failed resolution propagates as UnknownHostException.
     */
    public static void performLookup(String hostName) throws UnknownHostException
    {
        InetAddress addrs[] = InetAddress.getAllByName(hostName);

        for (int j = 0; j < addrs.length; j++)
        {
            System.out.println(hostName +":"+addrs[j].toString());
        }
    }

    public static void main(String[] args) {

        try{

            //Set the JRE native name resolver.
            System.setProperty("sun.net.spi.nameservice.provider.1","dns,LocalManagedDns");
            // The numbered order puts the dns provider first and the default resolver second.
            System.setProperty("sun.net.spi.nameservice.provider.2","default");

//<editor-fold defaultstate="collapsed" desc=" Shutdown Hook">

            SharedSecrets.getJavaLangAccess().registerShutdownHook(7, true, () -> {

                // Runs at JVM shutdown: it logs to both loggers, then logs the stack of the thread
                // that runs the hook.
                bondingSummaryLogger.info("Program shutdown requested.");
                log4j.info("Program shutdown requested. Details follow.");

                log4j.info("Thread Name: " + Thread.currentThread());
                StringBuilder traceSB = new StringBuilder();

                StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                // Starting at 1 leaves out the getStackTrace frame at the top of the array.
                int index = 1;
                for(; index < elements.length; index++)
                {
                    StackTraceElement element = elements[index];
                    // Each frame follows the usual stack trace form, for example "\tat
                    // pkg.Cls.run(Cls.java:42)".
                    traceSB.append("\tat " + element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")" + "\n");
                }

                log4j.info("Stacktrace:" + "\n" +  traceSB.toString());
            });

//</editor-fold>

            /**
             * Warm up the JVM's cryptography routines in a separate thread by calling SSLContext.getInstance()
             * and log how long it took.
             */
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        long tm1 = System.nanoTime();
                        SSLContext.getInstance("TLSv1.2");
                        long tm2 = System.nanoTime();
                        // The nanosecond difference divided by 1,000,000 gives milliseconds, so
                        // 45,000,000 ns is logged as 45ms.
                        log4j.info("It took " + ((tm2 - tm1) / 1000000) + "ms to SSLContext.getInstance()");
                    }
                    catch(NoSuchAlgorithmException e)
                    {
                        log4j.error("Failed to load TLSv1.2 algorithm. Exiting...");
                        // Status 9 ends the whole JVM, even while main() is still setting up RMI.
                        System.exit(9);
                    }
                }
            }.start();

            // Passed unchanged to LoginImpl; no argument in this method changes it.
            boolean startService = true;
            if(args!=null)
            {

                // Every argument is scanned, but only an exact "--version" does anything; null,
                // empty or other arguments are ignored.
                for(int i = 0, argslen=args.length; i<argslen; i++)
                {
                    if(args[i]!=null && args[i].length()>0)
                    {
                        if(args[i].equals("--version"))
                        {
                            System.out.println("TreloProxy Server Version 8.2.2c+L-2025-09-22.\nMagic by Acme Software.");
                            // Exits before any registry or remote object is created.
                            System.exit(0);
                        }
                    }
                }
            }

            // Both the registry and the remote objects are exported with these factories.
            // null is the default client socket factory, as getDefaultSocketFactory() gives, in a form
            // that the stubs sent to clients can carry (that factory is not Serializable)
            rmiClientSocketFactory = null;
            // The same server factory serves the registry and is passed to LoginImpl.
            rmiServerSocketFactory = new LocalhostServerSocketFactory();

            try
            {
                // Each property overrides its default only when present; for example
                // RMI_REG_PORT=2099 replaces 1099. A non-numeric value makes Integer.valueOf throw
                // NumberFormatException, which the catch below turns into an exit.
                Properties treloProperties = NioServer.initStartupProperties();

                String tempProp = treloProperties.getProperty("RMI_REG_PORT");
                if(tempProp!=null)
                    RMI_REG_PORT = Integer.valueOf(tempProp);

                tempProp = treloProperties.getProperty("RMI_REMOBJ_1_PORT");
                if(tempProp!=null)
                    RMI_REMOBJ_1_PORT = Integer.valueOf(tempProp);

                tempProp = treloProperties.getProperty("RMI_REMOBJ_2_PORT");
                if(tempProp!=null)
                    RMI_REMOBJ_2_PORT = Integer.valueOf(tempProp);
            }
            catch(Exception e)
            {
                log4j.fatal("com.bratefen.comboCPrmiService.Server.main() caught an Exception while trying to read the RMI configurastion from treloProxy's configuration file. The application will now exit. Details: ", e);
                // Exits with status -1 before any registry is created.
                System.exit(-1);
            }

            try
            {
                startRegistry();
            }
            catch(RemoteException e)
            {
                log4j.fatal("com.bratefen.comboCPrmiService.Server.main() caught a RemoteException when startRegistry() was called. The application will now exit. Details: ", e);
                // From here on, a failure returns from main instead of calling System.exit.
                return;
            }

            LoginImpl loginObj;

            try
            {
                // LoginImpl gets both object ports, the shared factories and startService.
                loginObj = new LoginImpl(RMI_REMOBJ_1_PORT, RMI_REMOBJ_2_PORT, rmiClientSocketFactory, rmiServerSocketFactory, startService);
            }
            catch(IOException e)
            {
                log4j.fatal("com.bratefen.comboCPrmiService.Server.main() caught an IOException when new LoginImpl() was called. The application will now exit. Details: ", e);
                return;
            }
            catch(InvalidStartupPropertiesException e)
            {
                log4j.fatal("com.bratefen.comboCPrmiService.Server.main() caught an InvalidStartupPropertiesException when new LoginImpl() was called. The application will now exit. Details: ", e);
                return;
            }

            // Needs the registry from startRegistry(); fails with AlreadyBoundException if the
            // name is already in use.
            try{registerObject(Login.class.getSimpleName(), loginObj);}
            catch(RemoteException e)
            {
                log4j.fatal("com.bratefen.comboCPrmiService.Server.main() caught a RemoteException when registerObject() was called. The application will now exit. Details: ", e);
                return;
            }
            catch(AlreadyBoundException e)
            {
                log4j.fatal("com.bratefen.comboCPrmiService.Server.main() caught an AlreadyBoundException when registerObject() was called. The application will now exit. Details: ", e);
                return;
            }

        }
        catch(Exception e)
        {
            // Catches anything not handled above, such as a runtime exception, and only logs it;
            // main then ends without exiting the JVM.
            log4j.fatal("An Uncaught Exception was caught in main(). Details:", e);
        }
    }
}
