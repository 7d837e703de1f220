package com.bratefen.comboTCP.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.bratefen.comboCPrmiService.LoginImpl;
import com.bratefen.comboTCP.nativeTuntap.TunDevice;
import com.bratefen.comboTCP.nio.packetHolders.ChunkHeader;
import com.bratefen.comboTCP.nio.packetHolders.PacketDataUtils;
import com.bratefen.comboTCP.nio.packetHolders.PacketFaceAnalyzer;
import com.bratefen.comboTCP.nio.sslPack.ssl.SSLChannelFactory;

/**
 * The bonding service of NioServer's constructor and startService, from config/last_startup.properties
 * of the tests' working folder, with its tun device "tunup" (10.72.0.1/24) and lines on 127.0.0.1.
 * Behind the two checks that stay in force: the server's TLS context is one made here (its own key,
 * trusting only the client certificate made here), and forwarding is opened as a confirmed licence
 * opens it. Test packets enter through the device "tunin" (10.71.0.1/24): the kernel forwards them
 * to tunup, where the service's FastReader reads them.
 */
class Lines implements AutoCloseable {
	static final String PASS = "testpass";
	static SSLContext serverTls, clientTls, strangerTls, untrustedTls;

	final NioServer server;
	final F2SBekhoWorker f2S;
	final S2FBekhoWorker s2F;
	final TunHandler tunHandler;
	final SelectorDirector director;
	final TunDevice tunIn = new TunDevice("tunin");
	final List<Line> lines = new ArrayList<>();

	/** A connected line, seen from the client (Combox) end. */
	static class Line implements AutoCloseable {
		final SSLSocket socket;
		final DataInputStream in;
		final DataOutputStream out;

		Line(SSLContext tls, int port, int receiveBuffer) throws Exception {
			socket = (SSLSocket) tls.getSocketFactory().createSocket();
			socket.setReceiveBufferSize(receiveBuffer);
			socket.connect(new java.net.InetSocketAddress("127.0.0.1", port));
			socket.setSoTimeout(5000);
			socket.startHandshake();
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		/** The next unit: [sequence][ChunkHeader][packet or command argument]. */
		Unit read() throws Exception {
			Unit u = new Unit();
			u.seq = in.readInt();
			byte[] h = new byte[4];
			in.readFully(h);
			u.header.decode(h, 0);
			int len = u.header.getLength();
			u.data = new byte[!u.header.isCommand() ? len : len == 1002 ? 1024 : len == 0 ? 0 : 4];
			in.readFully(u.data);
			return u;
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	static class Unit {
		int seq;
		final ChunkHeader header = new ChunkHeader();
		byte[] data;

		int arg() {
			return IntegerByteArrayConverter.byteArrayToInt(data, 0);
		}
	}

	/**
	 * Test-made TLS identities: the server's; the client's, with the organisation and a common name
	 * SelectingWorker accepts; a stranger's, trusted too but with a common name the node does not
	 * expect; and one the server does not trust (the server's own).
	 */
	static void makeKeys() throws Exception {
		Path dir = Files.createDirectories(Paths.get("keys"));
		String cn = SSLChannelFactory.getExpectedPeerCommonName().iterator().next();
		String o = SSLChannelFactory.getMyOrganization();
		KeyStore server = keytool(dir, "server", "RSA", "CN=testVll, O=" + o);
		KeyStore client = keytool(dir, "client", "EC", "CN=" + cn + ", O=" + o);
		KeyStore stranger = keytool(dir, "stranger", "EC", "CN=devboxStranger, O=" + o);
		Certificate serverCert = server.getCertificate("server");
		serverTls = tls(server, client.getCertificate("client"), stranger.getCertificate("stranger"));
		clientTls = tls(client, serverCert);
		strangerTls = tls(stranger, serverCert);
		untrustedTls = tls(server, serverCert);
	}

	private static KeyStore keytool(Path dir, String alias, String alg, String dname) throws Exception {
		File f = dir.resolve(alias + ".p12").toFile();
		f.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias, "-keyalg", alg,
				"-dname", dname, "-validity", "2", "-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", PASS).inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(f.toPath()), PASS.toCharArray());
		return ks;
	}

	private static SSLContext tls(KeyStore own, Certificate... peers) throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		for (Certificate peer : peers)
			trust.setCertificateEntry("peer" + trust.size(), peer);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(own, PASS.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}

	/** Starts the service on the given startup properties (two lines, 44001 and 44002, unless given). */
	Lines(String properties) throws Exception {
		resetStatics();
		Files.createDirectories(Paths.get("config"));
		Files.write(Paths.get("config/last_startup.properties"), ("FAST_SERVER_IP=127.0.0.1\nTUN_DEV_NAME=tunup\nOVPNMTU=1500\nCHUNKSIZE=4\n"
				+ "USE_KERNEL_LEG_PERF_METRICS=true\nCONGESTION_CONTROL=cubic\nQDISC_TYPE=FIFO\nCOMPRESSION_OUT=no\nUSE_ECN=false\n"
				+ "EAGERLY_ANALYZE_COMPRESS=true\nALLOW_SPL=false\n"
				+ "ALLOW_FEC=false\nlines_available=1,2\n" + line(1, "lineA", 44001, 20, 20000)
				+ line(2, "lineB", 44002, 40, 10000) + properties).getBytes());

		server = new NioServer(new LoginImpl());
		if (serverTls == null)
			makeKeys(); // from the names the server's SSLChannelFactory expects
		// the test-made TLS context where the server keeps its own, before any line is accepted
		set(SSLChannelFactory.class, NioServer.sslChannelFactory, "sslContext", serverTls);
		f2S = get(server, "f2SWorker");
		s2F = get(server, "s2FWorker");
		tunHandler = get(server, "tunHandler");
		director = get(server, "director");
		server.startService();

		up("tunup", "10.72.0.1/24");
		tunIn.open();
		up("tunin", "10.71.0.1/24");
		Files.write(Paths.get("/proc/sys/net/ipv4/ip_forward"), "1".getBytes());
		awaitListening(44001);
		awaitListening(44002);
	}

