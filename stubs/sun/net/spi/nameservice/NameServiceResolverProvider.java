// Stand-in for the JDK 8 host's name-service chain (sun.net.spi.nameservice.provider.N, removed after JDK 8), as a JDK 18+ resolver.
package sun.net.spi.nameservice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.spi.InetAddressResolver;
import java.net.spi.InetAddressResolverProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * Asks the providers named by sun.net.spi.nameservice.provider.1, .2, ... in order, read at the
 * first lookup: "default" is the built-in resolver, "dns,sun" JDK 8's DNS client, "dns,NAME" the
 * NameServiceDescriptor of that type and name. An UnknownHostException passes the name on.
 */
public class NameServiceResolverProvider extends InetAddressResolverProvider implements InetAddressResolver {

	private final List<InetAddressResolver> chain = new ArrayList<InetAddressResolver>();

	@Override
	public InetAddressResolver get(Configuration configuration) {
		String provider;
		for (int n = 1; (provider = System.getProperty("sun.net.spi.nameservice.provider." + n)) != null; n++) {
			if (provider.equals("default"))
				chain.add(configuration.builtinResolver());
			else if (provider.equals("dns,sun"))
				chain.add(adapt(new SunDns(System.getProperty("sun.net.spi.nameservice.nameservers"))));
			else
				for (NameServiceDescriptor d : ServiceLoader.load(NameServiceDescriptor.class, getClass().getClassLoader()))
					if (provider.equals(d.getType() + "," + d.getProviderName()))
						try {
							chain.add(adapt(d.createNameService()));
						} catch (Exception e) {
							System.err.println("Cannot create name service " + provider + ": " + e);
						}
		}
		if (chain.isEmpty())
			chain.add(configuration.builtinResolver());
		return this;
	}

	@Override
	public String name() {
		return "sun.net.spi.nameservice";
	}

	@Override
	public Stream<InetAddress> lookupByName(String host, LookupPolicy policy) throws UnknownHostException {
		UnknownHostException last = null;
		for (InetAddressResolver r : chain)
			try {
				return r.lookupByName(host, policy);
			} catch (UnknownHostException e) {
				last = e;
			}
		throw last;
	}

	@Override
	public String lookupByAddress(byte[] addr) throws UnknownHostException {
		UnknownHostException last = null;
		for (InetAddressResolver r : chain)
			try {
				return r.lookupByAddress(addr);
			} catch (UnknownHostException e) {
				last = e;
			}
		throw last;
	}

	private static InetAddressResolver adapt(final NameService ns) {
		return new InetAddressResolver() {
			// The LookupPolicy is ignored here, and every address the name service gives is passed
			// on in its order. The built-in resolver, in contrast, filters IPv4 or IPv6 addresses
			// and orders them by the policy.
			public Stream<InetAddress> lookupByName(String host, LookupPolicy policy) throws UnknownHostException {
				return Arrays.stream(ns.lookupAllHostAddr(host));
			}

			public String lookupByAddress(byte[] addr) throws UnknownHostException {
				return ns.getHostByAddr(addr);
			}
		};
	}

	/** "dns,sun": DNS through JNDI, at the comma-separated host[:port] nameservers, else the system's. */
	static class SunDns implements NameService {
		private final String url;

		SunDns(String nameservers) {
			String u = "";
			for (String s : nameservers == null ? new String[0] : nameservers.split(","))
				if (!s.trim().isEmpty())
					u += "dns://" + s.trim() + " ";
			url = u.isEmpty() ? "dns:" : u.trim();
		}

		public InetAddress[] lookupAllHostAddr(String host) throws UnknownHostException {
			// Only A records are asked for, so no IPv6 address comes back, unlike JDK 8's DNS name
			// service, which also asked for AAAA records.
			List<String> ips = query(host, "A");
			InetAddress[] addrs = new InetAddress[ips.size()];
			for (int i = 0; i < addrs.length; i++)
				addrs[i] = InetAddress.getByAddress(host, InetAddress.getByName(ips.get(i)).getAddress());
			return addrs;
		}

		public String getHostByAddr(byte[] addr) throws UnknownHostException {
			String name = "in-addr.arpa";
			for (byte b : addr)
				name = (b & 0xFF) + "." + name;
			String host = query(name, "PTR").get(0);
			return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
		}

		private List<String> query(String name, String type) throws UnknownHostException {
			Hashtable<String, Object> env = new Hashtable<String, Object>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
			env.put(Context.PROVIDER_URL, url);
			List<String> values = new ArrayList<String>();
			try {
				Attribute attr = new InitialDirContext(env).getAttributes(name, new String[] { type }).get(type);
				for (int i = 0; attr != null && i < attr.size(); i++)
					values.add((String) attr.get(i));
			} catch (NamingException e) {
				throw (UnknownHostException) new UnknownHostException(name + ": " + e).initCause(e);
			}
			if (values.isEmpty())
				throw new UnknownHostException(name);
			return values;
		}
	}
}
