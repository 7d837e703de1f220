/*
 * Sets NioServer's static flags for compression statistics and compresses two 1000-byte buffers:
 * zeros, which shrink, and seeded noise, which does not. It then runs an F2SBekhoWorker thread
 * until its periodic tasks write the overall and per-size statistics files, stops the worker, and
 * checks the exact file contents against today's date.
 */
package com.bratefen.comboTCP.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.xerial.snappy.Snappy;

import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEventFactory;
import com.bratefen.comboTCP.nio.packetHolders.PacketDataUtils;
import com.bratefen.comboTCP.nio.stats.SinglePacketSizeCompressionStats;
import com.bratefen.comboTCP.rmiChartSampler.ChartSampler;
import com.bratefen.softRefHolderPool.DefaultReusableObjectAllocator;

/** DO_COMPRESSION_STATS: what the packet compression saw, dumped to /dev/shm by the F2S worker's periodic tasks. */
public class CompressionStatsTest {

	@Test
	public void compressionStatsAreDumpedToShm() throws Exception {
		// as NioServer's constructor sets them up with DO_COMPRESSION_STATS=true, COMPRESSION_OUT=true
		NioServer.chartSampler = new ChartSampler();
		NioServer.USE_KERNEL_LEG_PERF_METRICS = true;
		NioServer.DO_COMPRESSION_STATS = true;
		NioServer.COMPRESSION_OUT = NioServer.CompressionType.PACKET_COMPRESSION;
		NioServer.OVPNMTU = 1500;
		// One stats slot per packet size from 1 to OVPNMTU, filled before compressing so the
		// 1000-byte packets have a slot.
		for (int i = 1; i <= NioServer.OVPNMTU; i++) NioServer.perSizeCompStats.put(i, new SinglePacketSizeCompressionStats(i));
		PacketDataUtils packetDataUtils = new PacketDataUtils(true, false);
		// The output array holds Snappy's worst case plus the 8 bytes before offset 8. doCompress
		// returns the end position, so subtracting 8 gives the compressed length.
		byte[] out = new byte[Snappy.maxCompressedLength(1000) + 8];
		int compressed = packetDataUtils.doCompress(new byte[1000], 0, 1000, out, 8, false) - 8;
		byte[] noise = new byte[1000];
		// Seed 1 makes the noise, and so its incompressible result, the same on every run.
		new Random(1).nextBytes(noise);
		packetDataUtils.doCompress(noise, 0, 1000, out, 8, false);

		F2SBekhoWorker f2s = new F2SBekhoWorker(SelectorDirector.getInstance(), 1 << 20,
				new DefaultReusableObjectAllocator<ChunkDataEvent>(new ChunkDataEventFactory()));
		new Thread(f2s).start();
		Path overall = Paths.get("/dev/shm/overallCompStats"), perSize = Paths.get("/dev/shm/perSizeCompStats");
		// Waits up to 5 s (100 × 50 ms) for both files before stopping the worker.
		for (int i = 0; i < 100 && !(Files.exists(overall) && Files.exists(perSize)); i++) Thread.sleep(50);
		f2s.shutDownThread();
		String today = LocalDate.now().toString();
		// packets and bytes compressible, packets and bytes incompressible, compressed bytes
		assertEquals(today + ",1,1000,1,1000," + compressed, new String(Files.readAllBytes(overall)));
		// The second line lists only size 1000, the one size that was compressed.
		assertEquals(today + "\n1000,1,1," + compressed + "\n", new String(Files.readAllBytes(perSize)));
	}
}
