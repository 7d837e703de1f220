package com.bratefen.comboTCP.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Times name resolution under two provider setups and prints each phase in milliseconds.
 */
public class Tester {
    public static void main(String[] args){
    	// The JVM reads the provider chain once, at the first lookup, and keeps each resolved address
    	// for 30 s; keeping none makes the second runTest ask the chain again, which finds setup2's
    	// NameStore entry.
    	System.setProperty("sun.net.inetaddr.ttl", "0");
    	long now1 = System.nanoTime();
    	setup1();
    	long now2 = System.nanoTime();
    	runTest();
    	long now3 = System.nanoTime();
    	// Nanoseconds divided by 1,000,000 give milliseconds, so 2,500,000 ns prints as 2.5ms.
    	System.out.println("setup1 ran in " + (now2 -now1)/1000000.0+"ms");
    	System.out.println("runTests ran in " + (now3 -now2)/1000000.0+"ms");
    	System.out.println("Total runsetup1 ran in " + (now3 -now1)/1000000.0+"ms");
    	
    	now1 = System.nanoTime();
    	setup2();
    	now2 = System.nanoTime();
    	runTest();
    	now3 = System.nanoTime();
    	System.out.println("setup2 ran in " + (now2 -now1)/1000000.0+"ms");
    	System.out.println("runTests ran in " + (now3 -now2)/1000000.0+"ms");
    	System.out.println("Total runsetup2 ran in " + (now3 -now1)/1000000.0+"ms");
    }
    
    private static void setup2(){//using JNDI to resolve global name only!
    	//setup the providers in order. So the first class will be asked for a name to resolve.
    	//If does not have the name, the JVM might say he failed to resolve it.
    	System.setProperty("sun.net.spi.nameservice.provider.1","dns,LocalManagedDns");
    	// No effect: the chain was read at setup1's first lookup, so names that NameStore lacks still
    	// go to dns,sun.
    	System.setProperty("sun.net.spi.nameservice.provider.2","default");
    	

    	//-------End Setup-----

    	String hostName;
    	hostName = "google.com";
    	String resolvedIP = resolveARecord(hostName,System.getProperty("trusted.nameservers", "8.8.8.8").split(",")[0]);
    	// A null result is stored as null, which NameStore.get reports as absent, so lookup falls
    	// through to the next provider.
    	NameStore.getInstance().put(hostName, resolvedIP);
    	NameStore.getInstance().putReverse(resolvedIP, hostName);
    }
    private static void setup1(){//using JNDI to resolve all names!
    	//Setup what the nameservice uses for lookup
    	System.setProperty("sun.net.spi.nameservice.nameservers", System.getProperty("trusted.nameservers", "8.8.8.8"));
    	//setup the providers in order. So the first class will be asked for a name to resolve.
    	//If does not have the name, the JVM might say he failed to resolve it.
    	System.setProperty("sun.net.spi.nameservice.provider.1","dns,LocalManagedDns");
    	// The built-in JVM DNS client, which queries the nameservers set above.
    	System.setProperty("sun.net.spi.nameservice.provider.2","dns,sun");
    	

    	//-------End Setup-----

    	NameStore.getInstance().put("devbox-laptop", "127.0.0.1");
		// The reverse entry lets getHostByAddr answer for 127.0.0.1.
		NameStore.getInstance().putReverse("127.0.0.1", "devbox-laptop");

    }
    private static void runTest(){
    	String ip1 = null;
    	String ip2 =null;
    	String hostName;
    	long now;
    	hostName="devbox-laptop";
    	now = System.nanoTime();
    	try {
			// getHostAddress on an address from getByName returns the resolved address as text, so ip1
			// holds an IP address.
			ip1 = InetAddress.getByName(hostName).getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
    	
    	System.out.println(hostName+" was resolved to " + ip1 + " in " + (System.nanoTime()-now)/1000000.0+"ms");
    	
    	hostName="google.com";
    	now = System.nanoTime();
    	try {
			ip2 = InetAddress.getByName(hostName).getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
    	
    	System.out.println(hostName+" was resolved to " + ip2 + " in " + (System.nanoTime()-now)/1000000.0+"ms");
    	
    	
    	now = System.nanoTime();
    	System.out.println("resolved in " + (System.nanoTime()-now)/1000000.0+"ms");

    }
    /**
     * Same lookup as JNDIResolver.resolveARecord, but with default timeouts. Errors are printed
     * and turned into null.
     */
    public static String resolveARecord(String name, String nameserverIP) {
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		env.put(Context.PROVIDER_URL, "dns://" + nameserverIP);

		DirContext ictx = null;
		try {
			ictx = new InitialDirContext( env );
		} catch (NamingException e1) {
			e1.printStackTrace();
			return null;
		}
		Attributes attrs = null;
		try {
			attrs = ictx.getAttributes( name, new String[] { "A" } );
		} catch (NamingException e1) {
			// Tells failures apart by message text: an unknown name versus an unreachable
			// nameserver.
			if(e1.getMessage().contains("DNS name not found")){
				System.out.println("The nameserver at " + nameserverIP + " failed to resolve:#"+name+"#");
			}else if(e1.getMessage().contains("DNS error")){
				System.out.println("Failed to reach the specified Nameserver at " + nameserverIP + ". Error details: "+(e1.getRootCause() != null ? e1.getRootCause().getMessage() : e1.getMessage()));
			}else{
				System.out.println("New kind of error:");
				e1.printStackTrace();
			}
		} finally {
			try {
				ictx.close();
			} catch (NamingException e3) {
				e3.printStackTrace();
			}
		}
		if( attrs == null ) {
			return null;
		}
		Attribute attr = attrs.get( "A" );
		if( attr == null ) {
			return null;                  
		}
		
		try {
			return (String) attr.get();
		} catch (NamingException e2) {
			e2.printStackTrace();
		}
		return null;
		
	}
}
