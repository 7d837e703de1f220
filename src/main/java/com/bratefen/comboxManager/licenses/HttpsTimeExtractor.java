/*
 * Reads the current time from the Date header of an HTTPS response, over TLS whose trust comes
 * from the Java runtime's cacerts truststore. A static initializer builds one shared socket
 * factory and keeps any exception it hits; getIt checks that exception first, can resolve the
 * URL's host at an external nameserver and record the result in NameStore, then connects with
 * 10-second timeouts and stores the header value in the field now. Call getNow only after getIt
 * has returned true.
 */
package com.bratefen.comboxManager.licenses;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.dns.JNDIResolver;
import com.bratefen.comboTCP.dns.NameStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.naming.NamingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpsTimeExtractor {
	/**
	 * Milliseconds since the epoch, from the response's Date header; zero until a request sets it,
	 * and set to zero again when a response has no Date header.
	 */
	private long now = 0;

	/*
	 * Initialize one shared sslSocketFactory.
	 */
	// Filesystem path to cacerts file (does not depend on OS)
	public static final String fs =  System.getProperty("file.separator");
	/**
	 * The platform's file separator joins the segments, giving for example
	 * java.home/lib/security/cacerts on Unix-like systems.
	 */
	private static final String cacertsPath = new StringBuilder().append(System.getProperty("java.home")).append(fs).
			append("lib").append(fs).
			append("security").append(fs).
			append("cacerts").toString();

	private static SSLSocketFactory sslSocketFactory;
	/**
	 * Non-null exactly when the static block failed, in which case sslSocketFactory stays null and
	 * every getIt call returns false at once.
	 */
	private static Exception exceptionSettingUpSSLSocketFactory = null;

	private static Logger logger = LoggerFactory.getLogger( HttpsTimeExtractor.class );
	static {
		try {
			// Create and init keystore with cacerts truststore
			java.security.KeyStore jks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
			// A null password loads the truststore without checking its integrity.
			jks.load(new java.io.FileInputStream(cacertsPath), null);

			// Create and init TrustManagerFactory with keystore initialized with cacerts
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(jks);

			TrustManager[] trustManagers = tmf.getTrustManagers();

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered, and a null SecureRandom
			// selects the default source.
			sslContext.init(null, trustManagers, null);
			sslSocketFactory = sslContext.getSocketFactory();
		} catch (KeyStoreException kex) {
			exceptionSettingUpSSLSocketFactory = kex;
		} catch (NoSuchAlgorithmException e) {
			exceptionSettingUpSSLSocketFactory = e;
		} catch (CertificateException e) {
			exceptionSettingUpSSLSocketFactory = e;
		} catch (FileNotFoundException e) {
			exceptionSettingUpSSLSocketFactory = e;
		} catch (IOException e) {
			exceptionSettingUpSSLSocketFactory = e;
		} catch (KeyManagementException e) {
			exceptionSettingUpSSLSocketFactory = e;
		}
	}

	/*
	 * Resolves hostName at an external nameserver and registers the
	 * result in the NameStore.
	 */
	private static boolean prepareDNS(String hostName, AsyncLogger log4j) {
		String nameserver = System.getProperty("trusted.nameservers", "8.8.8.8").split(",")[0];
		String resolvedIP;
		try {
			resolvedIP = JNDIResolver.resolveARecord(hostName, nameserver);
		} catch (NamingException e) {
			String msg = "";
			boolean needDetails = false;
			// The kind of failure is judged by text in the exception message; only the "not found"
			// and unrecognised cases log the stack trace.
			if (e.getMessage().contains("DNS name not found")) {
				msg = new StringBuilder().append("DNS name #").append(hostName).append("# not found ").
						append("(nameserver:").append(nameserver).append(").").toString();
				needDetails = true;
			} else if (e.getMessage().contains("DNS error")) {
				msg = new StringBuilder().append("DNS Error at the specified nameserver at ").append(nameserver).
						append(": ").append(e.getRootCause()).toString();
			} else if (e.getMessage().contains("DNS server failure")) {
				msg = new StringBuilder().append("DNS server failure at nameserver:").append(nameserver).
						append(": ").append(e.getMessage()).toString();
			} else {
				msg = "New kind of DNS error.";
				needDetails = true;
			}

			// Log it
			msg = new StringBuilder().append(msg).append(" Error details:").toString();
			if (log4j != null) {
				if (needDetails) {
					log4j.info(msg, e);
				} else {
					log4j.info(msg);
				}
			} else {
				if (needDetails) {
					logger.info(msg, e);
				} else {
					logger.info(msg);
				}
			}
			return false;
		}

		// A null result means the nameserver returned no A record, which is treated as a failure
		// just like an exception.
		if (resolvedIP == null) {
			String msg = new StringBuilder().append("Failed to resolve ").append(hostName).
					append(" at nameserver:").append(nameserver).toString();
			if (log4j != null) {
				log4j.warn(msg);
			} else {
				logger.warn(msg);
			}
			return false;
		}

		// Now tell rest of application:
		// If already had an external IP associated, purge it.
		String oldValue = NameStore.getInstance().get(hostName);
		// The old reverse entry is removed too, so the previous IP no longer maps back to this
		// host.
		if (oldValue != null) {
			// This key has a value already -- purge the maps first:
			NameStore.getInstance().remove(hostName);
			NameStore.getInstance().removeReverse(oldValue);
		}
		// Make new associations...
		NameStore.getInstance().put(hostName, resolvedIP);
		NameStore.getInstance().putReverse(resolvedIP, hostName);

		return true;
	}

	public boolean getIt(String https_url, AsyncLogger log4j, boolean needSpecialDNS) {
		// See if unable to setup sslSocketFactory, exit immediately
		if (exceptionSettingUpSSLSocketFactory != null) {
			String msg = "Error setting up sslSocketFactory:";
			if (log4j != null) {
				log4j.error(msg, exceptionSettingUpSSLSocketFactory);
			} else {
				logger.error(msg, exceptionSettingUpSSLSocketFactory);
			}
			return false;
		}

		try {
			if (needSpecialDNS ) {
				// Extract hostname from https_url:
				String extractedHostname = https_url.substring(https_url.indexOf("://")+3);
				// Drop any path following the hostname
				int pathStart = extractedHostname.indexOf('/');
				if (pathStart >= 0) {
					extractedHostname = extractedHostname.substring(0, pathStart);
				}
				if (! prepareDNS(extractedHostname, log4j)) {
					// UnknownHostException is an IOException, so a DNS failure is logged by the
					// IOException handler below and getIt returns false.
					throw new UnknownHostException(extractedHostname);
				}
			}

			URL url = new URL(https_url);
			// This setting is static and applies to every HttpURLConnection in the JVM, so the
			// Date is taken from the first response even when it is a redirect.
			HttpsURLConnection.setFollowRedirects(false);
			// https_url must use the https scheme, otherwise this cast throws a
			// ClassCastException.
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

			if (con == null) {
				return false;
			}

			con.setConnectTimeout(10 * 1000);
			con.setReadTimeout(10 * 1000);

			// Without this step the connection would use the JVM's default socket factory.
			if (sslSocketFactory != null) {
				con.setSSLSocketFactory(sslSocketFactory);
			}

			con.connect();
			// getDate returns 0 when the header is missing, which the check below treats as
			// failure.
			now = con.getDate() ;

			con.disconnect();
			if (now != 0) {
				return true;
			}
			// No date obtained, but no exception thrown
			String msg = new StringBuilder().append("Error determining time: HTTPS response code:").
					append(con.getResponseCode()).append(", message: ").append(con.getResponseMessage()).toString();
			if (log4j != null) {
				log4j.warn(msg);
			} else {
				logger.warn(msg);
			}
			return false;
		} catch (MalformedURLException e) {
			String msg = "Error determining time:";
			if (log4j != null) {
				log4j.error(msg, e);
			}  else {
				logger.error(msg, e);
			}
			return false;
		} catch (IOException e) {
			String msg = "Error determining time:";
			if (log4j != null) {
				log4j.error(msg, e);
			} else {
				logger.error(msg, e);
			}
			return false;
		}
	}

	/**
	 * Returns the last value stored by getIt, which is valid only after a call that returned true.
	 */
	public long getNow() {
		return now;
	}
}
