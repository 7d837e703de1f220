/*
 * Holds the issuer common name, subject organization and subject common name, set once in the
 * constructor and only read afterwards; any may be null.
 */
package com.bratefen.combox.authority.utils;

public class CertSummary {
	private String issuer;
	private String organization;
	private String commonName;
	
	public CertSummary(String issuer, String organization, String commonName){
		this.issuer = issuer;
		this.organization = organization;
		this.commonName = commonName;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getOrganization() {
		return organization;
	}

	public String getCommonName() {
		return commonName;
	}

	
}
