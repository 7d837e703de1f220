/*
 * Holds the process-wide tables that LocalManagedDns reads: one map from host name to address
 * text, and a separate one from address to name. The two are filled independently, so a host
 * resolves both ways only after both put and putReverse. Each map is guarded by locking on itself.
 */
package com.bratefen.comboTCP.dns;

import java.util.HashMap;
import java.util.Map;

public class NameStore {
	protected NameStore() {
	}

	/**
	 * Created eagerly at class load, so getInstance needs no locking.
	 */
	protected static NameStore singleton = new NameStore();

	public static NameStore getInstance() {
		return singleton;
	}

	private Map<String, String> globalNames = new HashMap<String, String>();
	private Map<String, String> reverseGlobalNames = new HashMap<String, String>();

	public void put(String hostName, String ipAddress) {
		synchronized (globalNames) {
			// A repeated name replaces its earlier address.
			globalNames.put(hostName, ipAddress);
		}
	}

	public void putReverse(String ipAddress, String hostName) {
		synchronized (reverseGlobalNames) {
			reverseGlobalNames.put(ipAddress, hostName);
		}
	}

	public void remove(String hostName) {
		synchronized (globalNames) {
			globalNames.remove(hostName);
		}
	}

	public void removeReverse(String ipAddress) {
		synchronized (reverseGlobalNames) {
			reverseGlobalNames.remove(ipAddress);
		}
	}

	public String get(String hostName) {
		synchronized (globalNames) {
			return globalNames.get(hostName);
		}
	}

	public String getReverse(String ipAddress) {
		synchronized (reverseGlobalNames) {
			return reverseGlobalNames.get(ipAddress);
		}
	}
}
