/*
 * Benchmarks up to seven reusable-object allocators that hand out PacketHolder buffers, running
 * each under several threads and tabulating timing and garbage-collection cost. main reads the
 * settings, then for each enabled slot builds an allocator, passes it to runTest, drops it and
 * requests a collection. runTest calls runTests twice, as a warmup and then a measured pass; each
 * pass pre-fills the pool and starts Contender threads that allocate, touch and release a buffer
 * in a loop. getGarbageCollectionStats keeps the last cumulative GC totals in static fields and
 * returns only the growth since its previous call, so its calls must bracket each test.
 */
package tests;

import com.bratefen.softRefHolderPool.ArrayDequeQueueReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ArrayDequeStackReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ConcurrentLinkedQueueReusableObjectAllocator;
import com.bratefen.softRefHolderPool.DefaultReusableObjectAllocator;
import com.bratefen.softRefHolderPool.FixedSizeReusableObjectAllocatorFactory;
import com.bratefen.softRefHolderPool.PooledReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ReusableObjectBinStrategy;
import com.bratefen.softRefHolderPool.Shift7BitsRightReusableObjectBins;
import com.bratefen.softRefHolderPool.SoftRefHolderFactory;
import com.bratefen.softRefHolderPool.SpscUnboundedArrayQueueReusableObjectAllocator;
import com.bratefen.softRefHolderPool.SyncArrayDequeReusableObjectAllocator;
import com.bratefen.softRefHolderPool.SyncArrayDequeStackReusableObjectAllocator;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import org.xerial.snappy.Snappy;

public class MultiThreadedPerfTest {
    private final static int MAXMTU = 16 * 1024;
    /**
     * Worst-case Snappy output size for a 16 KiB input; the binned pools are built for this size,
     * and it is the default packetSize.
     */
    private final static int MAXLEN = Snappy.maxCompressedLength(MAXMTU);

    private static int packetSize = MAXLEN;

    private static long WARMUP = 1_000_000;

    private static long MAINLOOPS = 10_000_000;

    /**
     * One character per test slot, in main's order; a 1 enables that slot, so the default runs
     * slots two to four. The string needs at least seven characters, each parsable as an integer,
     * or the loop in main throws.
     */
    private static String testsToRun = "0111000";

    /**
     * Number of holders allocated and then released before each pass.
     */
    private static long fullness = 2000;

    private static int concurrentThreads = 8;

