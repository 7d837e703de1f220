/*
 * Hands the JVM the LocalManagedDns provider under type "dns" and name "LocalManagedDns", matching
 * a "dns,LocalManagedDns" provider setting.
 */
package com.bratefen.comboTCP.dns;

import sun.net.spi.nameservice.NameService;
import sun.net.spi.nameservice.NameServiceDescriptor;

public class LocalManagedDnsDescriptor implements NameServiceDescriptor {
	public static final String DNS_PROVIDER_NAME = "LocalManagedDns";
	private static NameService nameService = null;
	
	static{
		// Built once at class load, so every createNameService call returns the same provider.
		nameService = new LocalManagedDns();
	}
	
	@Override
	public String getType() {
		return "dns";
	}

	@Override
	public String getProviderName() {
		return DNS_PROVIDER_NAME;
	}

	@Override
	public NameService createNameService() {
		return nameService;
	}

}
