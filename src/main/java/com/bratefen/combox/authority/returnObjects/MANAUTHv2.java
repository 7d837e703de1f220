/*
 * Serializable response that pairs a TPAUTHv2 license result with a hostname and a
 * filename-to-content map of config files. Static tables give each known filename its relative
 * path in four layouts. Beyond the v1 set, three certificate and key files are listed as optional
 * on the auth-server side and placed under comboxOnly. License state is read live from the wrapped
 * TPAUTHv2 on each call.
 */
package com.bratefen.combox.authority.returnObjects;

import com.bratefen.commonUtils.TextFileDetails;

import java.io.Serializable;
import java.util.HashMap;

public class MANAUTHv2 implements Serializable, AuthServerResponse {
	private static final long serialVersionUID = 1L;
	public static final String USERAGENT = "manauthv2";
	
	public static final HashMap<String, String> AUTHSRVCONFIGFILEPATHS = new HashMap<String, String>();
	public static final HashMap<String, String> AUTHSRVOPTIONALCONFIGFILEPATHS = new HashMap<String, String>();
	public static final HashMap<String, String> COMBOXCONFIGFILEPATHS = new HashMap<String, String>();
	public static final HashMap<String, String> VLLCONFIGFILEPATHS = new HashMap<String, String>();
	static {
		String filename = "sshKey";
		AUTHSRVCONFIGFILEPATHS.put(filename, "configs/" + filename);
		COMBOXCONFIGFILEPATHS.put(filename, "comboxOnly/" + filename);
		VLLCONFIGFILEPATHS.put(filename, "vllOnly/" + filename);
		
		filename = "vll.conf";
		AUTHSRVCONFIGFILEPATHS.put(filename, "configs/" + filename);
		COMBOXCONFIGFILEPATHS.put(filename, "common/" + filename);
		VLLCONFIGFILEPATHS.put(filename, "common/" + filename);
		
		// These three files go only into the optional auth-server table and the Combox table. For
		// example, ca.crt maps to configs/ca.crt and comboxOnly/ca.crt, while VLLCONFIGFILEPATHS
		// and AUTHSRVCONFIGFILEPATHS have no ca.crt key.
		String[] openvpnKeys = {"Combox.crt", "Combox.key", "ca.crt"};
		for(String file: openvpnKeys) {
			AUTHSRVOPTIONALCONFIGFILEPATHS.put(file, "configs/" + file);
			COMBOXCONFIGFILEPATHS.put(file, "comboxOnly/" + file);
		}
	}
	
	private TPAUTHv2 tpauth;
	private String hostname;
	private HashMap<String,TextFileDetails> configFileList;
	
	public MANAUTHv2(TPAUTHv2 tpauth, String hostname, HashMap<String,TextFileDetails> configFileList) {
		this.tpauth = tpauth;
		this.hostname = hostname;
		this.configFileList = configFileList;
	}
	
	public TPAUTHv2 getTpauth() {
		return tpauth;
	}

	public String getHostname() {
		return hostname;
	}

	public HashMap<String, TextFileDetails> getConfigFileList() {
		return configFileList;
	}

	/**
	 * This delegates on every call, so the result can flip from true to false once the clock
	 * passes the last second of the wrapped expiration day.
	 */
	public boolean isLicenseActive() {
		return tpauth.isLicenseActive();
	}
	
	@Override
	public String getHumanReadableString() {
		StringBuilder sb = new StringBuilder("MANAUTHv2 object. Details: expirationDate=" + tpauth.getExpirationDate() + " licenseActive=" + this.isLicenseActive() + " maxLegs=" + tpauth.getMaxLegs() + " vllPrimaryIP=" + tpauth.getVllPrimaryIP() + "\n");
		// Each entry adds a header line followed by the full file content. The order follows the
		// HashMap's key order, not insertion order.
		for(String filename: this.configFileList.keySet()) {
			sb.append("filename: " + filename + ", contents:\n" + this.configFileList.get(filename).getContent() + "\n");
		}
		return sb.toString();
	}
}