    public static void main(String[] args) {


        // Arguments are used only when exactly six are given; any other count keeps every default.
        if(args.length == 6) {
            testsToRun = args[0];
            packetSize = Integer.valueOf(args[1]);
            WARMUP = Long.valueOf(args[2]);
            MAINLOOPS = Long.valueOf(args[3]);
            fullness = Long.valueOf(args[4]);
            concurrentThreads = Integer.valueOf(args[5]);
        }
        else {
            System.out.println("Usage: java -jar MultiThreadedPerfTest.jar <TestsToRunBits> <packetSize> <warmup> <mainloops> <fullness> <cuncurrentThreads>");
            System.out.println("For this run we will be using the default argument values...");
        }

        final int MAXTESTS = 7;

        final boolean[] runTests = new boolean[MAXTESTS];


        for(int i = 0; i < MAXTESTS; i++) {
            // Only the digit 1 enables a slot. Example: 0111000 gives false, true, true, true,
            // false, false, false.
            runTests[i] = Integer.valueOf(testsToRun.substring(i, i+1)) == 1 ? true : false;

            System.out.println("Test no #" + (i + 1) + (runTests[i] ? " will run." : " will NOT run."));
        }

        StringBuilder sb = new StringBuilder();

        // Column order must match the fields appended in runTest, which adds one line per executed
        // test.
        sb.append("allocatorName threads ITERS packetSize fullness SingleOP(ns) OpsPerSec TotalTimeMs GcTime(ms) percentGC GcCount\n");

        // The result is discarded; this call only records the current totals as the baseline, so
        // the first test reports only later collections.
        getGarbageCollectionStats();

        SoftRefHolderFactory<PacketHolder> packetHolderFactory = new PacketHolderFactory();

        if (runTests[0]) {
            // The first slot uses an allocator with no bin strategy; the other six differ only in
            // the per-bin factory given to the binned pooled allocator.
            ReusableObjectAllocator<PacketHolder> roal = new DefaultReusableObjectAllocator<>(packetHolderFactory);

            System.out.println("Here comes the DefaultByteArrayAllocator test:");

            runTest(roal, sb);

            // Clearing the locals leaves main no reference to the allocator, so the requested
            // collection can reclaim it before the following stats call resets the baseline,
            // keeping this collection out of the next test's figures.
            roal = null;

            System.gc();

            getGarbageCollectionStats();
        }

        if (runTests[1]) {
            FixedSizeReusableObjectAllocatorFactory<PacketHolder> fsroaf = new ConcurrentLinkedQueueReusableObjectAllocator.Factory<>(packetHolderFactory);
            // The bin strategy is built for MAXLEN whatever packetSize was given on the command
            // line.
            ReusableObjectBinStrategy<PacketHolder> mhb = new Shift7BitsRightReusableObjectBins<>(MAXLEN, fsroaf);
            ReusableObjectAllocator<PacketHolder> roal = new PooledReusableObjectAllocator<>(mhb);

            System.out.println("Here comes the ConcurrentLinkedQueueReusableObjectAllocator test:");

            runTest(roal, sb);

            roal = null;

            mhb = null;

            System.gc();

            getGarbageCollectionStats();
        }

        if (runTests[2]) {
            FixedSizeReusableObjectAllocatorFactory<PacketHolder> fsroaf = new SyncArrayDequeReusableObjectAllocator.Factory<>(packetHolderFactory);
            ReusableObjectBinStrategy<PacketHolder> mhb = new Shift7BitsRightReusableObjectBins<>(MAXLEN, fsroaf);
            ReusableObjectAllocator<PacketHolder> roal = new PooledReusableObjectAllocator<>(mhb);

            System.out.println("Here comes the SyncArrayDequeReusableObjectAllocator test:");

            runTest(roal, sb);

            roal = null;

            mhb = null;

            System.gc();

            getGarbageCollectionStats();
        }

        if (runTests[3]) {
            FixedSizeReusableObjectAllocatorFactory<PacketHolder> fsroaf = new SyncArrayDequeStackReusableObjectAllocator.Factory<>(packetHolderFactory);
            ReusableObjectBinStrategy<PacketHolder> mhb = new Shift7BitsRightReusableObjectBins<>(MAXLEN, fsroaf);
            ReusableObjectAllocator<PacketHolder> roal = new PooledReusableObjectAllocator<>(mhb);

            System.out.println("Here comes the SyncArrayDequeStackReusableObjectAllocator test:");

            runTest(roal, sb);

            roal = null;

            mhb = null;

            System.gc();

            getGarbageCollectionStats();
        }

        if (runTests[4]) {
            FixedSizeReusableObjectAllocatorFactory<PacketHolder> fsroaf = new ArrayDequeQueueReusableObjectAllocator.Factory<>(packetHolderFactory);
            ReusableObjectBinStrategy<PacketHolder> mhb = new Shift7BitsRightReusableObjectBins<>(MAXLEN, fsroaf);
            ReusableObjectAllocator<PacketHolder> roal = new PooledReusableObjectAllocator<>(mhb);

            System.out.println("Here comes the ArrayDequeQueueReusableObjectAllocator test:");

            runTest(roal, sb);

            roal = null;

            mhb = null;

            System.gc();

            getGarbageCollectionStats();
        }

        if (runTests[5]) {
            FixedSizeReusableObjectAllocatorFactory<PacketHolder> fsroaf = new ArrayDequeStackReusableObjectAllocator.Factory<>(packetHolderFactory);
            ReusableObjectBinStrategy<PacketHolder> mhb = new Shift7BitsRightReusableObjectBins<>(MAXLEN, fsroaf);
            ReusableObjectAllocator<PacketHolder> roal = new PooledReusableObjectAllocator<>(mhb);

            System.out.println("Here comes the ArrayDequeStackReusableObjectAllocator test:");

            runTest(roal, sb);

            roal = null;

            mhb = null;

            System.gc();

            getGarbageCollectionStats();
        }

        if (runTests[6]) {
            FixedSizeReusableObjectAllocatorFactory<PacketHolder> fsroaf = new SpscUnboundedArrayQueueReusableObjectAllocator.Factory<>(packetHolderFactory);
            ReusableObjectBinStrategy<PacketHolder> mhb = new Shift7BitsRightReusableObjectBins<>(MAXLEN, fsroaf);
            ReusableObjectAllocator<PacketHolder> roal = new PooledReusableObjectAllocator<>(mhb);

            System.out.println("Here comes the SpscGrowableArrayQueueReusableObjectAllocator test:");

            runTest(roal, sb);

            roal = null;

            mhb = null;

            System.gc();

            getGarbageCollectionStats();
        }

        System.out.println("Final results:");

        System.out.println(sb);

    }

