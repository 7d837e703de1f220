/*
 * Fetches an AuthServerResponse from a fixed HTTPS endpoint over TLS 1.2, using a client keystore
 * read from a file and a trust store built into the code. doit drives each request. It resolves
 * the configured host through the listed nameservers and stores the result in the shared NameStore
 * under AUTHHOST, which is the host every request URL names. It then picks the user agent and
 * query string by mode, connects, and reads a single serialized object from the reply. Every
 * failure becomes an AuthException tagged with a BackoffReaction.
 */
package com.bratefen.combox.authority.client;

import com.bratefen.comboTCP.dns.JNDIResolver;
import com.bratefen.comboTCP.dns.NameStore;
import com.bratefen.combox.authority.exceptions.AuthException;
import com.bratefen.combox.authority.exceptions.NodeConfigurationException;
import com.bratefen.combox.authority.returnObjects.AuthServerResponse;
import com.bratefen.combox.authority.utils.FileChecksumListBuilder;
import com.bratefen.combox.authority.utils.KeystoreLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthClient {

    private static Logger logger = LoggerFactory.getLogger(AuthClient.class);
    /**
     * Read and split once, when the class loads. The default gives two nameservers, and setting
     * -Dtrusted.nameservers to one value gives a list of one.
     */
    private static final String[] TRUSTEDNAMESERVERS = System.getProperty("trusted.nameservers", "1.1.1.1,8.8.8.8").split(",");
    private static final String AUTHHOST =  "auth-service.example";
    private static final int AUTHPORT = 4443;
    private static final String AUTHPATH = "/auth";
    private static final String AUTHURLPREFIX = "https://"+AUTHHOST+":"+AUTHPORT;
    private static final String AUTHURL = AUTHURLPREFIX+AUTHPATH;
    /**
     * Passed to KeystoreLoader as a FILEPATH definition. The two-argument constructor replaces it.
     */
    private String keystoreStr = "/opt/treloProxy/keys/node.keystore";
    /**
     * The name that is actually resolved. Its IP gets stored under AUTHHOST, so a caller can point
     * the fixed URL at another server without changing the URL.
     */
    private String authHost = AUTHHOST;
    private static final int CONNECTION_TIMEOUT = 10000; //milliseconds
    private static final int READ_TIMEOUT = 5000; //milliseconds
    /**
     * A name and IP pair that checkLocalManagedDnsStatic writes into NameStore and then expects
     * InetAddress to return.
     */
    public static final String TESTDOMAINNAME = "test.highlyunlikelytld";
    public static final String TESTIPADDRESS = "0.1.2.3";

    /**
     * Each argument is lowercased and matched by suffix, so "--Debug" turns on debug. An
     * AuthException is only logged, so the process does not fail because of it.
     */
    public static void main(String[] args) {
        boolean bridgeMode = false;
        boolean debug = false;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].toLowerCase();
            // This is an else-if, so one argument can set only one of the two flags.
            if (arg.endsWith("debug"))
                debug = true;
            else if (arg.endsWith("bridge")) {
                bridgeMode = true;
            }
        }
        if (debug)
            logger.info(new StringBuilder().append("Using bridgeMode=").append(bridgeMode).toString());
        AuthClient authClient = new AuthClient();
        try {
            authClient.auth(bridgeMode);
        } catch (AuthException e) {
            logger.warn("AuthException caught:",e);
        }
    }

    public AuthClient() {
    }

    /**
     * Overrides both the keystore path and the host that is resolved. The URL host itself stays
     * AUTHHOST.
     */
    public  AuthClient(String keystoreStr, String authHost) {
        this.keystoreStr = keystoreStr;
        this.authHost = authHost;
    }

    /**
     * Plain authentication, with no query string. The user agent depends only on bridgeMode.
     */
    public AuthServerResponse auth(boolean bridgeMode) throws AuthException {

        return doit(false,bridgeMode,null);
    }

    /**
     * Sends the checksums of the current configuration files as the query, under the "manauthv2"
     * agent. bridgeMode has no effect on this path.
     */
    public AuthServerResponse config(FileChecksumListBuilder fileChecksumListBuilder, boolean bridgeMode) throws AuthException {
        return doit(true,bridgeMode,fileChecksumListBuilder);
    }

    private AuthServerResponse doit(boolean fullConfiguration, boolean bridgeMode, FileChecksumListBuilder fileChecksumListBuilder) throws AuthException {

        String truststoreStr = "feedfeed000000020000000100000002000c636f6d626f78726f6f74636100000164ad972f2b0005582e353039000005b4308205b030820398a00302010202040cf818c7300d06092a864886f70d01010b0500307b310b3009060355040613024752310f300d06035504081306417474696b69310f300d06035504071306417468656e73311f301d060355040a131650726f746f6e7978204461746120536572766963657331123010060355040b13094c6963656e73696e67311530130603550403130c436f6d626f78526f6f744341301e170d3138303731383133333031355a170d3238303731353133333031355a307b310b3009060355040613024752310f300d06035504081306417474696b69310f300d06035504071306417468656e73311f301d060355040a131650726f746f6e7978204461746120536572766963657331123010060355040b13094c6963656e73696e67311530130603550403130c436f6d626f78526f6f74434130820222300d06092a864886f70d01010105000382020f003082020a0282020100a44fb281b0530cbab4205b5568ef803505cb745fffc429f23f00cdc8c991cc0f903c75e81f86132face8e24410566bb206c7565a25594af6267079312820f382862f94bae0050b3349ab6f31bd529e331e612f810f929c91d1fd1f9efc1889568951d4d331b7fde2365d9d5a28966887008bcdfec21edc833e48700e2b921dcecf0b5486595b97cb486ef168d7bda5eb66cf0f8b96227b7ca7eef990783facc0d15aa6ed32b9ffb5a366293828574c9cff32d4ba159389bdf6f66518b0e0766791060b00b78caff12bc0f71e1aedadda1a2466f8d77eaeec5c8ee3547ee47d5574e352946074d410c268b93af7c0b42cd3bf448bda0a4d373493a9f3662fa9be9e5c9efd9bc67e97812e95bb58fe52286e44d6d8c6d3a475473b4342a98375a27a28f0ec7f8a8c62322600a494dc71be56235ef3eb56167776cf22fc09026df9a70bb53bd6948c78e8c7bbe7b723de63a1f662ac794b7eb5a8272b1b7b4764235cf8d738107a74dbf403cc15fa2ecd7fb52ab84696ce38a3e3a1732599083756747aa2540a3955833612ce3dca2bbc83a359ac3ab7a1931e708060f15cceb85a2baa2859faef3127e046f258896b8ce8338192e277547b3c8ab9f55538c14a69ba85fdbea79bd46f72415d2ce9e5d5e5f1b8aa995d4f4cf5483052a7b702f862c99b9096a7b9ef95284e60a3b3e60c689e6b04069bb957aaaaa7a57fc7939d7d0203010001a33c303a300c0603551d13040530030101ff300b0603551d0f040403020204301d0603551d0e04160414a4318af73d18871c4c5e4e1da20198b98a1f0d59300d06092a864886f70d01010b050003820201004341a69a61fcd891a9ebb07d7ef68f2b5ca784699c6934724e9fd2a20a859481999d4ec6a0dfbb42695003cee3e11b08f1ffa077f8e480638c51801fbf82fc3992d63e642cc07d59fbb45679aa243a6501da3f45990d1ac2e9a844f821c96a0831520434969db85b238177c7563e6d0180a339f5c3849edf89f240e989486aeff17a6e1005214bd2ffd1873d95e3eaa1c65e4bf9c1ad5329bf5367a6df903872752c46739fa4a8c9553789348838db286d366595ca24657f170900324074304bca6f742120aef50084062c69179efd0e651249be7ee852f4e7b5ae0bca01467e05955db1466632cd83a8b0466b7ee2e57fea904569f391efeb705ef1cde91d2a9590717093f403deda174a27a01c6fdbed0fb65a8f056b53bdde197515e81c6eda8d73b0bdb25ffca3753141e5e011b48b5ccb6f6cf9dc91b90e65d60c3df3ff9a9a2acbb11064cf02fe9136efafba3fe3a078ccb743af0b07d7dd6eafb2c3804d5a2eec3234e88557551de03fb4eef0c11a81720e99a43f07fba801a37e554424c2783b759bce15b68a7f7a8b9a6e6147d6936ad0f1bb322f277445050b8057efe4d8c56744a7c8808e0dd697663df3be72898f9a093e341d2f3d38cfaf259c9c5cdcf5cbec4b8a021e3e27dcbe399312a63edc0ed147ff55f301d4836ef07f1156a50a4a5306a9f3fd7f42e2422d1cf37427b341cc3ec6e21d4e787726dc90f685e95099d56d9714d690064be85d316fec1a9c";
        // The trust store is given inline as a HEXTOBIN definition, while the client keystore
        // comes from keystoreStr.
        KeystoreLoader keystoreLoader = new KeystoreLoader(keystoreStr, KeystoreLoader.DefinitionType.FILEPATH,
                "keystorechangeme", truststoreStr, KeystoreLoader.DefinitionType.HEXTOBIN, "trustchangeme");

        SSLContext sslContext = null;
        try {
            // Local setup failures such as this one are tagged NEVER. Failures to reach the server
            // are tagged RESET, and failures while reading the reply are tagged DOUBLE.
            sslContext = SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            throw new AuthException(AuthException.BackoffReaction.NEVER, "Could not find algorithm to get SSLContext instance", e);
        }
        SecureRandom sr = new SecureRandom();
        try {
            // Supplying key managers lets the client present its keystore identity during the
            // handshake, and the trust managers limit which server certificates are accepted.
            sslContext.init(keystoreLoader.getKeyManagerFactory().getKeyManagers(),
                    keystoreLoader.getTrustManagerFactory().getTrustManagers(), sr);
        } catch (KeyManagementException e) {
            throw new AuthException(AuthException.BackoffReaction.NEVER, "Failed to initialize SSLContext", e);
        }
        // This has to happen before connect. Otherwise the AUTHHOST name in the URL would not map
        // to the IP just resolved for authHost.
        if (!prepareDNS(AUTHHOST, authHost)) { //failed
            try {
                // The exception is created only to serve as the cause of the RESET AuthException.
                throw new UnknownHostException(authHost);
            } catch (UnknownHostException e) {
                throw new AuthException(AuthException.BackoffReaction.RESET, new StringBuilder().append("Failed to resolve host:").append(authHost).append(". Details:").toString(), e);
            }
        }

        String userAgent;
        String queryString;
        // A missing or failing checksum map shows up as NodeConfigurationException and is turned
        // into a NEVER error.
        if (fullConfiguration) {
            userAgent = "manauthv2";
            try {
                queryString = buildExistingConfigurationQueryString(fileChecksumListBuilder);
            } catch (NodeConfigurationException e) {
                throw new AuthException(AuthException.BackoffReaction.NEVER, "Failed to build configuration file checksum list. Details:",e);
            }
        }
        else {
            userAgent = "tpauthv2";
            // For example, bridgeMode gives the agent "tpauthv2-b" and otherwise "tpauthv2".
            if (bridgeMode) {
                userAgent = new StringBuilder().append(userAgent).append("-b").toString();
            }
            queryString = "";
        }

        URL url = null;
        try {
            url = new URL(new StringBuilder().append(AUTHURL).append(queryString).toString());
        } catch (MalformedURLException e) {
            throw new AuthException(AuthException.BackoffReaction.NEVER,"Invalid URL", e);
        }
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) url.openConnection();
        } catch (IOException e) {
            throw new AuthException(AuthException.BackoffReaction.RESET, "Failed to create HttpsURLConnection", e);
        }
        // Replaces the default socket factory, so the keystore and trust store above apply to this
        // connection only.
        conn.setSSLSocketFactory(sslContext.getSocketFactory());
        conn.setDoOutput(true);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // The result is only logged. The request still goes ahead when the check fails.
        if (!checkLocalManagedDnsStatic(true)) {
            logger.info("Checking local managed dns FAILED - 0x13c2");
        }
        try {
            // An IOException here, which includes a connect timeout, is tagged RESET.
            conn.connect();
        } catch (IOException e) {
            throw new AuthException(AuthException.BackoffReaction.RESET, "Failed to connect HttpsURLConnection", e);
        }
        InputStream is = null;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            throw new AuthException(AuthException.BackoffReaction.DOUBLE, "Failed to open InputStream", e);

        }
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(is);
        } catch (IOException e) {
            throw new AuthException(AuthException.BackoffReaction.DOUBLE, "Failed to open ObjectInputStream", e);
        }
        AuthServerResponse response = null;
        try {
            // The whole response body is expected to be exactly one serialized AuthServerResponse.
            // A class that cannot be loaded is tagged NEVER, and an I/O error is tagged DOUBLE.
            response = (AuthServerResponse) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new AuthException(AuthException.BackoffReaction.NEVER, "Failed to decode input data", e);
        } catch (IOException e) {
            throw new AuthException(AuthException.BackoffReaction.DOUBLE, "Error reading input from server", e);

        }
        if (logger.isDebugEnabled())
            logger.debug("[LICENSE] {}",response.getHumanReadableString());
        return response;
    }

    /**
     * Checks that a name placed in NameStore is returned by normal InetAddress resolution.
     * useLogger sends the messages to the logger, or else to standard output. It returns true on a
     * match, and also on a lookup failure when a JMX remote port property is set.
     */
    public static boolean checkLocalManagedDnsStatic(boolean useLogger) {
        // Writes the test entry on every call, overwriting any previous value for the name.
        NameStore.getInstance().put(TESTDOMAINNAME,TESTIPADDRESS);
        try {
            // Only the first address is checked, and it must print exactly as "/" followed by
            // TESTIPADDRESS.
            if (InetAddress.getAllByName(TESTDOMAINNAME)[0].toString().equals("/"+TESTIPADDRESS))
                return true;
            else {
                String msg = "Failed to resolve "+TESTDOMAINNAME+". The LocalManagedDns service is not working. Exiting...";
                if (useLogger)
                    logger.error(msg);
                else
                    System.out.println(msg);
                return false;
            }
        } catch (UnknownHostException uhe) {
            String msg = "Failed to resolve "+TESTDOMAINNAME+". The LocalManagedDns service is not working. Exiting...";
            if (useLogger)
                logger.error(msg,uhe);
            else {
                uhe.printStackTrace();
                System.out.println(msg);
            }
            // Only the UnknownHostException path looks at this property. A mismatched address
            // returns false even when JMX is set.
            if (System.getProperties().containsKey("com.sun.management.jmxremote.port")) {
                msg = new StringBuilder().append("com.sun.management.jmxremote.port=").append(System.getProperties().get("com.sun.management.jmxremote.port")).
                        append(" system property detected. Assuming JMX debugging/profiling I am cancelling program exit. Bear in mind that the localManagedDnsService is inactive.").toString();
                if (useLogger)
                    logger.warn(msg);
                else
                    System.out.println(msg);
                return true;
            }else
                return false;
        }
    }


    /**
     * Turns the checksum map into a query string, with "?" before the first pair and "&" before
     * each later one. For example, {a=1, b=2} gives "?a=1&b=2" or "?b=2&a=1", because HashMap
     * order is not fixed. An empty map gives "".
     */
    private String buildExistingConfigurationQueryString(FileChecksumListBuilder fileChecksumListBuilder) throws NodeConfigurationException {

        StringBuilder querySB = new StringBuilder();
        HashMap<String,String> checksumMap = fileChecksumListBuilder.buildChecksumMap();
        for (String filename: checksumMap.keySet()) {
            if (querySB.length() == 0)
                querySB.append("?");
            else
                querySB.append("&");
            querySB.append(new StringBuilder().append(filename).append("=").append(checksumMap.get(filename)).toString());
        }
        return querySB.toString();
    }

    /**
     * Resolves setValue's A record at each trusted nameserver in list order, and the first
     * non-null answer wins. That IP is then recorded in NameStore as the forward and reverse
     * mapping for hostNameToPrepare. It returns false, leaving NameStore unchanged, if no server
     * gives an answer.
     */
    private static boolean prepareDNS(String hostNameToPrepare, String setValue) {
        String trustedNameServer;
        String resolvedIP = null;
        boolean resolveSuccessful = false;
        for (int i = 0; i < TRUSTEDNAMESERVERS.length; i++) {
            trustedNameServer = TRUSTEDNAMESERVERS[i];
            try {
                resolvedIP = JNDIResolver.resolveARecord(setValue, trustedNameServer);
            } catch (NamingException e) {
                String msg;
                boolean needDetails = false;
                // The error kind is recognised only from the message text. Only the "not found"
                // case and unrecognised errors log the full exception.
                if (e.getMessage().contains("DNS name not found")) {
                    msg = new StringBuilder().append("DNS name #").append(setValue).append("# not found (nameserver:").append(trustedNameServer).append(").").toString();
                    needDetails = true;
                }else if (e.getMessage().contains("DNS error")) {
                    msg = new StringBuilder().append("DNS Error at the specified nameserver at ").append(trustedNameServer).append(": ").append(e.getRootCause()).toString();
                }else if (e.getMessage().contains("DNS server failure")) {
                    msg = new StringBuilder().append("DNS server failure at nameserver:").append(trustedNameServer).append(": ").append(e.getMessage()).toString();
                }else {
                    msg = "New kind of DNS error.";
                    needDetails = true;
                }
                msg = new StringBuilder().append(msg).append(" Error details:").toString();
                msg = new StringBuilder().append("[LICENSE] ").append(msg).toString();
                if (needDetails)
                    logger.info(msg, e);
                else
                    logger.info(msg);
                // A NamingException from one server only moves on to the next server. It never
                // aborts the whole lookup.
                continue;
            }
            // resolvedIP may still hold null from this server, because no earlier iteration could
            // have left a non-null value without breaking out of the loop.
            if (resolvedIP != null) { //we got a result
                resolveSuccessful = true;
                break;
            }else {
                String msg = new StringBuilder().append("Failed to resolve ").append(setValue).append(" at nameserver:").append(trustedNameServer).toString();
                msg = new StringBuilder().append("[LICENSE] ").append(msg).toString();
                logger.warn(msg);

            }
        } //done iterating trusted DNS servers
        if (!resolveSuccessful)
            return false;
        //now we have the ip
        String oldValue = NameStore.getInstance().get(hostNameToPrepare);
        // The stale reverse entry is removed too, so the old IP no longer maps back to this host.
        if (oldValue != null) {
            NameStore.getInstance().remove(hostNameToPrepare);
            NameStore.getInstance().removeReverse(oldValue);
        }
        // Both directions are written, so a reverse lookup of the new IP gives hostNameToPrepare.
        NameStore.getInstance().put(hostNameToPrepare,resolvedIP);
        NameStore.getInstance().putReverse(resolvedIP,hostNameToPrepare);
        return true;
    }
}
