/*
 * Pulls identity fields out of X.509 certificates and packs them into a CertSummary holding the
 * issuer's common name and the subject's organization and common name. Certificates come from the
 * first key entry of a keystore, from the peer of an SSL session, or from a client certificate
 * array. In the array case the issuer must match a required name, and any parse failure is
 * rethrown as AuthException. Every path ends in the two extract methods, which parse a
 * distinguished name and return the first matching RDN value, or null.
 */
package com.bratefen.combox.authority.utils;

import com.bratefen.combox.authority.exceptions.AuthException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * This class contains utils for aiding in authentication operations in ComBox.
 *
 */
public class AuthUtils {
	
	/**
	 * This method extracts the first X509 certificate of a key entry from a keystore in order to retrieve
	 * the issuer, organization and common name of the node
	 * @param keystore The keystore to search
	 * @return A summary of the certificate, or null if none was found
	 * @throws KeyStoreException Exception from the standard KeyStore library
	 * @throws InvalidNameException Exception from parsing a distinguished name
	 */
	public static CertSummary getCertSummary(KeyStore keystore) 
			throws KeyStoreException, InvalidNameException{
		
		// Aliases are visited in whatever order the keystore enumerates them, so with several key
		// entries the result depends on that order.
		Enumeration<String> aliases = keystore.aliases();
		
		while(aliases.hasMoreElements()){
			String alias = aliases.nextElement();
			
			// Only key entries qualify, which means trusted-certificate entries are skipped even
			// when they hold an X509 certificate.
			if ((alias != null) && (keystore.isKeyEntry(alias))) {
				Certificate cert = keystore.getCertificate(alias);
				if ((cert != null) && (cert instanceof X509Certificate)) {
					X509Certificate x509cert = (X509Certificate) cert;
					Principal issuer = x509cert.getIssuerDN();
					String name = issuer.getName();
					String issuerName = extractCommonNameFromDistinguishedName(name);
							
					Principal principal = x509cert.getSubjectDN();
					name = principal.getName();
					
					String commonName = extractCommonNameFromDistinguishedName(name);
					// Organization is read from the subject, not the issuer, so it matches the
					// chain variant.
					String organization = extractOrganizationFromDistinguishedName(name);
					return new CertSummary(issuerName, organization, commonName);
				}
			}
		}
		
		// Reached for an empty keystore or when no key entry carries an X509 certificate.
		return null;
	}
	
	/**
	 * getPeerPrincipal throws SSLPeerUnverifiedException when the peer was not authenticated; the
	 * result is null if the peer's name has no CN.
	 */
	public static String getCommonName(SSLSession session) throws SSLPeerUnverifiedException, InvalidNameException{
		String name = session.getPeerPrincipal().getName();
		return extractCommonNameFromDistinguishedName(name);
	}
	
	public static String getOrganization(SSLSession session) throws SSLPeerUnverifiedException, InvalidNameException{
		String name = session.getPeerPrincipal().getName();
		return extractOrganizationFromDistinguishedName(name);
	}
	
	/**
	 * Only certs[0] is read and the rest of the array is ignored; the issuer check runs before the
	 * subject is parsed.
	 */
	public static CertSummary getCertSummary(X509Certificate[] certs, String requiredIssuer) throws AuthException {
		if (certs == null || certs.length == 0) {
			throw new AuthException("No client certificate found");
		}
		X509Certificate cert = certs[0];
		
		Principal issuerPrincipal = cert.getIssuerX500Principal();
		Principal subjectPrincipal = cert.getSubjectX500Principal();
		
		// Make sure issuer is valid
		if (issuerPrincipal == null) {
			throw new AuthException("No issuer principal for client certificate");
		}
		
		String issuerStr;
		try {
			issuerStr = AuthUtils.extractCommonNameFromDistinguishedName(issuerPrincipal.getName());
		} catch (InvalidNameException e) {
			throw new AuthException("Failed to extract issuer common name", e);
		}

		// A null requiredIssuer or an issuer without a CN always fails here, e.g. issuer
		// "CN=RootCA, O=X" passes only when requiredIssuer is "RootCA".
		if (issuerStr == null || !issuerStr.equals(requiredIssuer)) {
			throw new AuthException("Invalid client certificate issuer principal name:"+issuerStr);
		}

		// Make sure subject is valid
		if (subjectPrincipal == null) {
			throw new AuthException("No subject principal in client certificate");
		}
		
		String distinguishedName = subjectPrincipal.getName();
		String subjectStr = null;
		String organizationStr = null;

		try {
			// A subject without CN or O yields null fields rather than an exception.
			subjectStr = AuthUtils.extractCommonNameFromDistinguishedName(distinguishedName);
		} catch (InvalidNameException e) {
			throw new AuthException("Failed to extract client's common name", e);
		}
		
		try {
			organizationStr = AuthUtils.extractOrganizationFromDistinguishedName(distinguishedName);
		} catch (InvalidNameException e) {
			throw new AuthException("Failed to extract organization", e);
		}
		
		return new CertSummary(issuerStr, organizationStr, subjectStr); 
	}
	
	/**
	 * getRdns lists RDNs from the rightmost one in the string, so for "CN=node1, O=Org, C=US" the
	 * loop sees C, O, CN and returns "node1"; with two CNs the rightmost wins.
	 */
	public static String extractCommonNameFromDistinguishedName(String dName) throws InvalidNameException{
		LdapName ln = new LdapName(dName);
		for(Rdn rdn : ln.getRdns()){
			if (rdn.getType().equalsIgnoreCase("CN")){
				String commonName = (String) rdn.getValue();
				return commonName;
			}
		}
		return null;
	}
	
	public static String extractOrganizationFromDistinguishedName(String dName) throws InvalidNameException{
		LdapName ln = new LdapName(dName);
		for(Rdn rdn : ln.getRdns()){
			if (rdn.getType().equalsIgnoreCase("O")){
				String organization = (String) rdn.getValue();
				return organization;
			}
		}
		return null;
	}
	
	
}
