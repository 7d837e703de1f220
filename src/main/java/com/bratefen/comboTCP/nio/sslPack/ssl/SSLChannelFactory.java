/*
 * Builds a TLSv1.2 server-side SSLContext from a keystore file and a truststore embedded as hex.
 * It creates one SSLChannel per connection, with client authentication required. While building
 * the context it reads its own certificate's common name and organization, looks up that
 * organization's naming cues, and fills a static set of peer common names.
 * getExpectedPeerCommonName and getMyOrganization return filled values only after createSSLContext
 * has run, which the constructor does.
 */
package com.bratefen.comboTCP.nio.sslPack.ssl;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.SelectingWorker;
import com.bratefen.comboTCP.nio.SocketChannelContext;
import com.bratefen.comboTCP.nio.sslPack.handlers.ChannelFactory;
import com.bratefen.combox.authority.labeling.BrandCommonNamePeers;
import com.bratefen.combox.authority.utils.AuthUtils;
import com.bratefen.combox.authority.utils.CertSummary;
import com.bratefen.combox.authority.utils.KeystoreLoader;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class SSLChannelFactory implements ChannelFactory {

    /**
     * Set to false by the only constructor, so every engine this factory creates acts as the TLS
     * server.
     */
    private final boolean clientMode;
    private final SSLContext sslContext;

    /**
     * Static state written by createSSLContext and shared by all factories; the set is only added
     * to, so a second call keeps the names from the first.
     */
    private static String myCommonName;
    private static String myOrganization;
    private static HashSet<String> peerCommonNameExpected = new HashSet<>();

    static AsyncLogger log4j = AsyncLogger.getRootLogger();

    /**
     * Maps an organization string to the suffixes that mark client, client master, client slave
     * and server common names; filled once when the class loads.
     */
    private static final HashMap<String, BrandCommonNamePeers> cuesMap = new HashMap<>();

    static {
        // Keys must equal what certSummary.getOrganization() returns for the lookup in
        // createSSLContext to find them.
        String organization = "Bratefen Data Services";
        String clientCue = "Combox";
        String clientMasterCue = "ComboxMaster";
        String clientSlaveCue = "ComboxSlave";
        String serverCue = "Vll";
        BrandCommonNamePeers bcnp = new BrandCommonNamePeers(organization, clientCue, clientMasterCue, clientSlaveCue, serverCue);
        cuesMap.put(organization, bcnp);

        organization = "Anvil Mobile";
        clientCue = "Hub";
        clientMasterCue = "HubMaster";
        clientSlaveCue = "HubSlave";
        serverCue = "Vll";
        bcnp = new BrandCommonNamePeers(organization, clientCue, clientMasterCue, clientSlaveCue, serverCue);
        cuesMap.put(organization, bcnp);

        organization = "CyberHub Africa";
        clientCue = "Fusion";
        clientMasterCue = "FusionMaster";
        clientSlaveCue = "FusionSlave";
        serverCue = "Vll";
        bcnp = new BrandCommonNamePeers(organization, clientCue, clientMasterCue, clientSlaveCue, serverCue);
        cuesMap.put(organization, bcnp);
    }


    /**
     * Loads the keystore by file path and the truststore from the hex string, each with its own
     * password, then derives the allowed peer names and builds the context. Loading or init
     * failures are thrown, but an unrecognized common name ends the process.
     */
    public static SSLContext createSSLContext(boolean clientMode) throws Exception {

        String keysPath = "/opt/treloProxy/keys/";
        String keystoreStr = new StringBuilder(keysPath).append("node.keystore").toString(); //full path at the moment

        String truststoreStr = "feedfeed000000020000000100000002000c636f6d626f78726f6f74636100000164ad972f2b0005582e353039000005b4308205b030820398a00302010202040cf818c7300d06092a864886f70d01010b0500307b310b3009060355040613024752310f300d06035504081306417474696b69310f300d06035504071306417468656e73311f301d060355040a131650726f746f6e7978204461746120536572766963657331123010060355040b13094c6963656e73696e67311530130603550403130c436f6d626f78526f6f744341301e170d3138303731383133333031355a170d3238303731353133333031355a307b310b3009060355040613024752310f300d06035504081306417474696b69310f300d06035504071306417468656e73311f301d060355040a131650726f746f6e7978204461746120536572766963657331123010060355040b13094c6963656e73696e67311530130603550403130c436f6d626f78526f6f74434130820222300d06092a864886f70d01010105000382020f003082020a0282020100a44fb281b0530cbab4205b5568ef803505cb745fffc429f23f00cdc8c991cc0f903c75e81f86132face8e24410566bb206c7565a25594af6267079312820f382862f94bae0050b3349ab6f31bd529e331e612f810f929c91d1fd1f9efc1889568951d4d331b7fde2365d9d5a28966887008bcdfec21edc833e48700e2b921dcecf0b5486595b97cb486ef168d7bda5eb66cf0f8b96227b7ca7eef990783facc0d15aa6ed32b9ffb5a366293828574c9cff32d4ba159389bdf6f66518b0e0766791060b00b78caff12bc0f71e1aedadda1a2466f8d77eaeec5c8ee3547ee47d5574e352946074d410c268b93af7c0b42cd3bf448bda0a4d373493a9f3662fa9be9e5c9efd9bc67e97812e95bb58fe52286e44d6d8c6d3a475473b4342a98375a27a28f0ec7f8a8c62322600a494dc71be56235ef3eb56167776cf22fc09026df9a70bb53bd6948c78e8c7bbe7b723de63a1f662ac794b7eb5a8272b1b7b4764235cf8d738107a74dbf403cc15fa2ecd7fb52ab84696ce38a3e3a1732599083756747aa2540a3955833612ce3dca2bbc83a359ac3ab7a1931e708060f15cceb85a2baa2859faef3127e046f258896b8ce8338192e277547b3c8ab9f55538c14a69ba85fdbea79bd46f72415d2ce9e5d5e5f1b8aa995d4f4cf5483052a7b702f862c99b9096a7b9ef95284e60a3b3e60c689e6b04069bb957aaaaa7a57fc7939d7d0203010001a33c303a300c0603551d13040530030101ff300b0603551d0f040403020204301d0603551d0e04160414a4318af73d18871c4c5e4e1da20198b98a1f0d59300d06092a864886f70d01010b050003820201004341a69a61fcd891a9ebb07d7ef68f2b5ca784699c6934724e9fd2a20a859481999d4ec6a0dfbb42695003cee3e11b08f1ffa077f8e480638c51801fbf82fc3992d63e642cc07d59fbb45679aa243a6501da3f45990d1ac2e9a844f821c96a0831520434969db85b238177c7563e6d0180a339f5c3849edf89f240e989486aeff17a6e1005214bd2ffd1873d95e3eaa1c65e4bf9c1ad5329bf5367a6df903872752c46739fa4a8c9553789348838db286d366595ca24657f170900324074304bca6f742120aef50084062c69179efd0e651249be7ee852f4e7b5ae0bca01467e05955db1466632cd83a8b0466b7ee2e57fea904569f391efeb705ef1cde91d2a9590717093f403deda174a27a01c6fdbed0fb65a8f056b53bdde197515e81c6eda8d73b0bdb25ffca3753141e5e011b48b5ccb6f6cf9dc91b90e65d60c3df3ff9a9a2acbb11064cf02fe9136efafba3fe3a078ccb743af0b07d7dd6eafb2c3804d5a2eec3234e88557551de03fb4eef0c11a81720e99a43f07fba801a37e554424c2783b759bce15b68a7f7a8b9a6e6147d6936ad0f1bb322f277445050b8057efe4d8c56744a7c8808e0dd697663df3be72898f9a093e341d2f3d38cfaf259c9c5cdcf5cbec4b8a021e3e27dcbe399312a63edc0ed147ff55f301d4836ef07f1156a50a4a5306a9f3fd7f42e2422d1cf37427b341cc3ec6e21d4e787726dc90f685e95099d56d9714d690064be85d316fec1a9c";

        // FILEPATH makes the loader read a file, while HEXTOBIN makes it convert the string itself
        // into store bytes.
        KeystoreLoader loader =
                new KeystoreLoader(keystoreStr, KeystoreLoader.DefinitionType.FILEPATH, "keystorechangeme",
                        truststoreStr, KeystoreLoader.DefinitionType.HEXTOBIN, "trustchangeme");

        // derive the allowed peer common names from our own certificate's common name
        CertSummary certSummary = AuthUtils.getCertSummary(loader.getKeystore());
        myCommonName = certSummary.getCommonName();
        myOrganization = certSummary.getOrganization();
        // The suffix checks below run in the order client, client master, client slave, server,
        // and the first match wins, so a name ending in two cues takes the earlier branch.
        BrandCommonNamePeers bcnp = cuesMap.get(myOrganization);
        // Suffix tests ignore case, but the prefix is cut from the original name, so its case is
        // kept in the expected peer names.
        String myCommonNameLowerCase = myCommonName.toLowerCase();
        if (myCommonNameLowerCase.endsWith(bcnp.getClientCue().toLowerCase())) {
            // lastIndexOf finds the trailing occurrence, so the prefix is everything before the
            // suffix. Example: with client cue "Box" and server cue "Srv",
            // "east1Box" expects the peer "east1Srv".
            String prefix = myCommonName.substring(0, myCommonNameLowerCase.lastIndexOf(bcnp.getClientCue().toLowerCase()));
            peerCommonNameExpected.add(new StringBuilder(prefix).append(bcnp.getServerCue()).toString());
        } else if (myCommonNameLowerCase.endsWith(bcnp.getClientMasterCue().toLowerCase())) {
            String prefix = myCommonName.substring(0, myCommonNameLowerCase.lastIndexOf(bcnp.getClientMasterCue().toLowerCase()));
            peerCommonNameExpected.add(new StringBuilder(prefix).append(bcnp.getServerCue()).toString());
        } else if (myCommonNameLowerCase.endsWith(bcnp.getClientSlaveCue().toLowerCase())) {
            String prefix = myCommonName.substring(0, myCommonNameLowerCase.lastIndexOf(bcnp.getClientSlaveCue().toLowerCase()));
            peerCommonNameExpected.add(new StringBuilder(prefix).append(bcnp.getServerCue()).toString());
        } else if (myCommonNameLowerCase.endsWith(bcnp.getServerCue().toLowerCase())) {
            String prefix = myCommonName.substring(0, myCommonNameLowerCase.lastIndexOf(bcnp.getServerCue().toLowerCase()));
            peerCommonNameExpected.add(new StringBuilder(prefix).append(bcnp.getClientCue()).toString());
            peerCommonNameExpected.add(new StringBuilder(prefix).append(bcnp.getClientMasterCue()).toString());
            peerCommonNameExpected.add(new StringBuilder(prefix).append(bcnp.getClientSlaveCue()).toString());
        } else {
            // A name matching no cue stops the JVM with status 1 rather than throwing, so
            // constructor callers never see this case as an exception.
            log4j.fatal(new StringBuilder("Invalid Common Name: ").append(myCommonName).append(" in certificate. Cannot proceed.").toString());
            System.exit(1);
        }

        log4j.info(new StringBuilder("Keystore loading success. Common Name:").append(myCommonName).append(", Allowed Peer Common Name:").append(peerCommonNameExpected).toString());

        // The key managers present this node's certificate and the trust managers from the
        // embedded store check the peer's, with a fresh SecureRandom.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        log4j.debug("Got SSLContext instance");
        SecureRandom sr = new SecureRandom();
        log4j.debug("Got secure Random");
        sslContext.init(loader.getKeyManagerFactory().getKeyManagers(), loader.getTrustManagerFactory().getTrustManagers(), sr);
        log4j.debug("SSLContext initialization complete");

        return sslContext;
    }

    /**
     * Each construction reloads the stores and adds to the static peer-name set.
     */
    public SSLChannelFactory() throws Exception {
        this.clientMode = false;

        if (NioServer.isInfoEnabled) {
            StringBuffer sb = new StringBuffer();
            sb.append("Initializing SSL context.");
            sb.append(" Server mode.");
            log4j.info(sb.toString());
        }
        this.sslContext = createSSLContext(clientMode);
    }


    @Override
    public SSLChannel createChannel(SocketChannelContext socketChannelContext, SelectingWorker server, boolean useMyNoNagle) throws Exception {
        if (NioServer.isInfoEnabled) {
            log4j.info(new StringBuilder("Creating SecureChannel. Client mode: ").append(clientMode).toString());
        }

        SSLEngine engine = this.sslContext.createSSLEngine();
        engine.setUseClientMode(clientMode);
        if (!clientMode) {
            // With need-client-auth set, the handshake fails unless the client presents a
            // certificate the trust managers accept.
            engine.setNeedClientAuth(true);
        }
        engine.setEnabledProtocols(new String[]{"TLSv1.2"});

        // A suite in NioServer.SELECTED_CIPHER_SUITE replaces the default; either way exactly one
        // suite is enabled, so a peer that does not offer it cannot complete the handshake.
        if (NioServer.SELECTED_CIPHER_SUITE != null) {
            engine.setEnabledCipherSuites(new String[]{NioServer.SELECTED_CIPHER_SUITE});
            if (NioServer.isInfoEnabled) {
                log4j.info(new StringBuilder("SSLEngine: Forcing the use of TLSv1.2 protocol and #").append(NioServer.SELECTED_CIPHER_SUITE).append("# cipher suite.").toString());
            }
        } else {
            engine.setEnabledCipherSuites(new String[]{"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384"});
            if (NioServer.isInfoEnabled) {
                log4j.info("SSLEngine: Using TLSv1.2 protocol and #TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384# cipher suite by default.");
            }
        }

        // Enabled lists show what this engine will negotiate; supported lists show what the
        // provider could offer.
        if (log4j.isDebugEnabled()) {
            log4j.debug(new StringBuilder("engine.getEnabledCipherSuites=").append(Arrays.toString(engine.getEnabledCipherSuites())).toString());
            log4j.debug(new StringBuilder("engine.getEnabledProtocols=").append(Arrays.toString(engine.getEnabledProtocols())).toString());
            log4j.debug(new StringBuilder("engine.getSupportedCipherSuites=").append(Arrays.toString(engine.getSupportedCipherSuites())).toString());
            log4j.debug(new StringBuilder("engine.getSupportedProtocols").append(Arrays.toString(engine.getSupportedProtocols())).toString());
        }

        // No handshake has begun yet; SSLChannel gets the engine along with the connection
        // context, worker and no-Nagle flag.
        return new SSLChannel(socketChannelContext, engine, server, useMyNoNagle);
    }

    /**
     * Returns the static set itself, not a copy, so later createSSLContext calls show in it and a
     * caller's changes affect every factory.
     */
    public static HashSet<String> getExpectedPeerCommonName() {
        return peerCommonNameExpected;
    }

    /**
     * Null until createSSLContext has run.
     */
    public static String getMyOrganization() {
        return myOrganization;
    }
}
