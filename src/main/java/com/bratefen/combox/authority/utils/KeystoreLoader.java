package com.bratefen.combox.authority.utils;

import com.bratefen.combox.authority.exceptions.AuthException;
import com.bratefen.commonUtils.BinToHexToBin;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class loads a keystore and a truststore either from disk, or from condensed strings<br/><br/>
 * Once loaded, the KeystoreLoader lends its KeyManagerFactory and TrustManagerFactory out.
 *
 */
public class KeystoreLoader {

	/**
	 * All four fields are set only by the constructor, so the getters always return the same
	 * objects.
	 */
	private KeyStore keystore;
	private KeyStore truststore;
	
	private KeyManagerFactory kmf;
	private TrustManagerFactory tmf;
	
	/**
	 * This constructor loads the keystore and truststore (JKS format) from files or hex strings
	 * @param keystoreStr File path or hex string of the keystore
	 * @param keystoreDefType FILEPATH or HEXTOBIN, File path or loadable hex string
	 * @param keystorePass The password for the keystore
	 * @param truststoreStr File path or hex string of the truststore
	 * @param truststoreDefType FILEPATH or HEXTOBIN, File path or loadable hex string
	 * @param truststorePass The password for the truststore
	 * @throws AuthException There was a problem
	 */
	public KeystoreLoader(String keystoreStr, DefinitionType keystoreDefType, String keystorePass, 
			String truststoreStr, DefinitionType truststoreDefType, String truststorePass) throws AuthException{
		
		// Initiate keystore
		try {
			// Both stores must be JKS. Data in another format fails at load with IOException.
			keystore = KeyStore.getInstance("JKS");
		} catch (KeyStoreException e) {
			throw new AuthException(AuthException.BackoffReaction.NEVER, "Could not setup keystore implementation", e);
		}
		
		// This password is reused below to recover the private keys. Every key entry must
		// therefore share the store password, or UnrecoverableKeyException follows.
		char[] keypass = keystorePass.toCharArray();
		
		// There is no default branch. A null definition type throws NullPointerException from the
		// switch.
		switch(keystoreDefType){
		
		case FILEPATH:
			try {
				// A relative path is resolved against the process working directory.
				try (FileInputStream keystoreIn = new FileInputStream(keystoreStr)) {
					keystore.load(keystoreIn, keypass);
				}
			} catch (NoSuchAlgorithmException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "The algorithm used to check the integrity of the keystore cannot be found", e);
			} catch (CertificateException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "A certificate in the keystore could not be loaded", e);
			} catch (FileNotFoundException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "Failed to load keystore file from disk", e);
			} catch (IOException e) {
				// A wrong store password is reported by the JKS loader as IOException, which is
				// why the message names both causes.
				throw new AuthException(AuthException.BackoffReaction.NEVER, "Password or format problem with the keystore data", e);
			}
			break;
			
		case HEXTOBIN:
			try {
				// keystoreStr must hold the entire keystore encoded as hex, not a path.
				keystore.load(new ByteArrayInputStream(BinToHexToBin.hexToBytes(keystoreStr)), keypass);
			} catch (NoSuchAlgorithmException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "The algorithm used to check the integrity of the keystore cannot be found", e);
			} catch (CertificateException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "A certificate in the keystore could not be loaded", e);
			} catch (IOException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "Password or format problem with the keystore data", e);
			}
			break;
		}
		
		
		// Initiate the key manager factory and bind it to the keystore
		try {
			// "SunX509" is a provider-specific algorithm name. A runtime without a provider for it
			// fails here with NoSuchAlgorithmException.
			kmf = KeyManagerFactory.getInstance("SunX509");
		} catch (NoSuchAlgorithmException e) {
			throw new AuthException(AuthException.BackoffReaction.NEVER, "Could not find the algorithm used to instantiate the KeyManagerFactory", e);
		}
		try {
			kmf.init(keystore, keypass);
		} catch (UnrecoverableKeyException e) {
			throw new AuthException(AuthException.BackoffReaction.NEVER, "Could not recover key from keystore", e);
		} catch (KeyStoreException e) {
			throw new AuthException(AuthException.BackoffReaction.NEVER, "Failed to initialize key manager factory", e);
		} catch (NoSuchAlgorithmException e) {
			throw new AuthException(AuthException.BackoffReaction.NEVER, "Algorithm not found trying to initialize key manager factory", e);
		}
		
		// //////////////////////////////////////////////////////////////
		// Do the same thing for the Truststore................
		
		// Initiate truststore
		try {
			truststore = KeyStore.getInstance("JKS");
		} catch (KeyStoreException e) {
			throw new AuthException(AuthException.BackoffReaction.NEVER, "Could not setup truststore implementation", e);
		}
		
		// The truststore password only checks store integrity. The trust manager factory is
		// initialised without it.
		char[] trustpass = truststorePass.toCharArray();
		
		switch(truststoreDefType){
		
		case FILEPATH:
			try {
				// Same rules as the keystore: JKS only, and a wrong password shows up as
				// IOException.
				try (FileInputStream truststoreIn = new FileInputStream(truststoreStr)) {
					truststore.load(truststoreIn, trustpass);
				}
			} catch (NoSuchAlgorithmException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "The algorithm used to check the integrity of the truststore cannot be found", e);
			} catch (CertificateException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "A certificate in the truststore could not be loaded", e);
			} catch (FileNotFoundException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "Failed to load truststore file from disk", e);
			} catch (IOException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "Password or format problem with the truststore data", e);
			}
			break;
			
		case HEXTOBIN:
			try {
				truststore.load(new ByteArrayInputStream(BinToHexToBin.hexToBytes(truststoreStr)), trustpass);
			} catch (NoSuchAlgorithmException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "The algorithm used to check the integrity of the truststore cannot be found", e);
			} catch (CertificateException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "A certificate in the truststore could not be loaded", e);
			} catch (IOException e) {
				throw new AuthException(AuthException.BackoffReaction.NEVER, "Password or format problem with the truststore data", e);
			}
			break;
		}
		
		
		// Initiate the trust manager factory and bind it to the truststore
		try {
			// The same provider-specific "SunX509" name is used, so the same availability rule
			// applies.
			tmf = TrustManagerFactory.getInstance("SunX509");
		} catch (NoSuchAlgorithmException e) {
			throw new AuthException(AuthException.BackoffReaction.NEVER, "Could not find the algorithm used to instantiate the TrustManagerFactory", e);
		}
		
		try {
			// Every trusted-certificate entry in the truststore becomes a trust anchor for peer
			// validation.
			tmf.init(truststore);
		} catch (KeyStoreException e) {
			throw new AuthException(AuthException.BackoffReaction.NEVER, "Failed to initialize key manager factory", e);
		}
	}
	
	/*
	 * getters for public use.
	 */
	
	public KeyStore getKeystore(){
		return keystore;
	}
	
	public KeyManagerFactory getKeyManagerFactory(){
		return kmf;
	}
	
	public TrustManagerFactory getTrustManagerFactory(){
		return tmf;
	}

	/**
	 * FILEPATH reads the store from disk. HEXTOBIN decodes the string itself as the store bytes.
	 */
	public enum DefinitionType {FILEPATH, HEXTOBIN};

}
