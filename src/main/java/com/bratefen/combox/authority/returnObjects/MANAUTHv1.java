/*
 * Serializable response that wraps a TPAUTHv1 license result together with a hostname and a map of
 * config file contents keyed by filename. Static tables map each known filename to a relative path
 * under three directory layouts. License state is delegated to the wrapped TPAUTHv1, and the text
 * rendering combines its fields with every stored file.
 */
package com.bratefen.combox.authority.returnObjects;

import com.bratefen.commonUtils.TextFileDetails;

import java.io.Serializable;
import java.util.HashMap;

public class MANAUTHv1 implements Serializable, AuthServerResponse {
	private static final long serialVersionUID = 1L;
	public static final String USERAGENT = "manauthv1";

	/**
	 * All three tables use the same bare filename as key, so sshKey resolves to configs/sshKey,
	 * comboxOnly/sshKey or vllOnly/sshKey depending on which table is consulted.
	 */
	public static final HashMap<String, String> AUTHSRVCONFIGFILEPATHS = new HashMap<String, String>();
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
	}

	private TPAUTHv1 tpauth;
	private String hostname;
	private HashMap<String,TextFileDetails> configFileList;
	
	public MANAUTHv1(TPAUTHv1 tpauth, String hostname, HashMap<String,TextFileDetails> configFileList) {
		this.tpauth = tpauth;
		this.hostname = hostname;
		this.configFileList = configFileList;
	}
	
	public TPAUTHv1 getTpauth() {
		return tpauth;
	}

	public String getHostname() {
		return hostname;
	}

	public HashMap<String, TextFileDetails> getConfigFileList() {
		return configFileList;
	}

	public boolean isLicenseActive() {
		return tpauth.isLicenseActive();
	}
	
	@Override
	public String getHumanReadableString() {
		StringBuilder sb = new StringBuilder("MANAUTHv1 object. Details: expirationDate=" + tpauth.getExpirationDate() + " licenseActive=" + this.isLicenseActive() + " maxLegs=" + tpauth.getMaxLegs() + " vllPrimaryIP=" + tpauth.getVllPrimaryIP() + "\n");
		// Entries follow HashMap key order, so files appear in no fixed order. A null
		// configFileList or a null tpauth makes this method throw NullPointerException.
		for(String filename: this.configFileList.keySet()) {
			sb.append("filename: " + filename + ", contents:\n" + this.configFileList.get(filename).getContent() + "\n");
		}
		return sb.toString();
	}
}
