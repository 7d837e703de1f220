/*
 * Answers the JVM's host lookups from the in-memory NameStore, acting as a name service provider.
 * Forward lookups turn a stored name into a single IPv4 address, and reverse lookups turn an
 * address back into its stored name. Anything the store lacks raises UnknownHostException.
 */
package com.bratefen.comboTCP.dns;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import sun.net.spi.nameservice.NameService;

public class LocalManagedDns implements NameService {

	@Override
	public String getHostByAddr(byte[] ip) throws UnknownHostException {
		String hostName;
		if ((hostName = NameStore.getInstance().getReverse(
				Util.numericToTextFormat(ip))) != null) {
			return hostName;
		} else
			throw new UnknownHostException(
					"Try some other nameservice provider for reverse dns please..."
							+ Util.numericToTextFormat(ip));
	}

	@Override
	public InetAddress[] lookupAllHostAddr(String name)
			throws UnknownHostException {
		String ipAddress;
		if ((ipAddress = NameStore.getInstance().get(name)) != null) {
			// getByAddress builds the address from bytes without any lookup, so resolving here
			// never calls back into a provider.
			InetAddress address = Inet4Address.getByAddress(Util
					.textToNumericFormat(ipAddress));
			return new InetAddress[] { address };

		} else
			throw new UnknownHostException(
					"Try some other nameservice provider for this name please..."
							+ name);
	}
}
