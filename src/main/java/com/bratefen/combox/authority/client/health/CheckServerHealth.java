/*
 * Command-line health probe that takes a keystore path and a server address, makes one auth call
 * through AuthClient and turns the outcome into an exit status. Status 0 means a normal response,
 * 1 means an AuthException or the disk-error maxLegs value, and 2 means a wrong argument count.
 */
package com.bratefen.combox.authority.client.health;

import com.bratefen.combox.authority.client.AuthClient;
import com.bratefen.combox.authority.exceptions.AuthException;
import com.bratefen.combox.authority.returnObjects.TPAUTHv2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckServerHealth {
	private static Logger logger;
	
	static {
		// A custom DNS provider is listed ahead of the default one, and this is done in the static
		// initializer so the properties are in place before main opens any connection.
		System.setProperty("sun.net.spi.nameservice.provider.1","dns,LocalManagedDns");
		System.setProperty("sun.net.spi.nameservice.provider.2","default");
		
		logger = LoggerFactory.getLogger(CheckServerHealth.class);
	}

	public static void main(String[] args) {
		// usage() calls System.exit(2), so with a wrong argument count execution never reaches the
		// array reads below.
		if (args.length != 2) CheckServerHealth.usage();
		
		String jksSSLBundlePath = args[0];
		String authServerURL = args[1];
		
		AuthClient authClient = new AuthClient(jksSSLBundlePath, authServerURL);
		
		try {
			// Any AuthException thrown by this call ends in status 1, the same status as the
			// disk-error case.
			TPAUTHv2 tpAuth = (TPAUTHv2)authClient.auth(false);
			
			// The server signals a disk error through this special maxLegs value
			if (tpAuth.getMaxLegs() == -90993) {
				logger.warn("AuthServer HDD Error.");
				System.exit(1);
			} else {
				System.exit(0);
			}
		} catch (AuthException e) {
			logger.warn("AuthException caught:", e);
			System.exit(1);
		}
	}
	
	private static void usage() {
		logger.error("USAGE: java -jar CheckServerHealth.jar <path to keystore file> <auth server>");
		System.exit(2);
	}
}