    /**
     * The GC delta is read after the measured pass, so it covers everything since the previous
     * baseline, including the warmup and both pre-fills, while the percentage divides it by the
     * measured pass time alone.
     */
    private static void runTest(ReusableObjectAllocator<PacketHolder> roal, StringBuilder sb) {
        runTests(roal, true, WARMUP, fullness, concurrentThreads);

        TestStats stats = runTests(roal, false, MAINLOOPS, fullness, concurrentThreads);

        GcStats gcStats = getGarbageCollectionStats();

        // Example: 50 ms of GC against a 1000 ms pass gives 5.00. A total of 0 ms makes this
        // double division give Infinity, or NaN when GC time is also 0.
        double percentage = 100.0 * ((double)gcStats.getGcTime() / (double)stats.getTotalTimeMs());
        String percentStr = String.format("%.2f", percentage);

        printStats(gcStats, percentStr);

        // MAINLOOPS here is the per-thread iteration count, not the total across threads.
        sb.append(roal.getName()
              + " " + concurrentThreads
              + " " + MAINLOOPS
              + " " + packetSize
              + " " + fullness
              + " " + stats.getSingleOPNs()
              + " " + stats.getOpsPerSec()
              + " " + stats.getTotalTimeMs()
              + " " + gcStats.getGcTime()
              + " " + percentStr
              + " " + gcStats.getGcCount()
              + "\n");
    }


    /**
     * All contenders share these fields. touchIndex always stays in [0, packetSize-2], so packet[touchIndex + 1]
     * is in range whichever thread last wrote it, provided the buffer holds at least packetSize
     * bytes.
     */
    static int touchIndex = 0;
    /**
     * Accumulates bytes read back from buffers; shared by every Contender thread.
     */
    static double sum = 0;

    /**
     * One benchmark thread: runs iters allocate, touch, release cycles on the shared allocator,
     * then records its finish time.
     */
    private static class Contender implements Runnable {
        private long iters = 0;

        private ReusableObjectAllocator<PacketHolder> roal;

        /**
         * Zero means still running; runTests polls this from another thread, and the volatile
         * write makes the finish time visible there.
         */
        public volatile long finishns = 0;

        public Contender(ReusableObjectAllocator<PacketHolder> roal, long iters) {
            this.roal = roal;
            this.iters = iters;
        }

        @Override
        public void run() {
            for(long k = 0; k < iters; k++) {
                PacketHolder packetHolder = roal.allocate(packetSize);
                byte[] packet = packetHolder.getData();

                // A packetSize of 1 makes this a modulo by zero. With packetSize 1000 and touchIndex 0:
                // 111111 % 999 = 222, so byte 223 is written and byte 222 is read.
                touchIndex = (touchIndex + 111111) % (packetSize-1);
                // Writes one byte and reads its neighbour, so each cycle touches the buffer's
                // memory.
                packet[touchIndex + 1] = (byte)sum;
                sum += packet[touchIndex];

                // Each holder goes back before the next allocation, so a thread holds at most one
                // holder at a time.
                roal.release(packetHolder);
            }
            // Taken after the last release; runTests uses the latest of these as the end of the
            // pass.
            finishns = System.nanoTime();
        }
    }

