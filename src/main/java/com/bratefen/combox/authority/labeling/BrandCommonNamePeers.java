/*
 * Immutable value object that groups an organization with four cue strings, one each for the
 * client, client master, client slave and server roles.
 */
package com.bratefen.combox.authority.labeling;

public class BrandCommonNamePeers {
	private final String organization;
	private final String clientCue;
	private final String clientMasterCue;
	private final String clientSlaveCue;
	private final String serverCue;
	
	/**
	 * The arguments are stored exactly as given, with no checks, so null or empty values reach the
	 * getters unchanged.
	 */
	public BrandCommonNamePeers(String organization, String clientCue, String clientMasterCue, String clientSlaveCue, String serverCue) {
		this.organization = organization;
		this.clientCue = clientCue;
		this.clientMasterCue = clientMasterCue;
		this.clientSlaveCue = clientSlaveCue;
		this.serverCue = serverCue;
	}

	public String getOrganization() {
		return organization;
	}

	public String getClientCue() {
		return clientCue;
	}
	
	public String getClientMasterCue() {
		return clientMasterCue;
	}
	
	public String getClientSlaveCue() {
		return clientSlaveCue;
	}

	public String getServerCue() {
		return serverCue;
	}
}
