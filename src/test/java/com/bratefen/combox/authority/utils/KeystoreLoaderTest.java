/*
 * Generates a JKS keystore with the JDK's keytool in a temporary directory and loads it through
 * KeystoreLoader as both the key source and the trust source. It checks that the private key and
 * the certificate's common name come back. It also checks that a wrong password raises an
 * AuthException whose backoff reaction is NEVER.
 */
package com.bratefen.combox.authority.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bratefen.combox.authority.exceptions.AuthException;
import com.bratefen.combox.authority.utils.KeystoreLoader.DefinitionType;

public class KeystoreLoaderTest {

	@Test
	public void loadsAKeystoreAndRefusesAWrongPassword(@TempDir Path dir) throws Exception {
		String ks = dir.resolve("node.keystore").toString();
		// Creates an EC key pair under alias node, with the same password for store and key;
		// inheritIO sends keytool's output to the test log.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", ks, "-storetype", "JKS", "-storepass", "keystorechangeme", "-keypass", "keystorechangeme",
				"-alias", "node", "-keyalg", "EC", "-dname", "CN=node.test,O=Test").inheritIO().start();
		// Exit code 0 means keytool wrote the keystore, which the loads below need.
		assertEquals(0, keytool.waitFor());

		// The same file is given by path for both stores.
		KeystoreLoader loader = new KeystoreLoader(ks, DefinitionType.FILEPATH, "keystorechangeme", ks, DefinitionType.FILEPATH, "keystorechangeme");
		assertNotNull(((X509KeyManager) loader.getKeyManagerFactory().getKeyManagers()[0]).getPrivateKey("node"));
		assertEquals("node.test", AuthUtils.getCertSummary(loader.getKeystore()).getCommonName());

		AuthException e = assertThrows(AuthException.class, () -> new KeystoreLoader(ks, DefinitionType.FILEPATH, "wrong", ks, DefinitionType.FILEPATH, "wrong"));
		assertEquals(AuthException.BackoffReaction.NEVER, e.getBackoffReaction());
		assertEquals("Password or format problem with the keystore data", e.getMessage());
	}
}