    /**
     * Pre-fills the pool, runs contenders threads of mainloops cycles each, waits for all of them,
     * and times the span from starting the threads to the last finish. isWarmup only changes what
     * is printed; stats are returned either way.
     */
    private static TestStats runTests(ReusableObjectAllocator<PacketHolder> roal,
                                      boolean isWarmup,
                                      long mainloops,
                                      long fullness,
                                      int contenders) {
        System.out.println("Test params: packetSize=" + packetSize + " MAINLOOPS=" + mainloops + " fullness=" + fullness + " contenders=" + contenders);

        PacketHolder[] packs = new PacketHolder[(int)fullness];

        // Every holder is taken before any is released, so fullness holders are out at once before
        // all are returned.
        for (int j = 0; j < fullness; j++) {
            packs[j] = roal.allocate(packetSize);
        }

        for (int j = 0; j < fullness; j++) {
            roal.release(packs[j]);
        }

        Contender[] contenderArr = new Contender[contenders];

        for(int i = 0; i < contenders; i++) {
            contenderArr[i] = new Contender(roal, mainloops);
        }

        // Taken before the threads start, so thread start-up time is part of the measured span.
        long startns = System.nanoTime();


        for(int i = 0; i < contenders; i++) {
            new Thread(contenderArr[i]).start();
        }


        boolean alldone = false;
        // Polls every 50 ms until no Contender has finishns 0; the sleep does not inflate the
        // result because the end time comes from the threads.
        while(!alldone) {
            try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace();}
            alldone = true;
            for(int i = 0; i < contenders; i++) {
                if(contenderArr[i].finishns == 0) {
                    alldone = false;
                    break;
                }
            }
        }

        long maxfinishns = 0;
        for(int i = 0; i < contenders; i++)
            maxfinishns = Math.max(maxfinishns, contenderArr[i].finishns);

        long durationNs = maxfinishns - startns;

        // Divides by the per-thread loop count, giving one thread's cycle time with all threads
        // running. Example: 2,000,000,000 ns over 10,000,000 loops gives 200 ns and 5,000,000 ops
        // per second. A pass shorter than mainloops nanoseconds gives 0 here, and the next
        // division then throws ArithmeticException.
        long singleOPDurationNs = durationNs / mainloops;

        long opsPerSec = 1_000_000_000L / singleOPDurationNs;

        if(isWarmup) {
            System.out.println("The warmup took " + durationNs / 1_000_000 + "ms to finish.");
        }
        else {
            System.out.println("The test run in " + durationNs / 1_000_000 + "ms");
            System.out.println("A single op would take " + singleOPDurationNs + "ns");
            System.out.println("So we are talking about " + opsPerSec + " ops per second");
            System.out.println();
        }

        return new TestStats(singleOPDurationNs, durationNs / 1_000_000, opsPerSec);
    }


    /**
     * Cumulative GC time and count seen at the previous getGarbageCollectionStats call.
     */
    private static long previousCollectionTime = 0;
    private static long previousCollectionCount = 0;

    /**
     * Sums time and count over every collector bean, returns the growth since the previous call
     * and stores the new totals. Example: totals of 120 ms then 170 ms report 50 ms.
     */
    private static GcStats getGarbageCollectionStats()
    {
        long collectionTime = 0;
        long collectionCount = 0;

        for (GarbageCollectorMXBean garbageCollectorMXBean : ManagementFactory.getGarbageCollectorMXBeans())
        {
            collectionTime += garbageCollectorMXBean.getCollectionTime();
            collectionCount += garbageCollectorMXBean.getCollectionCount();
        }

        long resultColTime = collectionTime - previousCollectionTime;
        long resultColCount = collectionCount - previousCollectionCount;

        previousCollectionTime = collectionTime;
        previousCollectionCount = collectionCount;

        return new GcStats(resultColTime, resultColCount);
    }

    private static void printStats(GcStats gcStats, String percentage) {
        System.out.println("Now let the GC stats speak:");
        System.out.println("          Garbage Collection Time:" + gcStats.getGcTime() + "ms");
        System.out.println("Garbage Collection Time/TotalTime:" + percentage + "%");
        System.out.println("         Garbage Collection Count:" + gcStats.getGcCount());
        System.out.println();
        System.out.println();
        System.out.println();
    }

}
