package com.bratefen.comboTCP.nio;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.atomic.LongAdder;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEventFactory;
import com.bratefen.comboTCP.nio.packetHolders.ChunkHeader;
import com.bratefen.comboTCP.nio.sslPack.ssl.SSLChannelFactory;
import com.bratefen.softRefHolderPool.DefaultReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

/**
 * NioServer's lines joined as its constructor and startService join them (lines, director and selectors, the S2F and
 * F2S workers, the tun device's reader and writer), started without the licence check (nothing here forwards tun to
 * lines). The peer-certificate check stays; while this runs, the line factory's TLS context is one made from a key
 * made here, whose certificate carries the organisation and common name the server expects of a peer.
 */
class LineHarness implements AutoCloseable {
	static final String TUN = "tundown0";
	static final int[] PORTS = { 45101, 45102, 45103 };
	final ReusableObjectAllocator<ChunkDataEvent> allocator = new DefaultReusableObjectAllocator<>(new ChunkDataEventFactory());
	final SelectorDirector director;
	final S2FBekhoWorker s2F;
	final F2SBekhoWorker f2S;
	final TunHandler tunHandler;
	private final Thread s2FThread, f2SThread;
	private final SSLContext peerContext, serverContext;

	LineHarness(Path keyDir, String properties) throws Exception {
		StringBuilder lines = new StringBuilder("lines_available=1,2,3\n");
		for (int i = 1; i <= 3; i++)
			lines.append("line" + i + ".enabled=true\nline" + i + ".name=line" + i + "\nline" + i + ".srcip=127.0.0.1\nline" + i + ".port="
					+ PORTS[i - 1] + "\nline" + i + ".latency=20\nline" + i + ".downRate=10000\nline" + i + ".upRate=10000\n");
		NioServer server = StartupPropertiesTest.setup("FAST_SERVER_IP=127.0.0.1\nCONGESTION_CONTROL=cubic\nTUN_DEV_NAME=" + TUN
				+ "\nCLASS_PRIORITIES=10%:90%\nOVPNMTU=1500\nCHUNKSIZE=4\nUSE_KERNEL_LEG_PERF_METRICS=true\n" + properties + lines);
		// the lock that stopping selectors notify (an instance made without the constructor has none yet)
		Field lock = NioServer.class.getDeclaredField("serviceStoppedLock");
		lock.setAccessible(true);
		lock.set(server, new Object());

		// as NioServer's constructor
		for (LineSpecs ls : NioServer.lineHashTable.values())
			if (!NioServer.rolesList.contains(ls.getRole()))
				NioServer.rolesList.add(ls.getRole());
		Collections.sort(NioServer.rolesList);
		for (int role : NioServer.rolesList)
			SelectingWorker.roleToActiveConnectionCounts.put(role, new LongAdder());
		SelectingWorker.currentRoleLevel = NioServer.rolesList.get(NioServer.rolesList.size() - 1);
		NioServer.GLOBALMAXPACKETLEN = NioServer.OVPNMTU; // COMPRESSION_OUT is off
		for (LineSpecs ls : NioServer.lineHashTable.values())
			ls.allocateBuffers(allocator);
		director = SelectorDirector.getInstance();
		FastQueueImpl fastOutQueue = new FastQueueImpl();
		s2F = new S2FBekhoWorker(director, fastOutQueue);
		f2S = new F2SBekhoWorker(director, 8_000_000L, allocator);
		tunHandler = new TunHandler(s2F, f2S, fastOutQueue, director);

		// the peer's key: a certificate of the organisation and common name the server expects
		String keystore = keyDir.resolve("peer.p12").toString();
		String dname = "CN=" + SSLChannelFactory.getExpectedPeerCommonName().iterator().next() + ", O=" + SSLChannelFactory.getMyOrganization();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore,
				"-storetype", "PKCS12", "-storepass", "changeit", "-alias", "peer", "-keyalg", "RSA", "-keysize", "2048", "-dname", dname)
				.inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		peerContext = SSLContext.getInstance("TLSv1.2");
		peerContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		serverContext = swapServerContext(peerContext);

		// as NioServer.startService
		director.initialize(s2F, f2S, tunHandler, allocator, server);
		s2F.setChunkDataEventAllocator(allocator);
		tunHandler.getFastWriter().setChunkDataEventAllocator(allocator);
		tunHandler.getFastReader().setChunkDataEventAllocator(allocator);
		(s2FThread = new Thread(s2F)).start();
		(f2SThread = new Thread(f2S)).start();
		tunHandler.startFastReader();
		tunHandler.startFastWriter();
		director.startSelectors();
	}

	private static SSLContext swapServerContext(SSLContext context) throws Exception {
		Field f = SSLChannelFactory.class.getDeclaredField("sslContext");
		f.setAccessible(true);
		SSLContext old = (SSLContext) f.get(NioServer.sslChannelFactory);
		f.set(NioServer.sslChannelFactory, context);
		return old;
	}

	/**
	 * a peer's TLS 1.2 line to the port, with its handshake done; always a full handshake (the session is not kept):
	 * units sent right behind a resumed handshake's last flight wait in the SSLChannel until the peer sends more
	 */
	SSLSocket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				SSLSocket s = (SSLSocket) peerContext.getSocketFactory().createSocket("127.0.0.1", port);
				s.setEnabledProtocols(new String[] { "TLSv1.2" });
				s.startHandshake();
				s.getSession().invalidate();
				return s;
			} catch (ConnectException e) {
				if (i == 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	/** a unit as F2SBekhoWorker encapsulates one: sequence number, ChunkHeader, then the argument or payload */
	static byte[] unit(int seqNum, int flowId, int length, boolean fec, boolean compressed, boolean command, byte[] payload) {
		byte[] u = new byte[8 + payload.length];
		IntegerByteArrayConverter.intToByteArray(u, 0, seqNum);
		ChunkHeader.encode(u, 4, flowId, length, true, fec, compressed, command, false);
		System.arraycopy(payload, 0, u, 8, payload.length);
		return u;
	}

	@Override
	public void close() throws Exception {
		// as NioServer.stopService, without the licence, trigger listener and logging
		director.requestToStopAllSelectors();
		director.wakeupAllSelectors();
		tunHandler.getFastReader().stopExecution();
		tunHandler.getFastWriter().stopExecution();
		while (!tunHandler.getFastReader().isDoneRunning() || !tunHandler.getFastWriter().isDoneRunning())
			Thread.sleep(20);
		tunHandler.closeTunDevice();
		s2F.shutDownThread();
		f2S.shutDownThread();
		s2FThread.join(5000);
		f2SThread.join(5000);
		while (!director.areAllSelectorsTerminated())
			Thread.sleep(20);
		swapServerContext(serverContext);
		// the line table and roles this set (a start of NioServer sets up its director and selectors anew)
		NioServer.lineHashTable.clear();
		NioServer.originalLineHashTable.clear();
		NioServer.rolesList.clear();
		SelectingWorker.roleToActiveConnectionCounts.clear();
	}

	static void up(String address) throws Exception {
		Files.write(Paths.get("/proc/sys/net/ipv6/conf", TUN, "disable_ipv6"), "1".getBytes());
		for (String[] cmd : new String[][] { { "ip", "addr", "add", address, "dev", TUN }, { "ip", "link", "set", TUN, "up" } })
			if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0)
				throw new IllegalStateException(String.join(" ", cmd));
	}
}