	/** Waits until the port listens (asked of ss, since a connection would take the line). */
	static void awaitListening(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			Process ss = new ProcessBuilder("ss", "-Hltn", "sport = :" + port).start();
			if (!new String(ss.getInputStream().readAllBytes()).trim().isEmpty())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("nothing listens on " + port);
	}

	static String line(int id, String name, int port, int latency, int downRate) {
		String l = "line" + id;
		return l + ".enabled=true\n" + l + ".name=" + name + "\n" + l + ".srcip=127.0.0.1\n" + l + ".port=" + port + "\n" + l + ".latency="
				+ latency + "\n" + l + ".downRate=" + downRate + "\n" + l + ".upRate=" + downRate / 2 + "\n";
	}

	/** Connects a line and reads the CMD_ISETSENDRATE the server sends once its queue exists. */
	Line connect(int port, int receiveBuffer) throws Exception {
		awaitListening(port); // the server listens anew only once it has closed the line's last connection
		Line l = new Line(clientTls, port, receiveBuffer);
		lines.add(l);
		Unit rate = l.read();
		assertEquals(true, rate.header.isCommand());
		assertEquals(NioServer.CMD_ISETSENDRATE, rate.header.getLength());
		assertEquals(NioServer.lineHashTable.get(port).getOutRateKbps(), rate.arg());
		return l;
	}

	void forwarding() {
		server.blockForwarding(false);
	}

	void send(byte[] packet) throws Exception {
		assertEquals(packet.length, tunIn.writeByteArray(packet, packet.length));
	}

	static void up(String dev, String address) throws Exception {
		for (int i = 0; i < 100 && !Files.exists(Paths.get("/proc/sys/net/ipv6/conf", dev)); i++)
			Thread.sleep(20);
		Files.write(Paths.get("/proc/sys/net/ipv6/conf", dev, "disable_ipv6"), "1".getBytes());
		assertEquals(0, new ProcessBuilder("ip", "addr", "add", address, "dev", dev).inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder("ip", "link", "set", dev, "up").inheritIO().start().waitFor());
	}

	/** An IPv4 packet from 10.71.0.2 to 10.72.0.dst: TCP (proto 6) or UDP (17), the given TOS, ports and payload. */
	static byte[] ipv4(int proto, int tos, int dst, int srcPort, int dstPort, byte[] payload) {
		int l4 = proto == 6 ? 20 : 8;
		byte[] p = new byte[20 + l4 + payload.length];
		p[0] = 0x45;
		p[1] = (byte) tos;
		p[2] = (byte) (p.length >> 8);
		p[3] = (byte) p.length;
		p[6] = 0x40;
		p[8] = 64;
		p[9] = (byte) proto;
		byte[] addrs = { 10, 71, 0, 2, 10, 72, 0, (byte) dst };
		System.arraycopy(addrs, 0, p, 12, 8);
		p[20] = (byte) (srcPort >> 8);
		p[21] = (byte) srcPort;
		p[22] = (byte) (dstPort >> 8);
		p[23] = (byte) dstPort;
		if (proto == 6) {
			p[32] = 0x50;
			p[33] = 0x18; // PSH ACK
			p[34] = (byte) 0xff;
		} else {
			p[24] = (byte) ((8 + payload.length) >> 8);
			p[25] = (byte) (8 + payload.length);
		}
		System.arraycopy(payload, 0, p, 20 + l4, payload.length);
		ipChecksum(p);
		return p;
	}

	static void ipChecksum(byte[] p) {
		p[10] = p[11] = 0;
		long sum = PacketDataUtils.ipChecksum(p, 0, 20);
		p[10] = (byte) (sum >> 8);
		p[11] = (byte) sum;
	}

	/** The packet as forwarded by the kernel: TTL one less, header checksum anew. */
	static byte[] forwarded(byte[] p) {
		byte[] f = p.clone();
		f[8]--;
		ipChecksum(f);
		return f;
	}

	@Override
	public void close() throws Exception {
		for (Line l : lines)
			l.close();
		server.stopService();
		tunIn.close();
		Files.write(Paths.get("/proc/sys/net/ipv4/ip_forward"), "0".getBytes());
		resetStatics();
	}

	/**
	 * The static state a service leaves behind that NioServer's own next start does not renew (the
	 * director, selector ids and line tables it does), as a fresh JVM has it: the classes are NioServer's
	 * defaults until a start reads CLASS_PRIORITIES.
	 */
	static void resetStatics() throws Exception {
		SelectingWorker.roleToActiveConnectionCounts.clear();
		SelectingWorker.nowForwarding = false;
		NioServer.classPriorities = new double[] { 0.1, 0.9 };
		NioServer.classFEC = new boolean[2];
		NioServer.splPurpose = new boolean[][] { { true, true }, { true, true } };
		PacketFaceAnalyzer.setUNUSED_CLASS_COUNT(0);
	}

	static void set(Class<?> c, Object o, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String field) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
