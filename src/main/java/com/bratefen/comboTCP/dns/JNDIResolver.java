/*
 * Looks up the IPv4 A record of a name by asking one given nameserver directly through the JNDI
 * DNS provider, apart from the JVM's own resolver chain. Lookup failures reach the caller as
 * NamingException.
 */
package com.bratefen.comboTCP.dns;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class JNDIResolver {

	public static String resolveARecord(String name, String nameserverIP)
			throws NamingException {

		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.dns.DnsContextFactory");
		env.put(Context.PROVIDER_URL, "dns://" + nameserverIP);
		// These two settings cap the wait on an unreachable nameserver: a 750 ms first timeout and
		// two retries.
		env.put("com.sun.jndi.dns.timeout.initial", "750");
		env.put("com.sun.jndi.dns.timeout.retries", "2");

		DirContext ictx = null;
		try {
			ictx = new InitialDirContext(env);
		} catch (NamingException e1) {
			throw e1;
		}
		Attributes attrs = null;
		try {
			attrs = ictx.getAttributes(name, new String[] { "A" });
		} catch (NamingException e1) {
			throw e1;
		} finally {
			// Runs whether or not the query throws, so the context is closed on every path.
			ictx.close();
		}
		// A name with no A record yields null rather than an exception.
		if (attrs == null) {
			return null;
		}
		Attribute attr = attrs.get("A");
		if (attr == null) {
			return null;
		}

		try {
			// When the name has several A values, only the first is returned.
			return (String) attr.get();
		} catch (NamingException e2) {
			throw e2;
		}

	}
}
